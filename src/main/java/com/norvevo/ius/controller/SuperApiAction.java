/*
 * Exposes HTTP endpoints for reading and submitting data through a shared "dymicSql" service call,
 * plus a password-reset endpoint and two endpoints that fetch mini-program tokens and session data
 * through WxAbutmentService. Read routes check the userKeys parameter with validUserKey, then go
 * through selectData, which applies the header signature check in interfaceChecking, runs the
 * adapter preprocessing chain and calls doIusService. Submit routes flatten the JSON body with
 * getParameterMapByJson, settle pageName and formName, and end in doSubmit, which repeats both
 * checks before its own preprocessing and service call. doGetInvoke instead resolves a handler
 * method by reflection from the URI and doCode.
 */
package com.norvevo.ius.controller;

import com.alibaba.fastjson.JSON;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.client.common.InterfaceCurrentLimit;
import com.norvevo.ius.common.CommonUtils;
import com.norvevo.ius.common.connectors.impl.AdapterFactory;
import com.norvevo.ius.impl.WxAbutmentService;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.MD5Utils;
import com.norvevo.tools.RequestTools;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.ToolsUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/***
 * restful接口请求接口封装
 */

public class SuperApiAction extends BaseAction {

	/**
	 * Injection is optional, so without a bean named wxAbutmentService the field stays null;
	 * findAccessToken and findSessionKey both call it directly.
	 */
	@Autowired(required = false)
	@Qualifier("wxAbutmentService")
	protected WxAbutmentService wxAbutmentService;
	 
	/***
	 * 转向不同的处理单元
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = {"/info/","/list/"}, method ={RequestMethod.GET,RequestMethod.POST})
	@ResponseBody
	public void doGetInvoke(HttpServletRequest request ,HttpServletResponse response) throws Exception{
		 
		// The userKeys check runs before the body is read, so a rejected request never consumes
		// the input stream.
		if(!this.validUserKey(request)){
			this.gotoErrorPage(request, response, "服务端userKeys身份验证失败");
			return;
		}
		
		// The body is parsed only for a POST whose parameters were not already stored in the
		// requestParams attribute, since a servlet input stream can be read only once.
		if (StrUtil.isEmpty(request.getAttribute("requestParams"))&&"post".equalsIgnoreCase(request.getMethod())) {
			String messages="";
			messages=IOUtils.toString(request.getInputStream(),"UTF-8");
			if(StrUtil.isNotNull(messages)) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The body must be a JSON object; Client-IP and sysPass are put after it, so they
				// overwrite any same-named keys sent by the client.
				map.putAll(JSONObject.fromObject(messages));
				map.put("Client-IP", RequestTools.getIp(request));
				map.put("sysPass", ConfigUtil.getInstance().interfacePass());
				request.setAttribute("requestParams", map);
			}	
		} 
		
		// Without a doCode parameter the lookup uses "dymicSql"; the context path is stripped so
		// the URI passed on looks like "/info/" or "/list/".
		String doCode = StrUtil.doNull(request.getParameter("doCode"), "dymicSql");
		String uri = request.getRequestURI().replaceAll(request.getContextPath(), "");
		// A null method means no handler matched this URI and doCode, which leads to the error
		// page below.
		Method method = doInvoke(this.getClass(),request,response, uri,doCode);//执行业务逻辑方法
		try {
			if(null!=method){
				log.info("doInvoke method-->"+method.getName());
				// Handlers receive only request and response; a non-empty return value is turned
				// into JSON, kept in the resultMsg attribute and written out, while an empty
				// return leaves the response to the handler itself.
				Object obj = method.invoke(this, new Object[]{request,response});
				if(!ToolsUtil.isEmpty(obj)){
					JSONObject json = JSONObject.fromObject(obj);
				    request.setAttribute("resultMsg", json.toString());
					outputJson(json.toString(), response,"");
				  	return;
				}
			}else{
				gotoErrorPage(request, response, "请求的Action地址未定义");
			}
		} catch (Exception e) {
			log.error("执行失败(doInvoke)：", e);
			gotoErrorPage(request, response, "执行失败，请重试："+e.getMessage());
		}
	}
	
	/***
	 * 转向不同的处理单元
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = {"/submit/"}, method ={RequestMethod.POST}, consumes = "application/json")
	@ResponseBody
	public void doPostInvoke(HttpServletRequest request ,HttpServletResponse response,@RequestBody Map<String,Object> requestBody) throws Exception{
		// Body fields take priority: the query-string pageName and formName fill in only when the
		// flattened body left them empty.
		Map<String, String> params = getParameterMapByJson(request, requestBody);
		log.info("client request params-->"+params.keySet());
		String pageName = request.getParameter("pageName");
		String formName = request.getParameter("formName");
		if(StrUtil.isNull(params.get("pageName"))) {
			params.put("pageName", pageName);
		}
		
		if(StrUtil.isNull(params.get("formName"))) {
			params.put("formName", formName);
		}
		doSubmit(request, response,  params);
  	}
	
	/***
	 * 转向不同的处理单元
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = {"/submit/{pageName}/{formName}/"}, method ={RequestMethod.POST}, consumes = "application/json")
	@ResponseBody
	public void doPostSubmit(HttpServletRequest request ,HttpServletResponse response,
			@PathVariable("pageName") String pageName,
			@PathVariable("formName") String formName,@RequestBody Map<String,Object> requestBody) throws Exception{
		// Path variables act only as a fallback when the body already carried no pageName or
		// formName.
		Map<String, String> params = getParameterMapByJson(request, requestBody);
		log.info("client request params-->"+params.keySet());
		if(StrUtil.isNull(params.get("pageName"))) {
			params.put("pageName", pageName);
		}
		
		if(StrUtil.isNull(params.get("formName"))) {
			params.put("formName", formName);
		}
		doSubmit(request, response,  params);
  	}
	
	/**
	 * Both submit routes end here; params already holds Client-IP and sysPass from
	 * getParameterMapByJson when the body was non-empty.
	 */
	private void doSubmit(HttpServletRequest request ,HttpServletResponse response, Map<String, String> params) throws Exception{
		if(!this.validUserKey(request)){
			this.gotoErrorPage(request, response, "服务端userKeys身份验证失败");
			return;
		}
		
		// userKeys is dropped so the shared key is not passed on into the preprocessing chain or
		// the service call.
		params.remove("userKeys");
		// The signature covers pageName and formName, so both must be settled before this call;
		// changing them afterwards would not be covered by the check.
		boolean passed = interfaceChecking(request, params.get("pageName"), params.get("formName"));
		if(!passed) {
			this.gotoErrorPage(request, response, "身份验证失败");
			return;
		}
		
		try {
			params.put("resultType","processSql");
			// resultType is set first so the "setReqParam,createInfo" steps see processSql; those
			// steps may rewrite params and report a problem through execptionMsg.
			params = AdapterFactory.getInstance().getReqParamForBefor("setReqParam,createInfo", params, request, response); 
			// A non-empty execptionMsg ends the request with an "F" ResultMsg before any service
			// call.
			String execptionMsg = String.valueOf(params.get("execptionMsg"));
			if(StrUtil.isNotNull(execptionMsg)) {
				ResultMsg msg = new ResultMsg("F",execptionMsg);
	 			JSONObject json = JSONObject.fromObject(msg);
				outputJson(json.toString(), response,"");
				return;
			}
			ParamsVo vo = new ParamsVo();
		    vo.setParams(params);
		    vo.setMethodKey("dymicSql");
		    // The methodKey "dymicSql" selects the service operation; getResultEntityData turns
		    // the entity into a map, and an empty map writes no response at all.
		    ResultEntity entity = doIusService(vo);
			Map<String, Object> result = super.getResultEntityData(entity);
			if(!ToolsUtil.isEmpty(result)){
				JSONObject json = JSONObject.fromObject(result);
		 		outputJson(json.toString(), response,"");
			}	
		} catch (Exception e) {
			log.error("执行失败(doInvoke)：", e);
			gotoErrorPage(request, response, "执行失败，请重试："+e.getMessage());
		}
  	}
	
	/**
	 * Compares the userKeys request parameter, ignoring case, with the client_to_pass config
	 * value; an empty config value rejects every request, and a missing parameter fails because
	 * equalsIgnoreCase(null) is false.
	 */
	protected boolean validUserKey(HttpServletRequest request){
    	boolean flag=false;
    	String userKeys = request.getParameter("userKeys");
    	//-----------------------统一配置----------------------------------------------------
    	String client_to_pass=CommonUtils.getConfigVal("client_to_pass");
    	log.info("client request url={}",request.getRequestURI());
    	if(StrUtil.isNull(client_to_pass)||!client_to_pass.equalsIgnoreCase(userKeys)){
    		flag=false;
    	}else{
    		flag=true;
    	}
    	log.info("server validation [userKeys] results-->"+flag);
		return flag;
    }
	 
	
	/**
	 * Unlike selectInfo, this route takes pageName and formName only from query parameters and
	 * reports a failed key as a ResultMsg instead of a map.
	 */
	@RequestMapping(value = "/api/info/dymicSql", method = RequestMethod.GET)
	@ResponseBody
	public Object infoDymicSql(HttpServletRequest request,HttpServletResponse response)throws IOException{
		if(!this.validUserKey(request)) return new ResultMsg("F","身份验证失败");
		Map<String, String> params = getParameterMap(request);
		return selectData(request, response, "info", params);
  	}
	 
	/**
	 * Path pageName and formName overwrite any query-string values because they are put after
	 * getParameterMap.
	 */
	@InterfaceCurrentLimit(readCache = true)
	@RequestMapping(value = "/api/info/{pageName}/{formName}/", method = {RequestMethod.GET,RequestMethod.POST})
	@ResponseBody
	public Object selectInfo(HttpServletRequest request,HttpServletResponse response,
			@PathVariable("pageName") String pageName,
			@PathVariable("formName") String formName)throws IOException{
		if(!this.validUserKey(request)){
			Map<String,Object> result = new HashMap<String,Object>();
			result.put("flag", "F");
			result.put("msg", "身份验证失败");
			return result;
		}
		Map<String, String> params = getParameterMap(request);
		params.put("pageName", pageName);
		params.put("formName", formName);
		return selectData(request, response, "info", params);
  	}
	
	  
	/**
	 * Same as infoDymicSql, but selectData runs in list mode, so rows defaulting and list
	 * packaging apply.
	 */
	@RequestMapping(value = "/api/list/dymicSql", method = RequestMethod.GET)
	@ResponseBody
	public Object listDymicSql(HttpServletRequest request,HttpServletResponse response) throws IOException{
		if(!this.validUserKey(request)) return new ResultMsg("F","身份验证失败");
		Map<String, String> params=getParameterMap(request);
		return selectData(request, response, "list", params);
  	}
	 
	@InterfaceCurrentLimit(readCache = true)
	@RequestMapping(value = "/api/list/{pageName}/{formName}/", method = {RequestMethod.GET,RequestMethod.POST})
	@ResponseBody
	public Object selectList(HttpServletRequest request,HttpServletResponse response,
			@PathVariable("pageName") String pageName,
			@PathVariable("formName") String formName) throws IOException{
		if(!this.validUserKey(request)){
			Map<String,Object> result = new HashMap<String,Object>();
			result.put("flag", "F");
			result.put("msg", "身份验证失败");
			return result;
		}
		Map<String, String> params=getParameterMap(request);
		params.put("pageName", pageName);
		params.put("formName", formName);
		return selectData(request, response, "list", params);
  	}
	
	/**
	 * Resets a password only after four checks in order: required fields present, optional
	 * uctUser.userEname equal to w_userEname, SMS code equal to the cached one, and userReqKey
	 * equal to an MD5 of username, mobile and system name.
	 */
	@RequestMapping(value = {"/setPwd"}, method ={RequestMethod.POST},consumes = "application/json")
    @ResponseBody
	public void editUserPwd(HttpServletRequest request ,HttpServletResponse response,@RequestBody Map<String,String> requestBody) throws Exception{
		String username = requestBody.get("uctUser.w_userEname");
		String userReqKey = requestBody.get("uctUser.userReqKey");
		String mobile = requestBody.get("uctUser.w_mobile");
		String code = requestBody.get("code");
		// The anonymous subclass pre-fills a failure reply; each early exit only overrides msg,
		// keeping flag "F".
		Map<String,Object> result = new HashMap<String,Object>() {//默认返回
			{
				put("flag", "F");
				put("msg", "操作失败");
			}
		};//默认返回
		
		if(StrUtil.isNull(username)||StrUtil.isNull(userReqKey)||StrUtil.isNull(code)) {
			result.put("msg","缺少参数，请核实数据");
			outputJson(JSON.toJSONString(result),response,"");
			return;
		}
		
		String userEname = requestBody.get("uctUser.userEname");
		if(StrUtil.isNotNull(userEname)&&!username.equals(userEname)) {//如果新字段数据存在，则新字段参与校验
			result.put("msg", "系统检测到数据被篡改");
			outputJson(JSON.toJSONString(result),response,"");
			return;
		}
		
		// The expected code is cached under mobile_obj_ plus the mobile number and is removed only
		// after a successful update, so a failed attempt can be retried with the same code.
		String codeOld = String.valueOf(CommonUtils.getCache("mobile_obj_"+mobile));
		if(!code.equals(codeOld)) {
			result.put("msg", "手机验证码验证失败");
			outputJson(JSON.toJSONString(result),response,"");
			return;
		}
		
		
		String sysEname = requestBody.get("uctUser.w_sysEname");
		// Example: username "a", mobile "139" and sysEname "s" hash "a139s"; a null mobile or
		// sysEname enters the string as the text "null".
		String pwdstr = MD5Utils.MD5(username+mobile+sysEname);//用户+手机号+系统名称生成md5
		
		if(!pwdstr.equals(userReqKey)) {//如果不同，说明被人为故意篡改提交过
			result.put("msg", "系统检测到数据被篡改");
			outputJson(JSON.toJSONString(result),response,"");
			return;
		}
		
		// For usernames ending in "_admin" that differ from the mobile number, the name is written
		// into uctUser.userEname so later steps see it under that key.
		if(username.endsWith("_admin")&&!username.equals(mobile)) requestBody.put("uctUser.userEname", username);
 
		// Client-IP and sysPass are set server-side after the body was read, replacing any
		// client-sent values.
		String reqIp = RequestTools.getIp(request);
		requestBody.put("Client-IP", reqIp);
		requestBody.put("sysPass", ConfigUtil.getInstance().interfacePass());
		log.info("client request params-->"+requestBody.keySet());
		requestBody.remove("userKeys");
		String pageName = request.getParameter("pageName");
		String formName = request.getParameter("formName");
		if(StrUtil.isNull(requestBody.get("pageName"))) {
			requestBody.put("pageName", pageName);
		}
		
		if(StrUtil.isNull(requestBody.get("formName"))) {
			requestBody.put("formName", formName);
		}
		
		try {
			requestBody.put("resultType","processSql");
			requestBody = AdapterFactory.getInstance().getReqParamForBefor("setReqParam,createInfo", requestBody, request, response); 
			String execptionMsg = String.valueOf(requestBody.get("execptionMsg"));
			if(StrUtil.isNotNull(execptionMsg)) {
				result.put("msg", execptionMsg);
				outputJson(JSON.toJSONString(result),response,"");
				return;
			}
			ParamsVo vo = new ParamsVo();
		    vo.setParams(requestBody);
		    vo.setMethodKey("dymicSql");
		    ResultEntity entity = doIusService(vo);
			// result is replaced by the service reply; the cached code is deleted only when flag
			// is "T", and an empty reply sends nothing.
			result = super.getResultEntityData(entity);
			if(!ToolsUtil.isEmpty(result)){
				if("T".equals(result.get("flag"))) CommonUtils.removeCache("mobile_obj_"+mobile);	
				outputJson(JSON.toJSONString(result),response,"");
			}	
		} catch (Exception e) {
			log.error("执行失败(doInvoke)：", e);
			gotoErrorPage(request, response, "执行失败，请重试："+e.getMessage());
		}
	}
	
	/**
	 * Reads appId and appSecret from the flattened body; a non-empty token is returned in
	 * access_token with flag "T", otherwise flag "F" is written.
	 */
	@RequestMapping(value = {"/findAccessToken"}, method ={RequestMethod.POST},consumes = "application/json")
    @ResponseBody
	public void findAccessToken(HttpServletRequest request ,HttpServletResponse response,@RequestBody Map<String,Object> requestBody) throws Exception{
		Map<String,String> param=getParameterMapByJson(request, requestBody);
		String appId=String.valueOf(param.get("appId"));
		String appSecret=String.valueOf(param.get("appSecret"));
		if (StrUtil.isNull(appId)||StrUtil.isNull(appSecret)) {
			gotoErrorPage(request, response, "小程序信息不能为空！");
			return;
		}
		
		String accessToken = wxAbutmentService.getAccessToken(true, appId, appSecret);
		JSONObject dataJson=new JSONObject();
		if(StrUtil.isNotNull(accessToken)) {
			dataJson.put("flag", "T");
			dataJson.put("msg", "获取成功");
			dataJson.put("access_token", accessToken);
		}else {
			dataJson.put("flag", "F");
			dataJson.put("msg", "获取失败");
		}
		
		
 		outputJson(dataJson.toString(), response,"");
	}

	@RequestMapping(value = {"/findSessionKey"}, method ={RequestMethod.POST},consumes = "application/json")
    @ResponseBody
	public void findSessionKey(HttpServletRequest request ,HttpServletResponse response,@RequestBody Map<String,Object> requestBody) throws Exception{
		// appType, code and wxType are read straight from the raw body, without flattening.
		String appType=String.valueOf(requestBody.get("appType"));
		if (StrUtil.isNull(appType)) {
			gotoErrorPage(request, response, "小程序类型不能为空！");
			return;
		}
		String code=String.valueOf(requestBody.get("code"));
		String wxType=String.valueOf(requestBody.get("wxType"));
		Map<String, Object> resultMap = wxAbutmentService.getSessionKey(code, appType, wxType);
 		if(!ToolsUtil.isEmpty(resultMap)) {
 			JSONObject obj=JSONObject.fromObject(resultMap);
 			// session_key is stripped from the service result, so only the remaining fields reach
 			// the caller.
 			obj.remove("session_key");
 			outputJson(obj.toString(), response,"");
 		}else {
 			gotoErrorPage(request, response, "获取授权失败！");
		}
	}
	
	/**
	 * Flattens a JSON body into string pairs, falling back to getParameterMap for a null or empty
	 * body. A nested object {"u":{"n":"a"}} becomes u.n="a"; a list of objects
	 * {"u":[{"n":"a"},{"n":"b"}]} becomes u.n="a-#-b"; deeper values are stored as their
	 * String.valueOf text.
	 */
	public Map<String, String> getParameterMapByJson(HttpServletRequest request,Map<String,Object> requestBody ) throws IOException{
		log.info("request body data transform before--> "+(requestBody == null ? null : requestBody.keySet()));
		if(requestBody == null || requestBody.isEmpty()) return getParameterMap(request);
		Map<String,String> paramMap=new HashMap<String, String>();
		
		// Client-IP and sysPass are put before the body entries, so body keys with the same names
		// replace them.
		String reqIp = RequestTools.getIp(request);
		paramMap.put("Client-IP", reqIp);
		paramMap.put("sysPass", ConfigUtil.getInstance().interfacePass());
		
		Set entrySet = requestBody.entrySet();
		Iterator iterator = entrySet.iterator();
		while(iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String key = String.valueOf(entry.getKey());
			Object object = entry.getValue();
			String value = "";
			if(object instanceof List) {
				List list=(List)object;
				for(int i=0;i<list.size();i++){
					if(!(list.get(i) instanceof Map)) {//普通值的列表，值以-#-连接
						// Scalar list items are joined with -#- in list order, for example [1,2,3]
						// gives "1-#-2-#-3"; an empty list adds no key.
						paramMap.put(key, (paramMap.containsKey(key) ? paramMap.get(key)+"-#-" : "")+String.valueOf(list.get(i)));
						continue;
					}
					// Values from every object in the list are merged per inner key in list order;
					// an object lacking a key simply adds nothing to that key's joined string.
					Map<String,String> objMap = (Map<String,String>)list.get(i);
					Set innerEntrySet = objMap.entrySet();
					Iterator innerIterator = innerEntrySet.iterator();
					while(innerIterator.hasNext()) {
						Map.Entry innerEntry = (Map.Entry)innerIterator.next();
						String innerKey = String.valueOf(innerEntry.getKey());
						Object innerValue = innerEntry.getValue();
						String keys = key+"." +innerKey;
						String values = "";
						if(paramMap.containsKey(keys)) {
							values = paramMap.get(keys)+"-#-";
						}
						values += String.valueOf(innerValue);
						paramMap.put(keys, values);
					}
				}
				continue;
			}else if(object instanceof Map) {
				Map<String,Object> reqMap=(Map<String,Object>)object;
				Set innerEntrySet = reqMap.entrySet();
				Iterator innerIterator = innerEntrySet.iterator();
				while(innerIterator.hasNext()) {
					Map.Entry innerEntry = (Map.Entry)innerIterator.next();
					String innerKey = String.valueOf(innerEntry.getKey());
					Object innerValue = innerEntry.getValue();
					String keys = key+"." +innerKey;
					String values = String.valueOf(innerValue);
					paramMap.put(keys, values);
				}
				continue;
			}else {
				value = String.valueOf(object);
				if(StrUtil.isNotNull(value)) {
					String str = new String(value.getBytes("iso8859-1"),"iso8859-1");
					if(value.equals(str)) {
						value =str;
					}
					paramMap.put(key, value);
					continue;
				}else {
					// An empty scalar is dropped unless its key contains "s_" anywhere, not only
					// as a prefix; then it becomes the literal "is null", for example
					// {"s_name":""} gives s_name="is null".
					if(key.indexOf("s_") != -1) paramMap.put(key, "is null");
				}
			}
		}
		log.info("request body data transform after--> "+paramMap.keySet());
		return paramMap;
	}
	
	/***
	 * 接口参数验证
	 * @param request
	 * @param pageName
	 * @param formName
	 * @return
	 */
	protected boolean interfaceChecking(HttpServletRequest request,String pageName,String formName){
		// The signature is checked only when api_security_enable is "T" and the source_web header
		// differs from a non-empty request_header_key; otherwise the call passes. When checked,
		// the accessKey is looked up by user-appid in api-sign.properties and user-string must
		// equal MD5 of pageName, formName, user-timestamp and accessKey, for example "p", "f",
		// "100", "k" hash "pf100k".
		boolean passed = false;
		
		String isOpenSecurity = StrUtil.doNull(ConfigUtil.getInstance().findValueByKey("api_security_enable"), "F");
		String requestHeader = StrUtil.doNull(request.getHeader("source_web"), "");
		String requestHeaderVal = ConfigUtil.getInstance().findValueByKey("request_header_key");
		if("T".equals(isOpenSecurity)&&(StrUtil.isNull(requestHeaderVal)||!requestHeaderVal.equals(requestHeader))) {
			String sign = request.getHeader("user-string");
			String appid = request.getHeader("user-appid");
			String time = StrUtil.doNull(request.getHeader("user-timestamp"), "");
			
			String accessKey = StrUtil.doNull(ConfigUtil.getInstance().getValueByKey("api-sign.properties", appid), "");
			if(StrUtil.isNull(accessKey)) {
				return passed;
			}
			String pwd = MD5Utils.MD5(pageName+formName+time+accessKey);
			if(!pwd.equals(sign)) {
				return passed;
			}
		}
		passed = true;
		
		return passed;
	}
	
	/***
	 * 接口查询处理
	 * @param request
	 * @param response
	 * @param dataType
	 * @param params
	 * @return
	 * @throws IOException
	 */
	protected Object selectData(HttpServletRequest request,HttpServletResponse response,String dataType,Map<String, String> params)throws IOException{
		boolean passed = interfaceChecking(request, params.get("pageName"), params.get("formName"));
		if(!passed) {
			Map<String,Object> result = new HashMap<String,Object>();
			result.put("flag", "F");
			result.put("msg", "身份验证失败");
			return result;
		}
		
		params.remove("userKeys");
		// params must hold more than four entries after userKeys is removed, counting everything
		// getParameterMap supplied plus, on path routes, pageName and formName.
		if(params.isEmpty() || params.size() <= 4){//接口调用缺少必要的参数
			Map<String,Object> result = new HashMap<String,Object>();
			result.put("flag", "F");
			result.put("msg", "缺少方法请求参数");
			return result;
		}
		
		// ifDataAct "F" and a default resultType of objInfo are fixed here; resultObjType follows
		// dataType, "obj" for info and "list" otherwise.
		params.put("ifDataAct", "F");
		params.put("resultType",StrUtil.doNull(request.getParameter("resultType"), "objInfo"));
		if("info".equals(dataType)) 
			params.put("resultObjType", "obj");
		else 
			params.put("resultObjType", "list");
		
		// cacheReqParam runs before setReqParam; a cached answer comes back under sys-cache-data
		// and is returned without calling the service.
		params = AdapterFactory.getInstance().getReqParamForBefor("cacheReqParam,setReqParam", params, request, response);
		
		String execptionMsg = String.valueOf(params.get("execptionMsg"));
		if(StrUtil.isNotNull(execptionMsg)) {
			return new ResultMsg("F",execptionMsg);
		}
		if(params.containsKey("sys-cache-data")) {
			return params.get("sys-cache-data");
		}
		
		if("list".equals(dataType)) {
			// A blank rows value becomes "1000" and "all" becomes an empty string; any other value
			// passes through, for example rows=20 stays 20.
			String rows = StrUtil.doNull(String.valueOf(params.get("rows")), "");
			//默认查询1000条
			if(StrUtil.isNull(rows) || "all".equals(rows)) {
				params.put("rows", "all".equals(rows) ? "" : "1000");
				log.info("rows-->"+("all".equals(rows) ? "" : "1000"));
			}
		}
		ParamsVo vo = new ParamsVo();
		vo.setParams(params);
		vo.setMethodKey("dymicSql");
		ResultEntity entity = doIusService(vo);
		// Info returns the converted entity map directly; list builds a new map filled by
		// getListData, and a null entity yields an empty map after logging its message.
		if("info".equals(dataType)){
			return getResultEntityData(entity);
		}else{
			Map<String, Object> resultMap = new HashMap<String, Object>();
			if(null==entity.getEntity()){
				log.error("获取失败："+entity.getMessage());
				
			}else{
				//如果根据商品ID联查则不需要分页
				if("RelationByProId".equals(request.getParameter("sqlKeyId"))){
					resultMap.put("dealFlag","T");
				}
			    getListData(entity, resultMap);
			}
			return resultMap;
		}
	}
}
