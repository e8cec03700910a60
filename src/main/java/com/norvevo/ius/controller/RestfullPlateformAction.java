/*
 * Spring controller under /default/service/ that runs the same request pipeline as the IUS
 * controller, with one difference: it has no default service. A call must name its ApiService bean
 * through BeanId. A call arrives as a request body, a "params" parameter, or plain parameters, and
 * restfulRequest turns it into a ParamsVo and sysPass. getResultInfo then gates it with isAllow,
 * looks up the named bean and renders the ResultEntity as XML, JSON or JSONP.
 */
package com.norvevo.ius.controller;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.rpc.common.JsonEntityParese;
import com.norvevo.rpc.common.XMLMapParse;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.RequestTools;
import com.norvevo.tools.StrUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/default/service/")
public class RestfullPlateformAction {

	/**
	 * Takes only the "params" parameter; if parsing or dispatch throws, the exception is dropped
	 * and the response stays empty.
	 */
	@RequestMapping("doService.action")
	public void doService(HttpServletRequest request, HttpServletResponse response) {
		try {
			String paramStr = request.getParameter("params");
			Map<String, Object> headMap = new HashMap<String, Object>();
			Map<String, Object> bodyMap = new HashMap<String, Object>();
			XMLMapParse.instance().xmlGetData(paramStr, headMap, bodyMap);
			// A body-supplied sysPass is used only when the request parameter is empty; a missing
			// key becomes the string "null".
			String sysPass = Validator.getDefaultStr(request.getParameter("sysPass"), String.valueOf(bodyMap.get("sysPass")));
			ParamsVo vo = new ParamsVo();
			vo.setMethodKey(String.valueOf(headMap.get("MethodCode")));
			vo.setParams(bodyMap);
			getResultInfo(vo, sysPass, request, response,String.valueOf(headMap.get("BeanId")));
		} catch (Exception e) {
			
		}
		
	 }
	
	/**
	 * POST 请求
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/doService", method = RequestMethod.POST)
	public void doServiceForPost(HttpServletRequest request, HttpServletResponse response) {
		restfulRequest(request, response);
	}

	/**
	 * 只GET 获取参数
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/doService", method = RequestMethod.GET)
	public void serviceForGet(HttpServletRequest request, HttpServletResponse response) {
		restfulRequest(request, response);
	}

	/**
	 * 可以接受多种格式
	 * @param request
	 * @param response
	 */
	private void restfulRequest(HttpServletRequest request, HttpServletResponse response) {
		ParamsVo vo = new ParamsVo();

		String sysPass = request.getParameter("sysPass");
		String beanId = "";
		// Remains null when the body cannot be read, which sends the request to the
		// parameter-based branches.
		String reqMsg = null;
		try {
			// IOUtils 接收
			reqMsg = IOUtils.toString(request.getInputStream(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		Map<String, Object> head = new HashMap<String, Object>();
		// Without a body, the "params" parameter is tried before falling back to individual
		// request parameters.
		if (Validator.isNull(reqMsg)) {
			// 先从params 获取
			String paramStr = request.getParameter("params");
			if (Validator.isNotNull(paramStr)) {
				Map<String, Object> body = new HashMap<String, Object>();
				// 解析 head, body
				XMLMapParse.instance().xmlGetData(paramStr, head, body);
				vo.setMethodKey(String.valueOf(head.get("MethodCode")));
				vo.setParams(body);
				sysPass = Validator.getDefaultStr(sysPass, String.valueOf(body.get("sysPass")));
				beanId = String.valueOf(head.get("BeanId"));
			}else{
				// 直接以request 构造参数
				String methodCode = request.getParameter("MethodCode");
				// sysPass is not taken from the body here, so plain-parameter callers must send it
				// as its own parameter.
				Map<String, Object> bodyMap = getRequestParam(request);
				vo.setMethodKey(methodCode);
				vo.setParams(bodyMap);
				beanId = request.getParameter("BeanId");
			}
			
		} else {
			// 解析 XML格式
			Map<String, Object> body = new HashMap<String, Object>();
			XMLMapParse.instance().xmlGetData(reqMsg, head, body);
			vo.setMethodKey(String.valueOf(head.get("MethodCode")));
			vo.setParams(body);
			sysPass = Validator.getDefaultStr(sysPass, String.valueOf(body.get("sysPass")));
			beanId = String.valueOf(head.get("BeanId"));
		}
		getResultInfo(vo, sysPass, request, response, beanId);
	}

	private void getResultInfo(ParamsVo vo, String sysPass, HttpServletRequest request, HttpServletResponse response, String beanId) {
		String result = "";
		ResultEntity entity = null;
		try {
			// A wrong password and an empty BeanId both produce the same "no access" message.
			if(isAllow(sysPass) && Validator.isNotNull(beanId)){
				ApiService service = (ApiService) SpringContextLoader.getBean(beanId);
				// A lookup that returns null leaves entity null, which the next check turns into a
				// failure result.
				if(null!=service){
					entity = service.doService(vo);
				}
				if (Validator.isEmpty(entity)) {
					entity = new ResultEntity();
					entity.setResult("false");
					entity.setMessage("接口调用失败！");
				}
			} else {
				entity = new ResultEntity();
				entity.setResult("false");
				entity.setMessage("没有访问权限");
			}
		} catch (Exception e) {
			// 服务不存在或执行出错时，返回失败信息
			entity = new ResultEntity();
			entity.setResult("false");
			entity.setMessage("接口调用失败！");
		}
		try {
			// The response encoding must be set before getWriter, which is why it comes first.
			String callback = request.getParameter("callback");
			// 取得输出流前设置编码，否则设置无效
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			if (Validator.isNull(callback)) {
				String paramType = request.getParameter("ParamType");
				// Any ParamType other than "json" (compared without case), including none, yields
				// XML.
				if ("json".equalsIgnoreCase(paramType)) {
					result = JsonEntityParese.instance().beanToJson(entity);
				} else {
					result = JsonEntityParese.instance().toXml(entity);
				}
				response.setContentType("text/html; charset=UTF-8");
				out.print(result);
			} else {
				// 使用ajax的跨域请求
				response.setContentType("application/javascript");
				// 回调函数名只保留标识符字符
				callback = callback.replaceAll("[^\\w.$]", "");
				// JSONP output wraps either a fixed failure ResultMsg, when the entity has no
				// inner payload, or the whole entity.
				if (Validator.isEmpty(entity.getEntity())) {
					ResultMsg msg = new ResultMsg("F", "操作失败");
					JSONObject json = JSONObject.fromObject(msg);
					result = json.toString();
				} else {
					JSONObject json = JSONObject.fromObject(entity);
					result = json.toString();
				}
				out.print(callback + "(" + result + ")");
			}
			// Write failures are ignored silently.
			out.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * Turns request parameters into the body map, leaving out the routing keys ParamType, callback
	 * and MethodCode but keeping BeanId and sysPass.
	 */
	private Map<String, Object> getRequestParam(HttpServletRequest request) {
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		Set entrySet = request.getParameterMap().entrySet();
		try {
			for (Iterator itr = entrySet.iterator(); itr.hasNext();) {
				Map.Entry entry = (Map.Entry) itr.next();
				String paramName = String.valueOf(entry.getKey());
				if (!"ParamType".equals(paramName) && !"callback".equals(paramName) && !"MethodCode".equals(paramName)) {
					Object paramValue = entry.getValue();
					String value = "";

					if (paramValue instanceof String[]) {
						String[] values = (String[]) paramValue;
						value = values[0];
					} else {
						value = String.valueOf(paramValue);
					}

					if (StrUtil.isNotNull(value)) {
						// Values made only of chars up to U+00FF are treated as UTF-8 bytes
						// decoded as Latin-1 and re-decoded; e.g. "Ã©" becomes "é".
						if (value.equals(new String(value.getBytes("iso8859-1"), "iso8859-1"))) {
							value = new String(value.getBytes("iso8859-1"), "utf-8");
						}
						bodyMap.put(paramName, value);
					}
				}
			}
			// Client-IP from RequestTools is a default, so one supplied by the caller is kept.
			if (!bodyMap.containsKey("Client-IP")) {
				bodyMap.put("Client-IP", RequestTools.getIp(request));
			}
		} catch (Exception e) {
		}
		// An exception partway through returns a partly filled map rather than failing the call.
		return bodyMap;
	}

	/**
	 * Allows everything when no interface password is configured; otherwise sysPass must equal it
	 * exactly.
	 */
	private boolean isAllow(String sysPass) {
		String pushPass = ConfigUtil.getInstance().interfacePass();
		if (StrUtil.isNull(pushPass)) {
			return true;
		} else {
			return pushPass.equals(sysPass);
		}
	}
	
}
