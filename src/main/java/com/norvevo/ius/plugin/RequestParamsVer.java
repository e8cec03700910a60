package com.norvevo.ius.plugin;

import java.util.Map;

/**
 * <p>Description: 自定义方法调用请求参数结构。</p>
 * 
 */
public interface RequestParamsVer {
	
	/**
	 * 入口方法请求参数结构.
	 * @param paramsMap 产生请求参数。
	 * @return 处理后的参数集合。
	 */
	public Map<String, Object> doRequestParams(Map<String, Object> paramsMap);
}
