/*
 * Base for custom method plugins that does its work in beforeInvoke. It looks up a
 * RequestParamsVer bean named by the "requestMethodCall" parameter, runs it on the request map,
 * and hands its result with the original map to the subclass's endOperation. Both hooks return
 * null.
 */
package com.norvevo.ius.plugin;

import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Description: 请求方法出入口定义类，自定义请求可由此类继承。</p>
 * 
 */
public abstract class UnityDbPluginSuper implements CustomMethodPlugin {
	/**
	 * 由框架系统自动调用。
	 * @param param 获取请求参数集合列表。
	 * @return 参数预处理方法，无返回值。
	 */
	@Override
	public Object beforeInvoke(Map<String, Object> param) {
		String requestMethodCall = String.valueOf(param.get("requestMethodCall"));
		RequestParamsVer requestParams = getRequestParamsVer(requestMethodCall);
		
		Map<String, Object> reqResults = new HashMap<String, Object>();
		// With no bean found, endOperation receives an empty map, never null.
		if (requestParams != null) {
			reqResults = requestParams.doRequestParams(param);
		}
		
		endOperation(reqResults, param);
		
		return null;
	}
	
	/**
	 * 由框架自动方法调用，该类重写此类不做任何处理。
	 * @param param 获取请求参数集合列表。
	 * @return 自定义返回结果对象。
	 */
	@Override
	public Object doInvoke(Map<String, Object> param) {
		return null;
	}
	
	/**
	 * 实现此方法进行接口依赖注入。
	 * @param reqResults 取自get("requestMethodCall")接口类名称查询的接口，自动执行doRequestParams返回参数，没搜索到时为空map。
	 * @param param 传入beforeInvoke中原始的参数集合。
	 * @return 无返回值。
	 */
	protected abstract void endOperation(Map<String, Object> reqResults, Map<String, Object> param);
	
	private RequestParamsVer getRequestParamsVer(String requestMethodCall) {
		// A null or empty name returns null without asking Spring for a bean.
		String beanId = StrUtil.doNull(requestMethodCall, "");
		if (StrUtil.isNull(beanId)) {
			return null;
		}
		return (RequestParamsVer)SpringContextLoader.getBean(beanId);
	}
}
