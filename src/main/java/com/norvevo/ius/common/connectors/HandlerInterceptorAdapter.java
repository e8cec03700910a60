/*
 * Base for interceptors that implement only preHandle: the other two phases default to true and do
 * nothing, and a per-class logger is provided.
 */
package com.norvevo.ius.common.connectors;

import com.norvevo.api.vo.ParamsVo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HandlerInterceptorAdapter implements InterceptorAdapter{

   protected Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public boolean beforPreHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {
		return true;
	}
	
	@Override
	public boolean afterHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {
		return true;
	}
}
