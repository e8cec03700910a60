/*
 * Turns raw page parameters into the query map for a configured form and enforces access on the
 * way. beforPreHandle finds the form's stored settings by formName and pageName, checks operation
 * rights through checkAct, and rewrites the params with IUSRequestParams. When data ownership
 * applies, it restricts s_ model queries to the user's organisations and departments. checkAct
 * caches the list of acts bound to a form, fetched over RPC, and grants access when that list is
 * empty or the user holds one of them.
 */
package com.norvevo.ius.common.connectors.impl;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.IUSRequestParams;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.able.CacheHelper;
import com.norvevo.ius.common.annotion.AnntationBean;
import com.norvevo.ius.common.annotion.BeanFactory;
import com.norvevo.ius.common.connectors.BeforlerInterceptorAdapter;
import com.norvevo.oscache.BaseOsCache;
import com.norvevo.oscache.OsCacheOtherManager;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.LoginUser;
import com.norvevo.uct.common.ToolsUtil;
import com.norvevo.uct.common.entity.Act;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

@AnntationBean(name="setReqParam")
public class SetReqParamAdapterImpl extends BeforlerInterceptorAdapter {

	private ApiService iusService;
	
	/**
	 * Shared cache manager; checkAct takes its act_ius_ports region from it.
	 */
	private OsCacheOtherManager osCacheOtherManager = OsCacheOtherManager.getInstance();
	

	@Override
	public boolean beforPreHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {

		param.setParams("ParamType", "json");

	    String ifDataAct = param.getParamsToStr("ifDataAct");

		
		String userOwner = null;
		String path = request.getRequestURI();
		// Paths containing /api/ run with no login user, so the operator field and data-scope
		// filters below are skipped for them.
		LoginUser loginUser = (path.indexOf("/api/") > -1 ? null : BeanFactory
		.getInstance().getLoginUser(request));
		
		
		// Request parameters win over values already in the params map.
		String pageName    = StrUtil.doNull(request.getParameter("pageName"), param.getParamsToStr("pageName"));
		String formName    = StrUtil.doNull(request.getParameter("formName"), param.getParamsToStr("formName"));

		String key =formName+"_"+pageName;
		// Settings passed in under ius-db-params take precedence over the cache lookup by
		// "formName_pageName". Missing names or empty settings abort with a BusinessException.
		Map map =  param.getParams().containsKey("ius-db-params") ? (Map)param.getParams("ius-db-params") : (Map)CacheHelper.getInstance().getIusParamCache(key);
        if (StrUtil.isNull(formName) || StrUtil.isNull(pageName) || ToolsUtil.isEmpty(map)) {
			throw new BusinessException("未检测到相应的参数设置，代码号：【"+pageName+":"+formName+"】");
		}
        String iusId = String.valueOf(map.get("infoId"));
        // A form with an infoId must pass checkAct, or the request fails with a permission
        // BusinessException.
        if(Validator.isNotNull(iusId)){
        	boolean flag = checkAct(loginUser,iusId);
            if(!flag){
              throw new BusinessException("您暂时还没有被授予此项操作权限");
            }
        }
		 
		String modelTypes = String.valueOf(map.get("modelTypes"));
	    userOwner = String.valueOf(map.get("userOwner"));
	    // rows is captured before analyzeParams and put back afterwards, so a non-empty value
	    // survives the rewrite.
	    String rows = StrUtil.doNull(param.getParamsToStr("rows"), "");

		Map<String, Object> resultMap = IUSRequestParams.analyzeParams(map, param.getParams());
        if(StrUtil.isNotNull(rows)){
        	resultMap.put("rows", rows);
        }
       	// Routing keys are dropped and replaced by reqPageName and reqFormName, and the settings'
       	// title becomes exportFileName.
       	resultMap.remove("ius-db-params");
		resultMap.put("exportFileName", String.valueOf(map.get("title")));
		resultMap.remove("pageName");
        resultMap.remove("formName");
		
		resultMap.put("reqPageName", pageName);
		resultMap.put("reqFormName", formName);

		param.setParams(resultMap);
		
		// For sysParamManager models, the relation filter and result columns are trimmed;
		// s_relation is trimmed when present, otherwise relation is.
		if(modelTypes.contains("sysParamManager")){
          String relation  = String.valueOf(param.getParams("sysParamManager.s_relation")) ;
      	  if(StrUtil.isNull(relation)){
      	    param.setParams("sysParamManager.relation",StrUtil.doNull(String.valueOf(param.getParams("sysParamManager.relation")).trim(), "")   );
      	  }else{
      	  	param.setParams("sysParamManager.s_relation",StrUtil.doNull(relation.trim(), ""));
      	  }
          
          String cloums = String.valueOf(param.getParams("sysParamManager.resultColumn")) ;
          if(StrUtil.isNotNull(cloums)){
            param.setParams("sysParamManager.resultColumn", StrUtil.doNull(cloums.trim(), ""));
          }
       }
		// Data ownership applies when ifDataAct is "T", or when ifDataAct is empty and the form's
		// userOwner is "T"; ifDataAct "F" turns it off even for owner forms.
		boolean actMark = false;
		if (((StrUtil.isNull(ifDataAct)) && ("T".equals(userOwner))) ||("T".equals(ifDataAct))) {
			actMark = true;
		}

        if (null != loginUser) {
			resultMap.put("logOperatorUser", loginUser.getUserEname());
		}
		
		// The scope filter runs only for a present login user whose delStatus is not "1".
		if ((actMark) && (null != loginUser) && (!Validator.isEmpty(loginUser)) && (!"1".equals(loginUser.getDelStatus()))) {
			
			String[] str = modelTypes.split(",");
			for (int i = 0; i < str.length; ++i)
				if (str[i].startsWith("s_")) {
					String prefix = str[i].substring(2);

					// The allowed list is the plain concatenation of getDataOrgIds() and the
					// user's own orgId, split on commas. For example, if getDataOrgIds() gives
					// "1,2," and orgId is "3", the allowed set is 1, 2, 3, so a request of "2,3"
					// passes and "4" throws.
					String orgIds = loginUser.getDataOrgIds() + loginUser.getUser().getOrgId();
					String reqOrgIds = String.valueOf(resultMap.get(prefix + ".wi_orgId"));
					// An empty wi_orgId is filled with the allowed list; a supplied one must be a
					// subset of it.
					if (ToolsUtil.isNull(reqOrgIds)) {
						param.setParams(prefix + ".wi_orgId", orgIds);
					} else if (!Arrays.asList(orgIds.split(",")).containsAll(Arrays.asList(reqOrgIds.split(",")))) {
						throw new BusinessException("您暂时还没有被授予此项操作权限");
					}

					// The dept scope is added only when the user has data departments, appending
					// the user's own dept id the same way as orgIds.
					if (StrUtil.isNotNull(loginUser.getDataDeptIds())) {
						param.setParams(prefix + ".wi_deptId", loginUser.getDataDeptIds() + loginUser.getUser().getDeptId());
					}
				}
		}
		return true;
	}



    /**
     * Decides whether the login user may operate on form iusId, using the acts bound to that form.
     */
    private boolean checkAct(LoginUser loginUser,String iusId){
           	String cacheKey = "act_ius_"+ iusId ;
          	BaseOsCache oscache = osCacheOtherManager.getBaseOsCache("act_ius_ports",300);
          	Object obj = oscache.get(cacheKey);
	  		ResultEntity entity = null;
	  		// On a cache miss, the acts bound to iusId are queried through the dymicSql RPC, and
	  		// the whole ResultEntity is cached under act_ius_<iusId>.
	  		if(Validator.isEmpty(obj)){
            ParamsVo  vo = new ParamsVo();
            vo.setMethodKey("dymicSql");
    	    vo.setParams("modelTypes" 			, "s_uctActIus");
    	    vo.setParams("resultType"			    , "objInfo");
    	    vo.setParams("sqlKeyId"				, "objInfo");
    	    vo.setParams("resultObjType"		, "list");
    	    vo.setParams("result_column"		, "uctActIus.infoId,uctActIus.actEname");
    	    vo.setParams("uctActIus.w_iusId"	, iusId);
    	    vo.setParams("sysPass"				    , ConfigUtil.getInstance().interfacePass());
    	    vo.setParams("datasource"			, "plateform");

   			entity = this.getIusService(vo);
   			oscache.put(cacheKey, entity);
	  		}else{
	  			  entity = ((ResultEntity)obj);
	  		}
  		

  		 // A list result grants access when it is empty, or when the user's act map holds any
  		 // returned actEname.
  		 if(null != entity.getEntity() && !(entity.getEntity() instanceof String)){
	   		   log.info("auth [act_ius] query result->"+JSONObject.fromObject(entity));
	   		   List list = (List)entity.getEntity() ;
	   		   if(list.isEmpty()){
	   			   return true;
	   		   }else if(!Validator.isEmpty(loginUser)){
	   		   	 Map<String, Act> acts = loginUser.getActMap();
	   		     int count =list.size();
	   		     Map data ;
	   		     String actEname;
	   		     for(int i=0;i<count;i++){
	   		      	 data=(Map)list.get(i);
	   		      	 actEname= String.valueOf(data.get("actEname"));
	   		      	if(null!=acts.get(actEname)){
	       		       return true;
	   		        }
	   		     }
	   		   }
	   		  return false;
	   	   }else{
  		  // Without a list, a null entity grants access and a String entity denies it.
  		  return !(entity.getEntity() instanceof String);
  	   }
    }

    /**
     * Calls the iusService RPC with the vo's method key and params, requesting xml.
     */
    private ResultEntity getIusService(ParamsVo vo){
  	  return LoadRpcService.service().doService("iusService", vo.getMethodKey(),  "xml", vo.getParams(), null);
    }
}
