/*
 * Checks a submitted email verification code against the one held in the HTTP session before the
 * request proceeds.
 */
package com.norvevo.ius.common.connectors.impl;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.ius.common.annotion.AnntationBean;
import com.norvevo.ius.common.connectors.BeforlerInterceptorAdapter;
import com.norvevo.tools.StrUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 默认以邮箱为校验事例，请自行替换实现
 */
@AnntationBean(name="sendCodeAdapter")
public class SendCodeAdapterImpl extends BeforlerInterceptorAdapter {

	/**
	 * Returns false when the emailCode parameter is missing or differs from the session's
	 * mailCode. A missing session value becomes the string "null" through String.valueOf.
	 */
	@Override
	public boolean beforPreHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {
		  
		if(StrUtil.isNull(request.getParameter("emailCode"))) return false;
		String randCode=String.valueOf(request.getSession().getAttribute("mailCode"));
		if(!request.getParameter("emailCode").equals(randCode))
	     return false;
		
		return true;
	}

}
