package com.norvevo.ius.controller;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.AouthSecurity;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.UctCoreClient;
import com.norvevo.client.UctProtoclClient;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.excp.ImportExcelComply;
import com.norvevo.ius.able.ExportDataTask;
import com.norvevo.ius.able.ScheduledExecutor;
import com.norvevo.ius.common.CommonUtils;
import com.norvevo.ius.common.annotion.BeanFactory;
import com.norvevo.ius.common.connectors.impl.AdapterFactory;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.FileOperate;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.LoginUser;
import com.norvevo.uct.common.PBOSSOTools;
import com.norvevo.uct.common.ToolsUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/***
 * 通用api控制层，提供对象的增删改
 * @preserve public
 */
public class SuperTransAction extends BaseAction {
	/**
	 * 所有的整合方法入口，不能实现其它的方法，只能在配置文件中实现逻辑
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/info/","/trans/view/","/trans/list/"}, method = {RequestMethod.GET,RequestMethod.POST})
	public @ResponseBody Object doInvoke(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Generic dispatcher: the handler is resolved from the context-relative URI plus the
		// doCode parameter, with "dymicSql" as the fallback passed to StrUtil.doNull.
		String doCode = StrUtil.doNull(request.getParameter("doCode"), "dymicSql");
		// Strips the context path so the URI matches the mappings, e.g. "/app/trans/view/" under
		// context "/app" becomes "/trans/view/". replaceAll reads the context path as a regex and
		// removes every occurrence, not just the prefix.
		String uri  = request.getRequestURI().replaceAll(request.getContextPath(), "");
		// The resolution call sits outside the try, so an exception thrown while finding the
		// method propagates to Spring instead of becoming an "F" message.
		Method method = doInvoke(getClass(),request,response,uri,doCode);
		try {
			//调用action对应的方法（即调用请求的页面中的调用java方法）
			if(null != method){
				// The target is invoked reflectively with exactly (request, response), so any
				// method reachable this way must take those two parameters in that order. An
				// exception inside it arrives wrapped and is handled by the catch below.
				Object obj = method.invoke(this,request, response); 
				return obj;
			}else{
				// No matching method: the error page is written to the response and the body is
				// null.
				this.gotoErrorPage(request, response, "请求的Action地址未定义");
				return null;
			}
		}catch (Exception e) {
			// The cause is logged; the caller only gets a generic flag "F" JSON with a retry
			// message.
			log.info("执行失败(doInvoke)：", e);
			ResultMsg msg = new ResultMsg("F", "请求失败，请重试");
			JSONObject json= JSONObject.fromObject(msg);
			return  json;
		} 
	}
	/**
	 * 所有的整合方法入口，不能实现其它的方法，只能在配置文件中实现逻辑
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/submit/"},method = RequestMethod.POST)
	public @ResponseBody void submitInvoke(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Same resolution as doInvoke, but the result is written straight to the response by
		// outputJson rather than returned. It is also kept in the "resultMsg" request attribute
		// for anything rendered later.
		String doCode = StrUtil.doNull(request.getParameter("doCode"), "dymicSql");
		String uri  = request.getRequestURI().replaceAll(request.getContextPath(), "");
		Method method = doInvoke(getClass(),request,response,uri,doCode);
		try {
			//调用action对应的方法（即调用请求的页面中的调用java方法）
			if(null != method){
				Object obj = method.invoke(this,request, response); 
				// An empty result writes nothing, so the client receives an empty response body.
				if(!ToolsUtil.isEmpty(obj)){
					JSONObject json= JSONObject.fromObject(obj);
					request.setAttribute("resultMsg", json.toString());
					outputJson(json.toString(), response, "");
				}
			}else{
				this.gotoErrorPage(request, response, "请求的Action地址未定义");
			}
		}catch (Exception e) {
			// On failure the same generic "F" JSON is both stored in "resultMsg" and written out,
			// keeping the response shape the same as on success.
			log.info("执行失败(doInvoke)：", e);
			ResultMsg msg = new ResultMsg("F", "请求失败，请重试");
			JSONObject json= JSONObject.fromObject(msg);
			request.setAttribute("resultMsg", json.toString());
			outputJson(json.toString(), response, "");
		}
	 }
	/**
	 * Info query by dymicSql. At least three request parameters are required, e.g. only doCode and
	 * one filter gives size 2 and is refused with "缺少方法请求参数".
	 */
	@AouthSecurity
	@RequestMapping(value = {"/trans/info/dymicSql"},method = {RequestMethod.GET,RequestMethod.POST})
	public @ResponseBody Object infoDymicSql(HttpServletRequest request,HttpServletResponse response)throws IOException{
		Map<String,String> params = getParameterMap(request);
		if(!params.isEmpty()&&params.size()>2){
			return doSelectData(request,response,"info",params);
		}else{
			Map<String,Object> result = new HashMap<String, Object>();
			result.put("flag", "F");
			result.put("msg", "缺少方法请求参数");
			return result;
		}
	}
	/**
	 * Info query addressed by page and form path segments. The size check runs before pageName and
	 * formName are added, so the path variables do not count toward the three-parameter minimum.
	 */
	@AouthSecurity
	@RequestMapping(value = {"/trans/info/{pageName}/{formName}/"},method = {RequestMethod.GET,RequestMethod.POST})
	public @ResponseBody Object selectInfo(HttpServletRequest request,HttpServletResponse response,
			@PathVariable("pageName") String pageName, 
			@PathVariable("formName") String formName) throws IOException{
		Map<String,String> params = getParameterMap(request);
		if(!params.isEmpty()&&params.size()>2){
			params.put("pageName", pageName);
			params.put("formName", formName);
			return doSelectData(request,response,"info",params);
		}else{
			Map<String,Object> result = new HashMap<String, Object>();
			result.put("flag", "F");
			result.put("msg", "缺少方法请求参数");
			return result;
		}
		
	}
	/**
	 * Single-object view. resultType defaults to "objInfo" and resultObjType is forced to "obj"
	 * before the pre-processors run, so they see these values.
	 */
	@AouthSecurity
	@RequestMapping(value = {"/trans/view/dymicSql"},method = {RequestMethod.GET,RequestMethod.POST})
	public @ResponseBody Object objDymicSql(HttpServletRequest request,HttpServletResponse response)throws IOException{
		Map<String,String> rparams = getParameterMap(request);
		rparams.put("resultType", StrUtil.doNull(request.getParameter("resultType"), "objInfo"));
		rparams.put("resultObjType", "obj");
		// Runs the cacheReqParam and then the setReqParam pre-processor. The map they return
		// replaces the request map for the rest of the method.
		Map<String, String> params =AdapterFactory.getInstance().getReqParamForBefor("cacheReqParam,setReqParam", rparams, request, response);
		// A missing key becomes the text "null" through String.valueOf, so StrUtil.isNotNull
		// decides whether it counts as an error message.
		String execptionMsg =String.valueOf(params.get("execptionMsg"));
		if(StrUtil.isNotNull(execptionMsg)){
			ResultMsg msg = new ResultMsg("F",execptionMsg);
			JSONObject json= JSONObject.fromObject(msg);
			return  json;
		}
		// When the cache step has put a value under "sys-cache-data", that value is returned as is
		// and the service is not called.
		if(params.containsKey("sys-cache-data")){
			return params.get("sys-cache-data");
		}
		
		ParamsVo vo = new ParamsVo();
		vo.setParams(params);
		vo.setMethodKey("dymicSql");
		ResultEntity entity =doIusService(vo);
		Map<String, Object> resultMap = getResultEntityData(entity);//调用超类方法构造返回结果数据
		return resultMap;
	}
	/**
	 * List query by dymicSql. Unlike the info routes it has no minimum parameter count, so a bare
	 * request still reaches the service.
	 */
	@AouthSecurity
	@RequestMapping(value = {"/trans/list/dymicSql"},method = {RequestMethod.GET,RequestMethod.POST})
	public @ResponseBody Object listDymicSql(HttpServletRequest request,HttpServletResponse response)throws IOException{
		Map<String,String> params = getParameterMap(request);
		return doSelectData(request,response,"list",params);
	}
	/**
	 * View query for a named page and form. The path segments overwrite any pageName or formName
	 * request parameter, because they are put after the map is built.
	 */
	@AouthSecurity
	@RequestMapping(value = {"/trans/view/{pageName}/{formName}/"},method = {RequestMethod.GET,RequestMethod.POST})
	public @ResponseBody Object selectView(HttpServletRequest request,HttpServletResponse response,
			@PathVariable("pageName") String pageName,
			@PathVariable("formName") String formName) throws IOException{
		Map<String,String> params = getParameterMap(request);
		params.put("pageName", pageName);
		params.put("formName", formName);
		return doSelectData(request,response,"view",params);
	}
	/**
	 * POST-only submit whose page and form, if any, come from request parameters; the work is done
	 * in doSubmit.
	 */
	@AouthSecurity
	@RequestMapping(value = {"/trans/submit/dymicSql"},method = RequestMethod.POST)
	public @ResponseBody Object submitDymicSql(HttpServletRequest request,HttpServletResponse response)throws IOException{
		Map<String,String> params  = getParameterMap(request);
		return  doSubmit(request,response,params);
	}
	/**
	 * POST-only submit whose page and form come from the path; the segments override same-named
	 * request parameters before doSubmit runs.
	 */
	@AouthSecurity
	@RequestMapping(value = {"/trans/submit/{pageName}/{formName}/"},method = RequestMethod.POST)
	public @ResponseBody Object submitData(HttpServletRequest request,HttpServletResponse response,
			@PathVariable("pageName") String pageName,
			@PathVariable("formName") String formName) throws Exception{
		Map<String,String>  params = getParameterMap(request);
		params.put("pageName", pageName);
		params.put("formName", formName);
		return doSubmit(request,response,params);
	}
	/**
	 * Shared write path. resultType "processSql" and the login user's ename and id are stamped in
	 * before the pre-processors, so createInfo and the configured SQL can use them.
	 */
	private Object doSubmit(HttpServletRequest request,HttpServletResponse response,Map<String,String> params){
		params.put("resultType", "processSql");
		LoginUser loginUser = BeanFactory.getInstance().getLoginUser(request);
		params.put("loginUser_userEname", loginUser.getUserEname());
		params.put("loginUser_userId", loginUser.getUserId());
		// Adds createInfo after the two steps used by the view route. The returned map replaces
		// params, so later checks read the pre-processed values.
		params = AdapterFactory.getInstance().getReqParamForBefor("cacheReqParam,setReqParam,createInfo", params, request, response);
		String execptionMsg =String.valueOf(params.get("execptionMsg"));
		if(StrUtil.isNotNull(execptionMsg)){
			ResultMsg msg = new ResultMsg("F",execptionMsg);
			// Returned as a ResultMsg object; Spring's @ResponseBody serializes it, unlike
			// objDymicSql, which converts to JSONObject itself.
			return msg;
		}
		if(params.containsKey("sys-cache-data")){
			
			return params.get("sys-cache-data");
		}
		
		ParamsVo vo = new ParamsVo();
		vo.setParams(params);
		vo.setMethodKey("dymicSql");
		ResultEntity entity = doIusService(vo);
		// Both submit routes return whatever getResultEntityData builds from the service result.
		return getResultEntityData(entity);//调用超类方法构造返回结果数据
	}
	/**
	 * 序列化，导出action,参数包含：exportType；fileName(导出文件名称，非必填，传过来什么名字就用什么（路径分隔符换成_），没传过来用tableName替代)，tableName(无sql语句的时候必填)；
	 * 有exportType，该参数只能取（unius），表明导出数据通用transaction--Export
	 * 没有填，默认为自定义导出，定制导出
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/export/data"}, method = {RequestMethod.GET,RequestMethod.POST})
	public @ResponseBody Object exportData(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Export entry. Parameters drive a generic or custom export run as an ExportDataTask, and
		// the answer carries a download URL for the written file.
		Map<String,String> params = getParameterMap(request);
		String thisSysName=CommonUtils.getSysEname();
		log.info("-");
		log.info("export导出处理开始....");
		ParamsVo vo = new ParamsVo();
		vo.setMethodKey("dymicSql");//编设计时配置文件中的方法
		vo.setParams(params);
		String exportFileName =null;
		// A 14-digit yyyyMMddHHmmss stamp is appended to the name, e.g. "orders" becomes "orders_"
		// followed by the stamp, so repeated exports do not overwrite each other.
		String nowDateStrs=DateUtils.format(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss");
		String  pageName =null;
		String formName =null;
		// setReqParam only runs when both pageName and formName are given; otherwise the raw
		// request parameters go to the task.
		if(StrUtil.isNotNull(params.get("pageName"))&&StrUtil.isNotNull(params.get("formName"))){
			 pageName =params.get("pageName");
			 formName =params.get("formName");
			 vo.setParams(AdapterFactory.getInstance().getReqParamForBefor("setReqParam",vo.getParams(), request, response));
		}
		String exportType =StrUtil.doNull(vo.getParamsToStr("exportType"),"");
		// Generic export (exportType "unius", any case). The value is normalised to "unIus". The
		// name comes from fileName or else tableName, and the page and form are blanked so
		// exportConfig receives empty strings.
		if("unius".equalsIgnoreCase(exportType)){
			vo.setParams("exportType", "unIus");
			exportFileName=StrUtil.doNull(params.get("fileName"), params.get("tableName"));
			params.remove("pageName");
			params.remove("formName");
			pageName ="";
			formName="";
		}else{
			// Custom export: exportType is dropped and the result is requested as an "objInfo"
			// list. The name is taken from fileName, then the exportFileName parameter, then the
			// system ename.
			vo.delParamsByKey("exportType");
			vo.setParams("resultType", StrUtil.doNull(request.getParameter("resultType"),"objInfo"));
			vo.setParams("resultObjType", "list");
			exportFileName=StrUtil.doNull(params.get("fileName"), vo.getParamsToStr("exportFileName"));
			exportFileName=StrUtil.doNull(exportFileName,thisSysName);
		}
		// The extension defaults to xlsx and carries its leading dot, e.g. fileType=csv gives
		// ".csv".
		String fileType="."+StrUtil.doNull(request.getParameter("fileType"), "xlsx");
		exportFileName=exportFileName+"_"+nowDateStrs;
		// The task receives the stamped name without extension. The name used on disk and in the
		// URL gets the extension and has "/" and "\" turned into "_", e.g. "a/b_<stamp>.xlsx"
		// becomes "a_b_<stamp>.xlsx".
		vo.setParams("exportFileName", exportFileName);
		exportFileName=(exportFileName+fileType).replaceAll("[/\\\\]", "_");//名称中的路径分隔符换成_，文件只写在导出目录下
		try{
			ExportDataTask exportTask=new ExportDataTask();
			// The map from exportConfig is shared with the task as its config and result holder.
			// Path, name and type are added to it below, and the task reports failure back through
			// its "ex_msg" key.
			Map<String,Object> resqData =exportTask.exportConfig(pageName,formName);
			// The pre-processor error message is only checked after the task config has been
			// loaded, so a failing exportConfig is reported through the catch instead.
			String execptionMsg =String.valueOf(params.get("execptionMsg"));
			if(StrUtil.isNotNull(execptionMsg)){
				return new ResultMsg("F",execptionMsg);
			}
			ApiService apiService =null;
			// The service is the inherited iusService field when set, or else the Spring bean
			// "iusService". It stays null if neither exists.
			if(null==iusService){
				Object obj =SpringContextLoader.getBean("iusService");
				if(obj!=null){
					apiService = (ApiService)obj;
				}
			}else{
				apiService = iusService;
			}
			
			String filePath=ConfigUtil.getInstance().getLocalByKey("config.properties", "UPLOAD_DIRECTORY");
			// The export folder is UPLOAD_DIRECTORY plus "export", adding a slash only when one is
			// missing, e.g. "/data/up" and "/data/up/" both give "/data/up/export".
			filePath=filePath+(filePath.endsWith("/")?"":"/")+"export";
			resqData.put("filePath", filePath);
			resqData.put("fileName", exportFileName);
			resqData.put("fileType", fileType);
			// The folder is created before the task runs, so the task can write into it directly.
			FileOperate.getInstance().newCreateFolder(filePath);
			exportTask.setParams(vo,apiService,resqData);
			// future.get() blocks this request until the task finishes, so the export is
			// synchronous for the caller. A return value of 0 means failure, reported with the
			// task's ex_msg.
			Future<Integer> future=  ScheduledExecutor.instance().submit(exportTask);
			if(future.get() == 0){ return new ResultMsg("F",String.valueOf(resqData.get("ex_msg"))); }
			
			// Even a non-zero return counts as failure when the task has left an "ex_msg" entry.
			if(resqData.containsKey("ex_msg"))  return new ResultMsg("F",String.valueOf(resqData.get("ex_msg")));
		} catch (Exception ex) {
			// Covers interruption and task exceptions raised through get(), as well as failures in
			// config or folder creation, reporting the exception message.
			return new ResultMsg("F","导出出错："+ex.getMessage());
        } 
		// The URL is DOWNLOAD_URL plus "/export/" plus the sanitised file name, the same name and
		// folder the task wrote to.
		String downUrl =ConfigUtil.getInstance().getLocalByKey("config.properties", "DOWNLOAD_URL")+"/export/"+exportFileName;
		
		Map<String,String> resMap = new HashMap<String, String>();
		resMap.put("flag", "T");
		resMap.put("msg", "导出完成");
		resMap.put("downUrl", downUrl);
		resMap.put("fileName", exportFileName);
		return resMap;
	}
	/***
	 * 导入文件处理入口
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/import/data"}, method = RequestMethod.POST)
	public @ResponseBody Object importData(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Import entry. A multipart .xlsx upload is parsed against header mappings, and the rows
		// go to the service together with the login user and page and form.
		Map<String,String> params =new HashMap<String, String>();
		// Only pageName, formName, the login user and resultType are copied by hand; other request
		// values reach the map only through the pre-processors, which also receive the request.
		params.put("pageName", request.getParameter("pageName"));
		params.put("formName", request.getParameter("formName"));
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		params.put("loginUser_userEname", loginUser.getUserEname());
		params.put("loginUser_userId", loginUser.getUserId());
		params.put("resultType", "processSql");
		// The import runs setReqParam and createInfo but not cacheReqParam, so a cached result
		// never short-circuits it.
		params = AdapterFactory.getInstance().getReqParamForBefor("setReqParam,createInfo", params, request, response);
		String execptionMsg =String.valueOf(params.get("execptionMsg"));
		if(StrUtil.isNotNull(execptionMsg)){
			ResultMsg msg = new ResultMsg("F",execptionMsg);
			return msg;
		}
		MultipartFile  file = null;
		// The request must be multipart and carry a part named "upfile"; otherwise it is refused
		// before any parsing.
		if (!(request instanceof MultipartHttpServletRequest) || ((MultipartHttpServletRequest) request).getFile("upfile") == null) {
			return new ResultMsg("F","上传文件不能为空");
		}
		if (request instanceof MultipartHttpServletRequest) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			file  = multipartRequest.getFile("upfile");
			String name =file.getOriginalFilename();
		    // The suffix check is case-sensitive, so "DATA.XLSX" is refused while "data.xlsx"
		    // passes.
		    if(!name.endsWith(".xlsx")){
		    	return new ResultMsg("F","上传文件格式不支持");
		    }
		}
		// At least one "excelTitel" value is required to map spreadsheet headers.
		String[] names =request.getParameterValues("excelTitel");
		if(Validator.isNull(names)){
			return new ResultMsg("F","表头匹配数据不能为空");
		}
		Map<String,String> titles =new HashMap<String,String>();
		for(int i=0;i<names.length;i++){
			// Each value is split on commas into key and value, e.g. "colA,fieldA" gives colA →
			// fieldA. Values without a comma are skipped, parts after the second are ignored, and
			// a repeated key keeps the later mapping.
			if(StrUtil.isNotNull(names[i])&&names[i].indexOf(",")>-1){
				String[] str =names[i].split(",");
				titles.put(str[0], str[1]);
			}
		}
		String expandBean =StrUtil.doNull(params.get("expandBean"),"");
		ImportExcelComply excelUtil = new ImportExcelComply();
		// The parser receives the file stream, its name, the header map and the optional
		// expandBean parameter ("" when absent).
		Map excelData =excelUtil.customAnalyzeByExcel(file.getInputStream(), file.getOriginalFilename(),titles,expandBean);
		if(!excelData.isEmpty()){
			// Parsed entries are merged over params, so a parsed key with the same name replaces
			// the page, form or user value set above.
			params.putAll(excelData);
		}
		// Put after the merge, so the interface password wins over any same-named key from the
		// sheet.
		params.put("sysPass", ConfigUtil.getInstance().interfacePass());
		ParamsVo vo = new ParamsVo();
		vo.setParams(params);
		vo.setMethodKey("dymicSql");
		
		ResultEntity entity =doIusService(vo);
		Map<String, Object> result = super.getResultEntityData(entity);//调用超类方法构造返回结果数据
		// Any message collected by the parser replaces msg in the result; the flag and other
		// fields from the service result are kept.
		if(StrUtil.isNotNull(excelUtil.getErrorMessage())){
			result.put("msg", excelUtil.getErrorMessage());
		}
		return result;
	}
	/**
	 * Connection check for the data source named by the sysEname parameter; requires a login user.
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/info/testDbConnection"}, method = RequestMethod.POST)
	public @ResponseBody Object testDbConnection(HttpServletRequest request,HttpServletResponse response)throws IOException{
		Map<String,String> params = getParameterMap(request);
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		Map<String,Object> result = new HashMap<String, Object>();
		
		if(ToolsUtil.isEmpty(loginUser)){
			result.put("msg", "未登录！");
			return result;
		}
		
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		String dataSourceName=params.get("sysEname");
		if(ToolsUtil.isEmpty(dataSourceName)){
			result.put("msg", "系统标识不能可为空！");
			return result;
		};
		log.info("检查数据源连接是否正常："+dataSourceName);
		Connection connection  = null;
		try {
			// Reaching the next line means a connection was obtained, which is the whole test;
			// nothing is queried on it.
			connection=ConnctionData.getInstance().getConnection(dataSourceName);
			result.put("flag", "T");
			result.put("msg", "连接成功！");
		} catch (SQLException e) {
			result.put("flag", "F");
			result.put("msg", e.getMessage());
			e.printStackTrace();
			return result;
		}
		finally{
			// Runs on both paths, including the early return in the catch, and passes null when no
			// connection was obtained.
			ConnctionData.getInstance().close(connection , null, null);
		}
		return result;
	}
	/***
	 * 修改机构
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/submit/orgSave"}, method = RequestMethod.POST)
	public @ResponseBody Object orgSave(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Saves an organisation through the remote uct service after checking for a login user.
		Map<String,String> params = getParameterMap(request);
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		Map<String,Object> result = new HashMap<String, Object>();
		
		if(ToolsUtil.isEmpty(loginUser)){
			result.put("msg", "未登录！");
			return result;
		}
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		String fatherId=params.get("fatherId");
		String fullEname ="";
		String fullCname ="";
		String subCount="0";
		paramsMap.putAll(params);
		// sysEname comes from the request when present, otherwise from configuration.
		String sysEname=StrUtil.doNull(params.get("sysEname"),CommonUtils.getConfigVal("sysEname"));
		paramsMap.put("sysEname", sysEname);
		// Full names are built only for a top-level org (fatherId "0"), e.g. orgEname "hq" gives
		// "/hq". Any other fatherId sends empty full names, with subCount "0" and the current
		// millis as createTime.
		if("0".equals(fatherId)){//父亲编码为0，该值为系统的顶级标识
			fullEname="/"+params.get("orgEname");
			fullCname="/"+params.get("orgCname");
		}
		paramsMap.put("fullEname", fullEname);
		paramsMap.put("fullCname", fullCname);
		paramsMap.put("subCount", subCount);
		paramsMap.put("createTime", Long.toString(System.currentTimeMillis()));
		// Endpoint lookup by register name "uct" with the config keys for its ip and port; every
		// uctService call in this class uses the same lookup.
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity  entity = LoadRpcService.service().doServiceClient("uctService", "orgSave",paramsMap,uctRegister);
		if(entity == null){
			result.put("flag", "F");
			result.put("msg", "操作失败");
		}else if("查询成功".equals(entity.getResult())||"true".equals(entity.getResult())||"T".equals(entity.getResult())){
			result.put("flag", "T");
			result.put("msg", String.valueOf(entity.getEntity()));
		}else{
			result.put("flag", "F");
		}
		
		return result;
	}
	/***
	 * 删除机构
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/submit/orgDel"}, method = RequestMethod.POST)
	public @ResponseBody Object orgDel(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Deletes an organisation remotely, tagging the call with infoType "org"; the reply is
		// shaped by getResultEntityData.
		Map<String,String> params = getParameterMap(request);
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		Map<String,Object> result = new HashMap<String, Object>();
		
		if(ToolsUtil.isEmpty(loginUser)){
			result.put("msg", "未登录！");
			return result;
		}
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		paramsMap.put("infoType", "org");
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("uctService", "orgDel",paramsMap,uctRegister);
		result=getResultEntityData(entity);
		return result;
	}
	
	/***
	 * 修改部门
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/submit/deptSave"}, method = {RequestMethod.POST})
	public @ResponseBody Object deptSave(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Save and delete for departments both call the remote "deptAction".
		Map<String,String> params = getParameterMap(request);
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		Map<String,Object> result = new HashMap<String, Object>();
		
		if(ToolsUtil.isEmpty(loginUser)){
			result.put("msg", "未登录！");
			return result;
		}
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		
		// sysEname is always taken from configuration and, being put after putAll, overrides any
		// sysEname sent in the request.
		String sysEname=CommonUtils.getConfigVal("sysEname");
		paramsMap.put("sysEname", sysEname);
		
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("uctService", "deptAction",paramsMap,uctRegister);
		result=getResultEntityData(entity);
		return result;
	}
	/***
	 * 删除部门
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/submit/deptDel"}, method = RequestMethod.POST)
	public @ResponseBody Object deptDel(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Same call as deptSave: all request parameters plus the configured sysEname are sent to
		// "deptAction".
		Map<String,String> params = getParameterMap(request);
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		Map<String,Object> result = new HashMap<String, Object>();
		
		if(ToolsUtil.isEmpty(loginUser)){
			result.put("msg", "未登录！");
			return result;
		}
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		
		String sysEname=CommonUtils.getConfigVal("sysEname");
		paramsMap.put("sysEname", sysEname);
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("uctService", "deptAction",paramsMap,uctRegister);
		result=getResultEntityData(entity);
		return result;
	}
	
	/***
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/list/actRoles"}, method = {RequestMethod.GET})
	public @ResponseBody Object actRolesList(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Lists roles for an org. The flag starts as "F" and stays so unless getListData fills the
		// map from a non-null payload.
		Map<String,Object>  resultMap = new HashMap<String, Object>();
		resultMap.put("flag", "F");
		LoginUser user=PBOSSOTools.getLoginUser(request);
		// orgId falls back to the SSO user's own org; the request is refused only when both are
		// blank.
		String orgId=StrUtil.doNull(request.getParameter("orgId"), user.getOrgId());
		if(StrUtil.isNull(orgId)){
			resultMap.put("msg", "缺少必要的方法参数！");
			return resultMap;
		}
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("orgId", orgId);
		paramMap.put("sysUser", user.getSysFlag());
		paramMap.put("userOrgId", user.getOrgId());
		paramMap.put("sysPass", ConfigUtil.getInstance().interfacePass());
		ResultEntity entity = UctCoreClient.searchRoleByReflect(paramMap);
		if(null==entity.getEntity()){
			log.info("获取失败："+entity.getMessage());
		}else{
			getListData(entity,resultMap);
		}
		return resultMap;
	}
	/***
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/list/orgList"}, method = {RequestMethod.GET})
	public @ResponseBody Object orgList(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Org list for the logged-in user, forwarded to uctService "orgList" with the user id
		// added.
		Map<String,String> params = getParameterMap(request);
		Map<String,Object> data =new HashMap<String,Object>();
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		if(ToolsUtil.isEmpty(loginUser)){
			data.put("msg", "未登录！");
			return data;
		}
		// Accepts both paging styles, e.g. page=2&rows=20 becomes pageIndex=2 and pageSize=20;
		// without page or rows the existing pageIndex and pageSize are kept.
		params.put("pageIndex",StrUtil.doNull(params.get("page"), params.get("pageIndex")));
		params.put("pageSize",StrUtil.doNull(params.get("rows"), params.get("pageSize")));
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		paramsMap.put("userId", loginUser.getUserId());
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("uctService", "orgList",paramsMap,uctRegister);
		if(null==entity.getEntity()){
			log.info("获取失败："+entity.getMessage());
		}else{
			getListData(entity,data);
		}
		return data;
	}
	/***
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/list/deptList"}, method = {RequestMethod.GET})
	public @ResponseBody Object deptList(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Department list, with the same paging aliases as orgList.
		Map<String,String> params = getParameterMap(request);
		Map<String,Object> data =new HashMap<String,Object>();
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		if(ToolsUtil.isEmpty(loginUser)){
			data.put("msg", "未登录！");
			return data;
		}
		params.put("pageIndex",StrUtil.doNull(params.get("page"), params.get("pageIndex")));
		params.put("pageSize",StrUtil.doNull(params.get("rows"), params.get("pageSize")));
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		// orgId is sent only when Validator accepts its String.valueOf form as non-null.
		if(Validator.isNotNull(String.valueOf(params.get("orgId")))){
			paramsMap.put("orgId", String.valueOf(params.get("orgId")));
		}
		// fatherId defaults to "0" through Validator.getDefaultStr.
		String fatherId=Validator.getDefaultStr(params.get("fatherId"), "0");
		paramsMap.put("fatherId", fatherId);
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("uctService", "deptList",paramsMap,uctRegister);
		if(null==entity.getEntity()){
			log.info("获取失败："+entity.getMessage());
		}else{
			getListData(entity,data);
		}
		return data;
	}
	/***
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/list/roleList"}, method = {RequestMethod.GET})
	public @ResponseBody Object roleList(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Role list scoped by the caller's sysFlag and org id, with the same paging aliases.
		Map<String,String> params = getParameterMap(request);
		Map<String,Object> data =new HashMap<String,Object>();
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		if(ToolsUtil.isEmpty(loginUser)){
			data.put("msg", "未登录！");
			return data;
		}
		params.put("pageIndex",StrUtil.doNull(params.get("page"), params.get("pageIndex")));
		params.put("pageSize",StrUtil.doNull(params.get("rows"), params.get("pageSize")));
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		paramsMap.put("sysUser", loginUser.getSysFlag());
		paramsMap.put("userOrgId", loginUser.getOrgId());
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("uctService", "roleList",paramsMap,uctRegister);
		if(null==entity.getEntity()){
			log.info("获取失败："+entity.getMessage());
		}else{
			getListData(entity,data);
		}
		return data;
	}
	/***
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/info/userInfo"}, method = {RequestMethod.GET})
	public @ResponseBody Object userInfo(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Looks a user up by userId when given, otherwise by userEname, which is "" when that
		// parameter is also absent.
		Map<String,String> params = getParameterMap(request);
		String username=StrUtil.doNull(params.get("userEname"), "");
		String userId=StrUtil.doNull(params.get("userId"), "");
		ResultEntity entity = null;
		JSONObject json = null;
		if(StrUtil.isNull(userId)){
			entity = UctCoreClient.getUserByProperty("userEname", username);
		}else{
			entity = UctCoreClient.getUserByProperty("userId", userId);
		}
		
		if(null==entity.getEntity()){
			log.info("获取失败："+entity.getMessage());
		}else{
			// A JSON body is produced only for result "true" with a non-empty payload; every other
			// case returns a null body.
			if("true".equals(entity.getResult())){
				if(!ToolsUtil.isEmpty(entity.getEntity())){
					json= JSONObject.fromObject(entity.getEntity());
				}
			}
		}
		return json;
	}
	/***
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/info/orgInfo"}, method = {RequestMethod.GET})
	public @ResponseBody Object orgInfo(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Fetches one organisation by a single property for a logged-in user.
		Map<String,Object> data =new HashMap<String,Object>();
		Map<String,String> params = getParameterMap(request);
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		if(ToolsUtil.isEmpty(loginUser)){
			data.put("msg", "未登录！");
			return data;
		}
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		if(Validator.isNotNull(String.valueOf(params.get("orgId")))){
			paramsMap.put("propertyName", "orgId");
			paramsMap.put("propertyValue", String.valueOf(params.get("orgId")));
		}
		// When both orgId and orgEname are given, orgEname is checked second and overwrites the
		// property pair.
		if(Validator.isNotNull(String.valueOf(params.get("orgEname")))){
			paramsMap.put("propertyName", "orgEname");
			paramsMap.put("propertyValue", String.valueOf(params.get("orgEname")));
		}
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("uctService", "orgEntity",paramsMap,uctRegister);
		if(null==entity.getEntity()){ log.info("获取失败："+entity.getMessage());}
		JSONObject json = null;
		if(null==entity.getEntity()){
			log.info("获取失败："+entity.getMessage());
		}else{
			// A String payload is read as an error and turned into an "F" message built from the
			// entity's message; any other payload is serialized as the org.
			if(entity.getEntity() instanceof String){
				ResultMsg msg = new ResultMsg("F",entity.getMessage());
				json= JSONObject.fromObject(msg);
			}else{
				json= JSONObject.fromObject(entity.getEntity());
			}
		}
		return json;
	}
	/***
	 * 获取用户组机构和职务信息
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/list/orgActData"}, method = {RequestMethod.GET})
	public @ResponseBody Object orgActData(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Fetches the caller's org and job data through uctService "orgAction", selecting the
		// sub-method with "method"=orgActData.
		Map<String,Object> data =new HashMap<String,Object>();
		data.put("flag", "F");
		Map<String,String> params = getParameterMap(request);
		LoginUser loginUser =BeanFactory.getInstance().getLoginUser(request);
		if(ToolsUtil.isEmpty(loginUser)){
			data.put("msg", "未登录！");
			return data;
		}
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		// Put after putAll, so these fixed keys override same-named request parameters, and the
		// caller's org and sysFlag come from the session.
		paramsMap.put("method", "orgActData");
		paramsMap.put("nowOrgId", loginUser.getOrgId());
		paramsMap.put("nowSysUser", loginUser.getSysFlag());
		paramsMap.put("ParamType", "json");
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("uctService", "orgAction",paramsMap,uctRegister);
		if(null==entity.getEntity()){
			log.info("获取失败："+entity.getMessage());
		}else{
			getListData(entity,data);
		}
		return data;
	}
	/***
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/list/actUsers"}, method = {RequestMethod.GET})
	public @ResponseBody Object actUsersList(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Lists users by role or job within a department. The dept comes from the request or else
		// the SSO user's dept.
		Map<String,Object> data =new HashMap<String,Object>();
		data.put("flag", "F");
		LoginUser user=PBOSSOTools.getLoginUser(request);
		
		String  deptId=StrUtil.doNull(request.getParameter("deptId"), user.getDeptId());
		// Refused when neither roleId nor actId is given, or when no dept can be found.
		if((StrUtil.isNull(request.getParameter("roleId"))
				&& StrUtil.isNull(request.getParameter("actId"))
				)
			||StrUtil.isNull(deptId)
			){
			data.put("msg", "缺少必要的方法参数！");
			return data;
		}
		Map<String,Object> paramMap = new HashMap<String, Object>();
		if(StrUtil.isNotNull(request.getParameter("roleId"))){
			paramMap.put("roleId", request.getParameter("roleId"));
		}
		if(StrUtil.isNotNull(request.getParameter("actId"))){
			paramMap.put("actId", request.getParameter("actId"));
		}
		// deptcross defaults to "1". The call goes through UctProtoclClient.doService to
		// "flowCore" instead of LoadRpcService, with methodType "getUsersStr".
		paramMap.put("deptcross", StrUtil.doNull(request.getParameter("deptcross"), "1"));
		paramMap.put("deptId", deptId);
		paramMap.put("sysPass", ConfigUtil.getInstance().interfacePass());
		paramMap.put("methodType", "getUsersStr");
		ResultEntity entity=UctProtoclClient.getInstance().doService("uctService", "flowCore", paramMap);
		if(null==entity.getEntity()){
			log.info("获取失败："+entity.getMessage());
		}else{
			getListData(entity,data);
		}
		return data;
	}
	
	/***
	 * 执行日志处理
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/info/logExecute"}, method = {RequestMethod.GET,RequestMethod.POST})
	public @ResponseBody Object logExecute(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Single audit entry point: exeType picks the remote method and how the reply is shaped.
		Map<String,Object> data =new HashMap<String,Object>();
		data.put("flag", "F");
		Map<String,String> params = getParameterMap(request);
		ResultEntity entity=null;
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		String methodKey =null;
		String exeType=StrUtil.doNull(params.get("exeType"), "");
		// "modelDetailList" maps to "logModelDetailList", the other three names pass through
		// unchanged, and any other or empty exeType runs "logExecute".
		switch (exeType) {
			case "modelDetailList":{
				methodKey="logModelDetailList";
				break;
			}
			case "logOperationList":{
				methodKey="logOperationList";
				break;
			}
			case "viewLogDetail":{
				methodKey="viewLogDetail";
				break;
			}
			case "searchData":{
				methodKey="searchData";
				break;
			}
			default:{
				methodKey="logExecute";
				break;
			}
		}
		// Page and form parameters enable setReqParam; without both, the raw parameters are sent
		// as is.
		if(StrUtil.isNotNull(params.get("pageName"))&&StrUtil.isNotNull(params.get("formName"))){
			paramsMap = AdapterFactory.getInstance().getReqParamForBefor("setReqParam",params, request, response);
		}else{
			paramsMap.putAll(params);
		}
		InterfaceRegister interfaceRegister= UctProtoclClient.getInstance().getInterfaceRegister("audit","audit_server_url", "audit_server_port");
		entity = LoadRpcService.service().doServiceClient("auditService", methodKey,paramsMap,interfaceRegister);
		
		// An empty payload gives "F" with the service message, whatever the exeType.
		if(Validator.isEmpty(entity.getEntity())){
			data.put("flag", "F");
			data.put("msg", entity.getMessage());
		}else{
			switch (exeType) {
				//列表
				case "modelDetailList":
				case "logOperationList":
				case "searchData":{
					getListData(entity, data);
					break;
				}
				// The detail payload is expected to be a Map; its item, total and rows are copied,
				// and flag stays "F".
				case "viewLogDetail":{
					Map<String,Object> map =(Map)entity.getEntity();
					data.put("item", map.get("item"));
					data.put("total", map.get("total"));
					data.put("rows", map.get("rows"));
					break;
				}
				// logExecute and unknown types report "T" with the payload's text as msg.
				default:{
					data.put("flag", "T");
					data.put("msg", String.valueOf(entity.getEntity()));
					break;
				}
			}
		}
		return data;	
	}
	/**
	 * Direct audit list call with all request parameters; the body is empty when the payload is
	 * null.
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/list/logOperationList"}, method = {RequestMethod.GET})
	public @ResponseBody Object logOperationList(HttpServletRequest request,HttpServletResponse response)throws IOException{
		Map<String,String> params = getParameterMap(request);
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		InterfaceRegister interfaceRegister= UctProtoclClient.getInstance().getInterfaceRegister("audit","audit_server_url", "audit_server_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("auditService", "logOperationList",paramsMap,interfaceRegister);
		Map<String,Object> data =new HashMap<String,Object>();
		if(null==entity.getEntity()){
			log.info("获取失败："+entity.getMessage());
		}else{
			getListData(entity, data);
		}
		return data;	
	}
	/**
	 * Direct audit detail call. The payload is cast to a Map and its item, total and rows are
	 * copied.
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/info/viewLogDetail"}, method = {RequestMethod.GET})
	public @ResponseBody Object viewLogDetail(HttpServletRequest request,HttpServletResponse response)throws IOException{
		Map<String,String> params = getParameterMap(request);
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		InterfaceRegister interfaceRegister= UctProtoclClient.getInstance().getInterfaceRegister("audit","audit_server_url", "audit_server_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("auditService", "viewLogDetail",paramsMap,interfaceRegister);
		Map<String,Object> data =new HashMap<String,Object>();
		if(null==entity.getEntity()){
			log.info(entity.getMessage());
		}else{
			Map<String,Object> map =(Map)entity.getEntity();
			data.put("item", map.get("item"));
			data.put("total", map.get("total"));
			data.put("rows", map.get("rows"));
		}
		return data;	
	}
	/***
	 * 根据机构或部门全称查找用户
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@AouthSecurity
	@RequestMapping(value={"/trans/list/userList"}, method = {RequestMethod.GET})
	public @ResponseBody Object userList(HttpServletRequest request,HttpServletResponse response)throws IOException{
		// Forwards every request parameter to uctService "userList" to find users by org or dept
		// full name; the body is empty when the payload is null.
		Map<String,String> params = getParameterMap(request);
		log.info("userList",params);
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.putAll(params);
		InterfaceRegister uctRegister = UctProtoclClient.getInstance().getInterfaceRegister("uct", "uctServer_ip", "uctServer_port");
		ResultEntity entity = LoadRpcService.service().doServiceClient("uctService", "userList",paramsMap,uctRegister);
		Map<String,Object> data =new HashMap<String,Object>();
		if(null==entity.getEntity()){
			log.info(entity.getMessage());
		}else{
			getListData(entity, data);
		}
		return data;	
	}
}
