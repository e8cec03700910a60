/*
 * Base for interceptors that only need beforPreHandle and afterHandle: preHandle gets a default
 * that logs a warning asking subclasses to implement it and returns false.
 */
package com.norvevo.ius.common.connectors;

import com.norvevo.api.vo.ParamsVo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AfterlerInterceptorAdapter  implements InterceptorAdapter{
	
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {
		log.warn("请自行在子类中实现次方法[boolean preHandle(HttpServletRequest request, HttpServletResponse response, ParamsVo param)]");
		return false;
    }
}
