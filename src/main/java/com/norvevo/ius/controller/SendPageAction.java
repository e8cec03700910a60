package com.norvevo.ius.controller;

import com.norvevo.api.vo.AouthSecurity;
import com.norvevo.cache.util.Validator;
import com.norvevo.info.util.MessageUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriUtils;

@Controller
public class SendPageAction extends BaseAction {

	protected Logger log = LoggerFactory.getLogger(getClass());
	private String whiteUrl = "/web/user,/admin,";
	private String customLogin = "";

	/**
	 * 页面跳转，转到 /WEB-INF/pages/ 下对应页面
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	@AouthSecurity
	@RequestMapping(value = { "/sendPage/**" }, method = { RequestMethod.GET, RequestMethod.POST})
	public ModelAndView sendPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String requestURI = request.getRequestURI();
		log.info("requrl -->" + requestURI);
		// The context path plus "/sendPage/" is removed as a regex; e.g. context "/app" and
		// "/app/sendPage/user/list" give "user/list", so the view becomes
		// "/WEB-INF/pages/user/list".
		requestURI = requestURI.replaceAll(request.getContextPath() + "/sendPage/", "");
		String pageUrl = StringUtils.cleanPath("/WEB-INF/pages/" + requestURI);
		// The exact name "index-ius" is used as a bare view name without the pages prefix.
		if("index-ius".equals(requestURI)){
			pageUrl = requestURI;
		}else if(!StringUtils.cleanPath(UriUtils.decode(pageUrl.replaceAll(";[^/]*", ""), "UTF-8")).startsWith("/WEB-INF/pages/")){//去掉路径参数、解码并规范化后不在 /WEB-INF/pages/ 下的地址不转向
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		log.info("pageUrl-->" + pageUrl);
		Map<String, String> parmMap = getParameterMap(request);
		Map<String, Object> defMap = super.getDefaultDataMap(request);
		ModelAndView model = new ModelAndView();
		// Request parameters are added first, so default data from BaseAction replaces any
		// parameter with the same key.
		model.addAllObjects(parmMap);
		model.addAllObjects(defMap);
		model.setViewName(pageUrl);
		return model;
	}
	
	
	/**
	 * GET 请求表单 TOKEN
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	@RequestMapping(value = { "/sendPage/token" }, method = { RequestMethod.GET})
	public void token(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Returns an empty token unless the request carries a non-empty "token" parameter.
		String uuid = setToken(request);
		outputJson(uuid, response, request.getParameter("callback"));
	}
	
	private String setToken(HttpServletRequest request) {
		if (Validator.isNotNull(request.getParameter("token"))) {
			HttpSession session = request.getSession(true);
			String uuid = UUID.randomUUID().toString();
			if (null != session) {
				// Each new token replaces the previous formToken in the session, so only the
				// latest one is kept.
				session.setAttribute("formToken", uuid);
			}
			return uuid;
		}
		return "";

	}

	/**
	 * 按错误码显示许可错误页面
	 * @param request
	 * @param message
	 * @return
	 */
	@RequestMapping(value = { "/errorPage"}, method = {  RequestMethod.GET})
	public String errorPage(HttpServletRequest request,String message) {
		// The context path is exposed as "ctx" so the error view can build links.
		request.setAttribute("ctx", request.getContextPath());
		// Each known Errorcode selects a message key and fallback text; any other non-empty code
		// uses "invalid-003". With no code, the message bound from the request is shown unchanged.
		if (Validator.isNotNull(request.getParameter("Errorcode"))) {
			String error = request.getParameter("Errorcode");
			String[] params = {};
			if ("invalid-00000001".equals(error)) {
				message = MessageUtil.getMessage("invalid-001", params, "产品许可已过期，请购买license！");
			} else if ("invalid-00000002".equals(error)) {
				message = MessageUtil.getMessage("invalid-002", params, "无效的license许可！");
			} else if ("invalid-00000003".equals(error)) {
				message = MessageUtil.getMessage("invalid-004", params, "您没有当前请求地址访问权限,授权后再进行操作!");
			} else {
				message = MessageUtil.getMessage("invalid-003", params, "产品还没有被授权或License 超过有效期！");
			}
		}
		request.setAttribute("messageError",message);
		return "/WEB-INF/pages/plateform/error/invalid";
	}

	
	/**
	 * 处理系统内部错误
	 * @param request
	 * @param response
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = { "/error" }, method = { RequestMethod.GET, RequestMethod.POST })
	public Object error(HttpServletRequest request, HttpServletResponse response) {
		// errorCode stays "100" in every case; only the message changes, to "address not found"
		// when the container reports a 404 status.
		Map<String,String> error = new HashMap<String,String>();
		error.put("errorCode", "100");
		error.put("messageError", "内部服务器错误,正在处理");
		Integer status =   (Integer)request.getAttribute("javax.servlet.error.status_code");
		if(status != null && status == HttpServletResponse.SC_NOT_FOUND){
			error.put("messageError", "访问地址不存在");			
		}
		return error;
	}

}
