/*
 * Decides from logType and log_returnValue whether an operation log should be saved, then sends it
 * over RPC to auditService's logOperationSave. A log with detail rows is sent as one call per
 * detail.
 */
package com.norvevo.ius.able;

import com.norvevo.method.SystemRunnable;
import com.norvevo.rpc.common.LoadRpcService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录操作日志
 */
public class LogWriteRunnable extends SystemRunnable{
	private Logger log = LoggerFactory.getLogger(LogWriteRunnable.class);
	private Map<String,Object> logMap;
	public LogWriteRunnable(Map<String,Object> logMap){
		this.logMap = logMap;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void run() {
		try{
			// The text "true" is the only value that leads to a write. For "save" any non-empty
			// return value qualifies. For "edit" or "delete", and for any other type, the return
			// value itself must be "true".
			String shouldWrite = "false";
			String returnValue = String.valueOf(logMap.get("log_returnValue"));
			//如果增加，新增成功后 日志记录
			if("save".equals(logMap.get("logType"))){
				if(!isNull(returnValue)) shouldWrite = "true";
				
			}else if("edit".equals(logMap.get("logType")) || "delete".equals(logMap.get("logType"))){
				//如果修改，则根据返回值，返回true则记录日志
				if(!isNull(returnValue)) shouldWrite = returnValue;
				
			}else{
				shouldWrite = returnValue;
			}
			
			if(!"true".equals(shouldWrite)){
				return;
			}
			
			// The detail list is removed first so it is not copied into every item. Each detail
			// then receives all remaining common fields, which overwrite any keys it shares with
			// them.
			if(logMap.containsKey("logDetais")){
				List<Map> logList = (List<Map>)logMap.get("logDetais");
				logMap.remove("logDetais");
				int count = logList.size();
				Map item;
				for(int i=0;i<count;i++){
					item = logList.get(i);
					item.putAll(logMap);
					LoadRpcService.service().doService("auditService", "logOperationSave", "xml", item,null);
				}
			}else{
				LoadRpcService.service().doService("auditService", "logOperationSave", "xml", logMap,null);
			}
		}catch (Throwable e) {
			// Throwable is caught, so a failed send is only logged and never reaches the thread
			// that runs this.
			log.error("异常",e);
		}
	}
	
	/**
	 * Treats null, blank and the text "null" in any case as empty, matching what String.valueOf
	 * gives for a missing key.
	 */
	private boolean isNull(String str){
		if(str == null) return true;
		str = str.trim();
		if(str.equalsIgnoreCase("null") || str.equals("")){
			return true;
		}else{
			return false;
		}
	}

}
