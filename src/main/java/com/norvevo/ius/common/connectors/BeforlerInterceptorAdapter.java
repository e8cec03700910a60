/*
 * Leaves only beforPreHandle abstract: preHandle keeps the parent's warning default, and
 * afterHandle adds the same kind of default, logging a warning and returning false.
 */
package com.norvevo.ius.common.connectors;

import com.norvevo.api.vo.ParamsVo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BeforlerInterceptorAdapter extends AfterlerInterceptorAdapter{

	
	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {
		
		return super.preHandle(request, response, param);
    }
	
	@Override
	public boolean afterHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {
		log.warn("请自行在子类中实现次方法[boolean afterHandle(HttpServletRequest request, HttpServletResponse response, ParamsVo param)]");
		return false;
    }
}
