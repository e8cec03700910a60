/*
 * Three-phase contract that AdapterFactory applies to one shared ParamsVo per request;
 * beforPreHandle, preHandle and afterHandle may each rewrite the parameters.
 */
package com.norvevo.ius.common.connectors;

import com.norvevo.api.vo.ParamsVo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface InterceptorAdapter {

	/**
	 * When an adapter puts this key into the params, AdapterFactory stops running the remaining
	 * adapters in the chain.
	 */
	public static final String CUST_IUS_KEY = "sys-cache-data";
	/*
	 * request 处理前的数据
	 */
	public boolean beforPreHandle(HttpServletRequest request, HttpServletResponse response,ParamsVo param);
	/*
	 * request 处理中的数据
	 */
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, ParamsVo param);
	/*
	 * request处理后的数据数据
	 */
	public boolean afterHandle(HttpServletRequest request, HttpServletResponse response, ParamsVo param);
}
