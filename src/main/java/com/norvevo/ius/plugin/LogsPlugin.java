package com.norvevo.ius.plugin;

import java.util.Map;

/**
 * 日志记表插件
 */
public interface LogsPlugin {
	/**
	 * 日志记录方法。
	 * @param logIp 记录服务器标识。
	 * @param logUser 请求人账号。
	 * @param modelName 请求服务操作模型标识。
	 * @param dataDimension 可根据此值记录模型类型该字段有可能为空。
	 * @param dataType 执行类型，只限 单个/多个。
	 * @param operateType 修改操作类型（如：增、删、改等）。
	 * @param infoId 本次变更请求受影响的变更记录集合。
	 * @param extraParams 扩展参数，该字段有可能为空。
	 * @param logDetails 本次请求数据变更的详细明细。
	 * @return 无返回值。
	 */
	public void writeLogs(String logIp, String logUser, String modelName, String dataDimension, String dataType, String operateType,
			 String infoId, String extraParams, Map logDetails);
	
	/**
	 * 实时报错记录方法。
	 * @param infoType 错误记录类型（可随意写，不能为空）。
	 * @param logIp 记录服务器标识。
	 * @param logDetails 本次请求数据变更的详细明细。
	 * @return 无返回值。
	 */
	public void writeLogs(String infoType, String logIp, Map<String, Object> logDetails);
}
