/*
 * Runs before a request's main handling: it loads the form's parameter settings from the IUS
 * parameter cache and then acts on the request's modelTypes value. Depending on that value it
 * shows one cache entry, reloads a cache space from queried rows, changes user authorizations, or
 * forwards the parameters to a helper service. Every branch leaves its outcome in the request's
 * ParamsVo under "sys-cache-data". The caller reads that entry after beforPreHandle returns true.
 * initCache is the main path: it picks an object name, queries its rows through IusPluginUtil, and
 * passes the rows to an init method that writes the matching cache keys.
 */
package com.norvevo.ius.common.connectors.impl;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.JedisSsoUtil;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.UctProtoclClient;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.able.CacheHelper;
import com.norvevo.ius.common.CommonUtils;
import com.norvevo.ius.common.InterfaceCallUtils;
import com.norvevo.ius.common.annotion.AnntationBean;
import com.norvevo.ius.common.annotion.BeanFactory;
import com.norvevo.ius.common.connectors.BeforlerInterceptorAdapter;
import com.norvevo.ius.plugin.InitCacheDataUtil;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.oscache.BaseOsCache;
import com.norvevo.oscache.OsCacheOtherManager;
import com.norvevo.passport.common.PassportHelper;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.rpc.entity.RpcDatasource;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.LoginUser;
import com.norvevo.uct.common.ToolsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import redis.clients.jedis.Jedis;

/**
 * 缓存操作参数校验
 * @title: CacheReqParamAdapterImpl.java 
 */
@AnntationBean(name = "cacheReqParam")
public class CacheReqParamAdapterImpl extends BeforlerInterceptorAdapter {

	/**
	 * Looked up from the Spring context on the first doInfoService call and then reused; it stays
	 * null when no such bean exists, and each call then goes over RPC instead.
	 */
	private ApiService infoService;

	/**
	 * Throws BusinessException when no parameter settings are cached for the form and page;
	 * otherwise it returns true, including for unknown modelTypes values.
	 */
	@Override
	public boolean beforPreHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {
		/**
		 * modelTypes说明： iusUserAct 用户权限 iusSortInfo 参数页面
		 * ?modelTypes=s_iusUserAct
		 * ?modelTypes=s_iusSortInfo
		 * ?modelTypes=i_iusMetadata 
		 * ?modelTypes=i_cacheData&objName=sysInterfaceRegister
		 * ?modelTypes=i_cacheData&objName=sysSystemConfig
		 * ?modelTypes=i_cacheData&objName=sysRpcDatasource
		 * ?modelTypes=i_cacheData&objName=sysParamManager
		 * ?modelTypes=i_cacheData&objName=sysPluginGroup
		 * ?modelTypes=i_cacheData&objName=sysVersion
		 * ?modelTypes=s_cacheData&cacheSpaceName=缓存空间名称&cachekey=缓存key
		 * */
		Map<String, Object> resultMap = param.getParams();
		// Set on every request this adapter handles, whichever branch runs later.
		param.setParams("ParamType", "json");
		
		// String.valueOf turns an absent modelTypes into the text "null" rather than a null
		// reference.
		String modelTypes = String.valueOf(resultMap.get("modelTypes"));
		// The request parameter is used unless it is empty, in which case the value already held
		// in the params map is used; formName below is resolved the same way.
		String pageName = StrUtil.doNull(request.getParameter("pageName"), param.getParamsToStr("pageName"));
		String formName = StrUtil.doNull(request.getParameter("formName"), param.getParamsToStr("formName"));
		
		// The key is formName, an underscore, then pageName, e.g. formName "user" and pageName
		// "list" give "user_list"; initIusParams builds keys in the same order, so the two must
		// stay in step.
		String key =formName+"_"+pageName;
		Map iusMap = (Map)CacheHelper.getInstance().getIusParamCache(key);
		// Fails the whole request before any branch runs, so every branch can rely on iusMap being
		// present.
		if(ToolsUtil.isEmpty(iusMap)){
			throw new BusinessException("未检测到相应的参数设置，代码号：【"+pageName+":"+formName+"】");
		}
		// Stored so later handlers can reuse the loaded settings without another cache lookup.
		param.setParams("ius-db-params", iusMap);
		
		// The configured modelTypes is only a fallback for when the request carries none.
		modelTypes = StrUtil.doNull(modelTypes, String.valueOf(iusMap.get("modelTypes")));
		
		
		// Values with no matching case fall through to default and leave "sys-cache-data" unset.
		switch (modelTypes) {
			case ("s_cacheData"):
				//查看缓存
				viewCache(param);
				break;
			case ("i_cacheData"):
				//初始化缓存			
				initCache(param,iusMap);
				break;
			case ("i_iusUserAct"):
				authorizeAct(request,param);
				break;
			case ("s_iusUserAct"):
				// Passes the logged-in user of this request to the user-acts lookup along with all
				// current parameters.
				Object actObj = InterfaceCallUtils.getInstance().userActsAction(param.getParams(), BeanFactory.getInstance().getLoginUser(request));
				param.setParams("sys-cache-data", actObj);
				break;
			case ("s_iusSortInfo"):
			// The query and insert forms of sortInfo share one call, so sortInfoAction must tell
			// them apart from the parameters.
			case ("i_iusSortInfo"):
				param.setParams("sys-cache-data", 
					InterfaceCallUtils.getInstance().databaseInvoke(param.getParams(),
							"infoService", "sortInfoAction"));
				break;
			case ("i_iusMetadata"):
				param.setParams("sys-cache-data",
					InterfaceCallUtils.getInstance().databaseInvoke(
							param.getParams(), "infoService", "metadataAction"));
				break;
			case("s_iusSmsCode"):
				param.setParams("sys-cache-data",InterfaceCallUtils.getInstance().sendSmsCode(param.getParams()));
				break;
			case("s_iusSsoCache"):
				// The request's token is passed separately because sendSSOMsg receives it as its
				// own argument, not through the params map.
				String tokenId = PassportHelper.getInstance().getTokenId(request);
				param.setParams("sys-cache-data",InterfaceCallUtils.getInstance().sendSSOMsg(param.getParams(),tokenId));
				break;
			case("i_iusTaskTimer"):
			// The four task operations share one call, so modelTypes itself is passed to let
			// taskInvoke pick the operation.
			case("u_iusTaskTimer"):
			case("d_iusTaskTimer"):
			case("s_iusTaskTimer"):
				param.setParams("sys-cache-data",InterfaceCallUtils.getInstance().taskInvoke(param.getParams(),modelTypes));
				break;
			case("s_importData"):
				//工程模块数据导入
				selectMetadatas(resultMap,param);
				break;
			default:
				break;
		}
		return true;
	}
	
	
	/**
	 * Builds a reply map with flag "T" or "F" and a message, and stores it under "sys-cache-data"
	 * in both cases.
	 */
	private void viewCache(ParamsVo param) {
		String cacheSpaceName = StrUtil.doNull(param.getParamsToStr("cacheSpaceName"), "");
		String cachekey = param.getParamsToStr("cachekey");
		
		Map<String, Object> returnData = new HashMap<String, Object>();
		// A missing key is reported as flag "F" instead of being looked up.
		if(Validator.isNull(cachekey)){
			returnData.put("flag", "F");
			returnData.put("msg", "缺少缓存参数");
		}else{
			// The cache space name defaults to an empty string, so the lookup goes to whatever
			// manager the factory returns for "".
			Object obj = LoadCacheFactory.getInstance().getCacheManager(
					cacheSpaceName).getCacheObjectByKey(cachekey);
			
			String resultStr = "暂无数据";
			if(obj!=null){
				// Strings are shown as they are, lists as a JSON array and anything else as a JSON
				// object; a missing entry keeps the "暂无数据" text.
				if(obj instanceof String){
					resultStr = obj.toString();
				}else if(obj instanceof List){
					resultStr = JSONArray.fromObject(obj).toString();
				}else{
					resultStr = JSONObject.fromObject(obj).toString();
				}
			}
			log.info("view cache->"+resultStr);
			returnData.put("flag", "T");
			returnData.put("msg", resultStr);
		}
		param.setParams("sys-cache-data", returnData);
	}

	/**
	 * 初始化缓存
	 * @param param
	 */
	private void initCache(ParamsVo param,Map iusMap) {
		// Reloads the cache for one object type. The reply starts as flag "F" and becomes "T" only
		// at the end, which is reached unless an early return reports a failure.
		String objName = param.getParamsToStr("objName");
		Map<String, Object> returnData = new HashMap<String, Object>();
		returnData.put("flag", "F");
		// Without objName, the name comes from the settings of another form named by the
		// "relation" setting, e.g. "pageName=p1,formName=f1" reads the settings cached under
		// "f1_p1".
		if(StrUtil.isNull(objName)){
			//获取查询对象名称，获取方式从数据库配置表sys_paramManager的modelTypes中获取
			String relation = String.valueOf(iusMap.get("relation"));
			String dataPageName = "";
			String dataFormName = "";
			if(StrUtil.isNotNull(relation)){
				String[] pairs = relation.split(",");
				for(int i =0;i<pairs.length;i++){
					String[] keyValue = pairs[i].split("=");
					if("pageName".equalsIgnoreCase(keyValue[0])){
						dataPageName = keyValue[1];
					}else if("formName".equalsIgnoreCase(keyValue[0])){
						dataFormName = keyValue[1];
					}
				}
			}
			//根据relation获取objName,以进行选择。
			String cache_key = dataFormName+"_"+dataPageName;
			// Reads the "iusparamcache" space directly, using the same formName_pageName key
			// layout as the lookup in beforPreHandle.
			Object cache_result = LoadCacheFactory.getInstance().getCacheManager("iusparamcache").getCacheObjectByKey(cache_key);//缓存对象
			Map dMap= (Map) cache_result;
			if(ToolsUtil.isEmpty(dMap)){
				throw new BusinessException("未检测到相应的参数设置，代码号：【"+dataPageName+":"+dataFormName+"】");
			}
			String searchObjName = String.valueOf(dMap.get("modelTypes"));
			// Older t-prefixed names are mapped to their sys names. Only the first comma entry is
			// used, and from it the part after the first underscore, e.g. "s_tRpcDatasource,u_x"
			// gives "sysRpcDatasource".
			searchObjName =  searchObjName.replaceAll("tInterfaceRegister", "sysInterfaceRegister")
					.replaceAll("tRpcDatasource", "sysRpcDatasource")
					.replaceAll("tSystemConfig", "sysSystemConfig");
			objName = searchObjName.split(",")[0].split("_")[1];
		}
		
		
		// Names the data source that is queried later. String.valueOf makes an absent sysName the
		// text "null".
		String datasource = String.valueOf(iusMap.get("sysName"));
		
		// The system code set when this system was deployed takes precedence over the configured
		// one.
		String sysName = StrUtil.doNull(
				CommonUtils.getSysEname(), //当前系统部署时指定的系统代码[可支持单系统多项目部署模式]
				datasource );
		
		String tableObjName =objName;
		// The sortInfo object is not queried here; instead infoService rebuilds the metadata cache
		// for the system named in sortInfo.w_sysName, replacing the sysName chosen above.
		if(tableObjName.endsWith("sortInfo")){
			//查询所有信息，初始化本地参数缓存
			sysName = param.getParamsToStr("sortInfo.w_sysName");
			ParamsVo psvo = new ParamsVo();
			psvo.setMethodKey("metadataAction");
			psvo.setParams("method", "initCache");
			psvo.setParams("sysPass", param.getParamsToStr("sysPass"));
			psvo.setParams("sysName", sysName);
			log.info("系统["+sysName+"]下所有[数据表信息]到缓存中...start !");
			doInfoService(psvo);
			
		}else{
			
			//查询所有信息，初始化缓存
			Map<String, Object> whereMap = new HashMap<String, Object>();
			// Copies all parameters and then strips paging, routing and client keys, so only the
			// remaining entries act as query conditions.
			whereMap.putAll(param.getParams());
			whereMap.remove("page");
			whereMap.remove("row");
			whereMap.remove("pageName");
			whereMap.remove("formName");
			whereMap.remove("sysPass");
			whereMap.remove("Client-IP");
			whereMap.remove("objName");
			
			// The "s_" prefix selects the configured query for this object; "list" asks for all
			// matching rows.
			String searchObjName = "s_"+objName ;
			ResultEntity resultEntity = IusPluginUtil.getInstance().select(datasource,"list" ,searchObjName, whereMap);
			
			// No rows is a failure: the reply shows the conditions used and no cache is touched.
			if(Validator.isEmpty(resultEntity.getEntity())){
				returnData.put("msg", "未找到接口数据："+whereMap);
				param.setParams("sys-cache-data", returnData);
				return;
			}else{
				List<DataMap> dataList = (List<DataMap>) resultEntity.getEntity();
				if(tableObjName.endsWith("InterfaceRegister")){
					//接口注册信息
					String beanId = StrUtil.doNull(param.getParamsToStr(objName+".w_beanId"), param.getParamsToStr(objName+".wi_beanId"));
					String cache_spaceName = "apachecache";
					log.info("系统["+beanId+"]下所有[RPC接口]缓存加载...start !");

	        		// An empty beanId is reported before any cache write.
	        		if(StrUtil.isNull(beanId)){
	        			returnData.put("msg", "beanId不能为空！");
	        			param.setParams("sys-cache-data", returnData);
	        			return;
	        		}
	        		String[] beanIdArray = {beanId};
	        		// The test is index > 0, so a value that starts with a comma is not split.
	        		if(beanId.indexOf(",") > 0){
	        			//多个接口修改beanId
	        			beanIdArray = beanId.split(",");
	        		}
	        		for(String k : beanIdArray){
	        			initInterface(k,dataList,cache_spaceName);
	        		}
				}else if(tableObjName.endsWith("RpcDatasource")){
					//数据源
					String cache_spaceName = "apachecache";//缓存空间
					// The system name for data sources comes only from the objName.w_sysEname
					// parameter; when it is missing only an error is logged, and the reply still
					// reports success.
					sysName = param.getParamsToStr(objName+".w_sysEname");
	        		log.info("系统["+sysName+"]下所有[数据源接口]缓存加载...start !");
	        		if(StrUtil.isNull(sysName)){
	        			log.error("initDataSource.缺少参数：sysRpcDatasource.w_sysEname");
	        		}else{
	        			initDataSource(sysName,dataList,cache_spaceName);
	        		}
	        		
				}else if("sysParamManager".equals(tableObjName)){
					//参数管理器
					log.info("系统["+sysName+"]下所有[IUS接口参数]缓存加载...start !");
					// Writes through CacheHelper, so beforPreHandle sees the new settings on the
					// next request.
					initIusParams(dataList);
				}else if("sysPluginGroup".equals(tableObjName)){
					//插件组合
					log.info("系统["+sysName+"]下所有[插件组合]缓存加载...start !");
					initSysPluginGroup(dataList);
				}else if("sysPluginManager".equals(tableObjName)){
					//插件定义
					log.info("系统["+sysName+"]下所有[插件定义]缓存加载...start !");
					initSysPluginManager(dataList);
				}else if("sysVersion".equals(tableObjName)){
					//接口版本
					log.info("系统["+sysName+"]下所有[接口版本]缓存加载...start !");
					initVersion(dataList);
				}else{
					// Precedence for the system name: tableObjName.w_sysName if that key exists,
					// even if empty; else the one chosen above; else tableObjName.sysName; else
					// sysName; else an empty string.
					String sysNameParamName = tableObjName+".w_sysName";
					if(param.getParams().containsKey(sysNameParamName)){
						sysName = param.getParamsToStr(sysNameParamName);
					}else{
						if(StrUtil.isNull(sysName)){
							if(param.getParams().containsKey(tableObjName+".sysName")){
								sysName = param.getParamsToStr(tableObjName+".sysName");
							}
						} 
						if(StrUtil.isNull(sysName)){
							if(param.getParams().containsKey("sysName")){
								sysName = param.getParamsToStr("sysName");
							}
						}
						sysName = StrUtil.doNull(sysName, "");
					}
					// Only BusinessException is turned into a failure reply; any other exception
					// leaves this method.
					try {
						InitCacheDataUtil.getInstance().initDataToCacheOther(sysName, tableObjName,
								dataList, param.getParams());
					} catch (BusinessException be) {
						returnData.put("flag", "F");
						returnData.put("msg", be.getMessage());
						param.setParams("sys-cache-data", returnData);
						return;
					}
				}
				
			}
		}
		// Reached by every path that did not return early, including the sortInfo path and a data
		// source reload skipped for a missing system name.
		returnData.put("flag", "T");
		returnData.put("msg", "缓存更新成功");
		param.setParams("sys-cache-data", returnData);
	}

	
	/**
	 * Sends an authorization change to the uctService userActsAction. When it reports "true", the
	 * cached act entries for the IUS id are dropped so the next read loads fresh data.
	 */
	private void authorizeAct(HttpServletRequest request,ParamsVo param) {
		ResultMsg msg = new ResultMsg("F","操作失败");
		// methodCall chooses the remote operation and defaults to authorizeAct. It and the page
		// routing keys are removed so they are not sent as data.
		String method = StrUtil.doNull(param.getParamsToStr("methodCall"), "authorizeAct");
		param.setParams("method", method);
		param.delParamsByKey("methodCall");
		param.delParamsByKey("pageName");
		param.delParamsByKey("formName");
		
		LoginUser loginUser = BeanFactory.getInstance().getLoginUser(request);
		// Only roleToUser calls carry the caller's sysFlag; every call with a logged-in user
		// carries createUser.
		if("roleToUser".equalsIgnoreCase(method) && loginUser!=null){
			param.setParams("sysFlag", loginUser.getSysFlag());
		}
		if(loginUser!=null){
			param.setParams("createUser",loginUser.getUserEname());
		}
		ResultEntity entity = UctProtoclClient.getInstance().doService("uctService", "userActsAction", param.getParams());
		// Success is decided by the text of the returned entity, compared without regard to case;
		// otherwise the entity's message replaces the default failure text.
		if("true".equalsIgnoreCase(String.valueOf(entity.getEntity()))){
			//清除缓存
			msg = new ResultMsg("T","操作成功");		
			if("true".equalsIgnoreCase(String.valueOf(param.getParamsToStr("ifIus")))){
				msg = new ResultMsg("T","操作成功");
				String objType = param.getParamsToStr("objType");
				String iusId = StrUtil.doNull(param.getParamsToStr("uctActIus.iusId"), param.getParamsToStr("uctActIus.w_iusId"));
				// The key must be dropped from both the local OSCache space and the Redis copy, or
				// one of them would keep serving the old acts.
				if(StrUtil.isNotNull(objType) &&StrUtil.isNotNull(iusId)){
					String cacheKey = "act_ius_"+iusId;
					BaseOsCache oscache = OsCacheOtherManager.getInstance().getBaseOsCache("act_ius_ports",300);
					oscache.remove(cacheKey);
					JedisSsoUtil.getInstance().delCacheNameForValue("act_ius_ports", cacheKey);
				}				
			}
		}else{
			msg.setMsg(entity.getMessage());
		}
		param.setParams("sys-cache-data", msg);
		
	}

	/**
	 * Uses the Spring bean when one is present. Otherwise each call goes through LoadRpcService to
	 * infoService in "xml" format, with the method key from the ParamsVo.
	 */
	private ResultEntity doInfoService(ParamsVo vo){
		if(null == infoService ){
			Object obj = SpringContextLoader.getBean("infoService");
			if(obj!=null)infoService = (ApiService)obj;
		}
		if(null == infoService )return LoadRpcService.service().doService("infoService", vo.getMethodKey(), "xml", vo.getParams(), null);
		return infoService.doService(vo);
	}
	
	/**
	 * method : initIusParams.
	 * description : 初始化IUS接口参数.
	 * @param dataList:查询结果集
	 */
	private void initIusParams(List dataList){
		// Each row is stored under its formName_pageName key, so a later row with the same pair
		// replaces an earlier one.
		if(Validator.isEmpty(dataList))return;
		if(!ToolsUtil.isEmpty(dataList)){
			int count = dataList.size();	
			for(int i=0;i<dataList.size();i++){
				Map map = (Map) dataList.get(i);
				String key = map.get("formName")+"_"+map.get("pageName");//唯一key
				CacheHelper.getInstance().setIusParamCache(key, map);
			}
			log.info("初始化[IUS接口参数]["+count+"]条数据到缓存完成！");
		}
	}
	
	/**
	 * method : initInterface.
	 * description: 初始化接口注册信息，接口BeanId为KEY，值为接口注册的实体对象列表.
	 * @param beanId :接口注册BeanId
	 * @param cache_spaceName :缓存空间
	 */
	private void initInterface(String beanId,List<DataMap> dataList,String cache_spaceName){
		// The cached list for a bean is merged, not replaced. Rows for this beanId replace cached
		// entries with the same registerId and are appended; rows for other beans are skipped.
		String cache_key = "interfaceRegister_"+beanId;	
		log.info("接口注册信息加载start->"+cache_key);
		// An empty row list removes the bean's cache entry altogether instead of writing an empty
		// list.
		if(dataList.size()>0){
			List<InterfaceRegister> vos =  (List<InterfaceRegister>) LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).getCacheObjectByKey(cache_key);//缓存对象
			if(Validator.isEmpty(vos)){
				vos = new ArrayList<InterfaceRegister>();
			}
        	//创建注册接口对象
			for(int i=0;i<dataList.size();i++){
				Map dmObj = dataList.get(i);
        		
	        	InterfaceRegister register = new InterfaceRegister();
	        	register.setRegisterId(String.valueOf(dmObj.get("registerId")));
	        	String data_beanId = String.valueOf(dmObj.get("beanId"));
	        	if(data_beanId.equals(beanId)){
	        		register.setBeanId(data_beanId);
	        		register.setBeanName(String.valueOf(dmObj.get("beanName")));
	        		register.setAddress(String.valueOf(dmObj.get("address")));
	        		register.setPort(String.valueOf(dmObj.get("port")));
	        		register.setMethodName(String.valueOf(dmObj.get("methodName")));
	        		register.setCallType(String.valueOf(dmObj.get("callType")));
	        		register.setFlag(String.valueOf(dmObj.get("flag")));
	        		register.setReserve1(String.valueOf(dmObj.get("reserve1")));
	        		register.setReserve2(String.valueOf(dmObj.get("reserve2")));
	        		// A timestampCreate that is missing or not a number makes Long.parseLong throw
	        		// and ends the reload for this bean.
	        		register.setTimestampCreate(Long.parseLong(""+dmObj.get("timestampCreate")));
	        		register.setUserIdCreate(String.valueOf(dmObj.get("userIdCreate")));
	        		// Old entries with the same registerId are removed first, so reloading the
	        		// same row leaves one entry, not two.
	        		Iterator<InterfaceRegister> iterator = vos.iterator();//通过迭代器删除
	        		while (iterator.hasNext()) {
	        		    InterfaceRegister ifr = iterator.next();
	        		    if (ifr.getRegisterId().equals(register.getRegisterId())) {
	        		        iterator.remove();
	        		    }
	        		}
	        		vos.add(register);
	        		
	        		log.info((i+1)+"）接口注册对象->"+JSONObject.fromObject(register).toString());
	        	}
			
        	}
			
			// Written back even when no row matched the beanId, which rewrites the existing list
			// unchanged, or an empty one if nothing was cached.
			LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).createCacheObject(cache_key,vos);//添加至缓存
			log.info("初始化[接口注册信息]["+cache_key+"]["+vos.size()+"]条数据到缓存完成！");
			
		}else{
			LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).removeCacheObject(cache_key);//从缓存移除
			 log.info("暂无【启用】状态的接口，故不加载缓存！");
		}
        
	}
	
	/**
	 * method: initDataSource.
	 * description: 初始化数据源.
	 * @param sysName	系统名称
	 * @param dataList	数据集
	 * @param cache_spaceName	缓存空间
	 */
	private void initDataSource(String sysName,List<DataMap> dataList,String cache_spaceName){
		
		// Only the first row is used, so one data source is cached for each system name.
		if(dataList.size()>0){
			String cache_key = "rpc_datasource_"+sysName;
			
			Map dmObj = dataList.get(0);
			
        	RpcDatasource rds = new RpcDatasource();
        	rds.setDataName(String.valueOf(dmObj.get("dataName")));
        	rds.setDatabaseType(String.valueOf(dmObj.get("databaseType")));
        	rds.setSysEname(String.valueOf(dmObj.get("sysEname")));
        	rds.setDriverClassName(String.valueOf(dmObj.get("driverClassName")));
        	rds.setJdbcPassword(String.valueOf(dmObj.get("jdbcPassword")));
        	rds.setJdbcUrl(String.valueOf(dmObj.get("jdbcUrl")));
        	rds.setJdbcUsername(String.valueOf(dmObj.get("jdbcUsername")));
        	rds.setDatasource1(String.valueOf(dmObj.get("datasource1")));
        	rds.setDatasource2(String.valueOf(dmObj.get("datasource2")));
			
			LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).createCacheObject(cache_key, rds);
			
			// rpc_datasource_keys holds a comma-separated list of every system whose data source
			// is cached, so readers can find all rpc_datasource_ keys.
			String cacheKeys = "rpc_datasource_keys";
			String cacheKeys_values = String.valueOf(LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).getCacheObjectByKey(cacheKeys));
			cacheKeys_values = Validator.getDefaultStr(cacheKeys_values, "");
			// Commas are added on both sides so only whole names match. For existing "ab,cd" and
			// sysName "b", ",ab,cd," has no ",b,", so the list becomes "ab,cd,b".
			if((","+cacheKeys_values+",").indexOf(","+sysName+",")==-1){
				if(!cacheKeys_values.endsWith(",")) cacheKeys_values+=",";
				cacheKeys_values+=sysName;
        
				LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).createCacheObject(cacheKeys, cacheKeys_values);//添加至缓存
				log.info("更新[数据源信息]["+cacheKeys+"->"+cacheKeys_values+"]到缓存");
			}
			
			log.info("更新[数据源信息]["+cache_key+"]到缓存完成！");
		}
	}
	
	/**
	 * 
	 * @param dataList
	 * @Description :插件定义初始化
	 */
	private void initSysPluginManager(List dataList){
		// Plugin definitions map group_ plus the short name to the full name; plugin groups in
		// initSysPluginGroup share this space under plugin_ keys.
		String cache_spaceName = "pluginsCache";
		if(Validator.isEmpty(dataList))return;
		if(!ToolsUtil.isEmpty(dataList)){
			int count = dataList.size();	
			for(int i=0;i<dataList.size();i++){
				Map map = (Map) dataList.get(i);
				String key = "group_"+String.valueOf(map.get("pluginShortName"));
				String value = String.valueOf(map.get("pluginFullName"));
				LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).createCacheObject(key,value);
				
				log.info((i+1)+".["+key+"]["+value+"] "+String.valueOf(map.get("pluginRemark")));
			}
			log.info("更新[插件]["+count+"]条数据到缓存完成！");
		}
	}
	
	/**
	 * 
	 * @param dataList
	 * @Description :初始化插件组合
	 */
	private void initSysPluginGroup(List dataList){
		// Each group is stored as plugin_ plus its rulesCode, mapped to its rulesName, in the
		// space shared with plugin definitions.
		String cache_spaceName = "pluginsCache";
		if(Validator.isEmpty(dataList))return;
		if(!ToolsUtil.isEmpty(dataList)){
			int count = dataList.size();	
			for(int i=0;i<dataList.size();i++){
				Map map = (Map) dataList.get(i);
				String key = "plugin_"+String.valueOf(map.get("rulesCode"));
				String value = String.valueOf(map.get("rulesName"));
				LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).createCacheObject(key,value);
				
				log.info((i+1)+".["+key+"]["+value+"] "+String.valueOf(map.get("rulesRemark")));
			}
			log.info("更新[插件组合]["+count+"]条数据到缓存完成！");
		}
	}
	
	/**
	 * Clears the Redis key that has the cache space's name, then writes every version under
	 * version_ plus its versionNo and marks status "1" as current_version.
	 */
	private void initVersion(List dataList){
		String cache_spaceName = "versionCache";
		if(Validator.isEmpty(dataList))return;
		if(!ToolsUtil.isEmpty(dataList)){
			
			//清空
			Jedis jedis = RedisCoreFactory.getInstance().getJedis();
			// The finally block hands the connection back to the factory even if the delete
			// throws.
			try{
				jedis.del(cache_spaceName);
			}finally{
				RedisCoreFactory.getInstance().returnResource(jedis);
			}
			int count = dataList.size();
			CacheManager cacheManager = LoadCacheFactory.getInstance().getCacheManager(cache_spaceName);
			for(int i=0;i<dataList.size();i++){
				Map map = (Map) dataList.get(i);
				String status = String.valueOf(map.get("status"));
				// With several status "1" rows, the last one in list order becomes
				// current_version.
				if("1".equals(status)){//当前版本
					cacheManager.createCacheObject("current_version", String.valueOf(map.get("versionNo")));
				}
				String key = "version_"+String.valueOf(map.get("versionNo"));
				cacheManager.createCacheObject(key,map);
				
				log.info((i+1)+".["+key+"]["+map+"] ");
			}
			log.info("更新[插件]["+count+"]条数据到缓存完成！");
		}
	}
	
	
	/**
	 * name : selectMetadatas<br/>
	 * description : 工程模块数据导入-元数据选择 <br/>
	 * @param resultMap
	 * @param param
	 */
	private void selectMetadatas(Map<String, Object> resultMap, ParamsVo param) {
		// Looks up the target form's settings, using the same formName_pageName key layout but
		// from the targetFormName and targetPageName parameters.
		String key = resultMap.get("targetFormName")+"_"+resultMap.get("targetPageName");//唯一key
		Map<String,String> map = (Map<String, String>) CacheHelper.getInstance().getIusParamCache(key);
		if(ToolsUtil.isEmpty(map)){
			ResultMsg msg = new ResultMsg("F", "未检测到相应的参数设置，代码号：【"+resultMap.get("targetPageName")+":"+resultMap.get("targetFormName")+"】");
			param.setParams("sys-cache-data", msg);
		}else{
			//获取objName
			String modelTypes = map.get("modelTypes");
			// The object name is the part after the first underscore of the configured modelTypes,
			// e.g. "s_sysVersion" gives "sysVersion".
			String[] model = modelTypes.split("_");
			
			StringBuilder sql = new StringBuilder();
			// Each attribute is returned prefixed with the object name, e.g.
			// "sysVersion.versionNo", so it reads like a request parameter name.
			sql.append("select Concat('"+model[1]+".',data_attr) data_attr,data_full_name from sys_metadata m ");
			sql.append(" where m.sort_id in(select sort_id from sys_sort_info where obj_name='"+model[1]+"' and sys_name='"+map.get("sysName")+"')");
			List list = (List) IusPluginUtil.getInstance().select("plateform", sql.toString(), 0, 0);
			
			// The reply carries the rows with their count in "total" and always has flag "T" once
			// settings were found.
			Map data = new HashMap<>();
			data.put("flag", "T");
			data.put("msg", "查询成功");
			data.put("total", list.size());
			data.put("rows", list);
			param.setParams("sys-cache-data", data);
		}
	}
	
}
