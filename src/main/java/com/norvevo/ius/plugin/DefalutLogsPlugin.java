/*
 * Spring service that writes operation logs as WARN lines through SLF4J, with one placeholder per
 * field. The detailed overload serializes its details with fastjson, and the map overload turns
 * each entry into a key = value pair.
 */
package com.norvevo.ius.plugin;

import com.alibaba.fastjson.JSON;
import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>Description: 默认日志记录插件实现</p>
 *
 */
@Service("defalutLogsPlugin")
public class DefalutLogsPlugin implements LogsPlugin {
	
	private Logger logger=LoggerFactory.getLogger(getClass());
	
	@Override
	public void writeLogs(String logIp, String logUser, String objType, String dataDimension, String dataType, String operateType, String objId, String objNo, Map params) {
		
		String traceId=String.valueOf(params.get("traceId"));//日志追踪ID
		
		// operateType must hold at least three colon-separated parts. For example,
		// update:audit:crm gives logType[0] update, logType[1] audit and logType[2] crm; fewer
		// parts throw ArrayIndexOutOfBoundsException.
		String[] logType = operateType.split(":");//操作类型:日志类型:模型系统名
		// traceId is taken out of the caller's map before serialization, so it is not repeated in
		// details. It is written into the pattern text itself.
		params.remove("traceId");
		
		if(params.containsKey("logDetais")) {
			logger.warn("dataDimension = {}; operateType = {}; logType = {}; modelSysname = {}; traceId = "+traceId+"; dataType = {}; "+
			"objId = {}; objType = {}; objNo = {}; logIp = {}; createUser = {}; details = {};",
					dataDimension,logType[0],logType[1],logType[2],dataType,StrUtil.doNull(objId, ""),objType,StrUtil.doNull(objNo, ""),logIp,logUser,JSON.toJSONString(params.get("logDetais"))
					);
		}else {
			logger.warn("dataDimension = {}; operateType = {}; logType = {}; modelSysname = {}; traceId = "+traceId+"; dataType = {}; "+
					"objId = {}; objType = {}; objNo = {}; logIp = {}; createUser = {}; details = {};",
					dataDimension,logType[0],logType[1],logType[2],dataType,StrUtil.doNull(objId, ""),objType,StrUtil.doNull(objNo, ""),logIp,logUser,JSON.toJSONString(params)
					);
		}
		
	}

	@Override
	public void writeLogs(String logIp, String logUser, Map<String, Object> params) {
		if(params == null || params.isEmpty()) return;
		StringBuilder keys = new StringBuilder();
		List<Object> vals = new ArrayList<Object>();
		// For {a=1, b=2} the pattern becomes "a = {}; b = {}; logIp = {}; createUser = {};" with
		// arguments 1, 2, ip and user, in the map's iteration order.
		params.forEach((key,val) ->{
			keys.append(key + " = {}; ");
			vals.add(val);
		});
		
		keys.append("logIp = {}; createUser = {};");
		vals.addAll(Arrays.asList(logIp, logUser));
		logger.warn(keys.toString(), vals.toArray());
	}

}
