/*
 * Gives beforPreHandle the same warning default that returns false, so subclasses override only
 * the phases they use and inherit warning defaults for the rest.
 */
package com.norvevo.ius.common.connectors;

import com.norvevo.api.vo.ParamsVo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SuperInterceptorAdapter extends  BeforlerInterceptorAdapter {
	@Override
	public boolean beforPreHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {
		log.warn("请自行在子类中实现次方法[boolean beforPreHandle(HttpServletRequest request, HttpServletResponse response, ParamsVo param)]");
		return false;
	}
	
}
