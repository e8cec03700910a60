/*
 * Spring MVC controller under /iusCache that lets an authorized caller read one cached value or
 * rebuild cached configuration from database rows. The read endpoint looks a key up in a named
 * cache space and returns it as text or JSON. The rebuild endpoint first reads a parameter
 * configuration keyed formName_pageName from the iusparamcache space and derives a table name from
 * its modelTypes. It then queries rows through IusPluginUtil and hands them to a per-table loader
 * that writes into cache managers from LoadCacheFactory. Both endpoints answer with a map whose
 * flag is T or F and whose msg carries the result or the error text.
 */
package com.norvevo.ius.controller;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.AouthSecurity;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.able.CacheHelper;
import com.norvevo.ius.common.CommonUtils;
import com.norvevo.ius.plugin.InitCacheDataUtil;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.rpc.entity.RpcDatasource;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.ToolsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import redis.clients.jedis.Jedis;

@Controller
@RequestMapping("/iusCache")
public class IusCacheAction extends BaseAction {

	
	/**
	 * Created from getClass(), so a subclass logs under its own class name.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Injection is optional, so the field may stay null; doInfoService handles that with a lazy
	 * bean lookup and then an RPC fallback.
	 */
	@Autowired(required = false)
	@Qualifier("infoService")
	private ApiService infoService;

	
	/**
	 * Returns flag F only when cachekey is missing. A key with no entry still yields flag T with
	 * the placeholder message. An absent cacheSpaceName becomes an empty string before it is used.
	 */
	@AouthSecurity
	@RequestMapping(value = "/view", method = RequestMethod.GET)
	@ResponseBody
	public Object view(HttpServletRequest request) throws IOException,
			ServletException {
		Map<String, String> paramMap = getParameterMap(request);
		//日志中不输出接口密码
		Map<String, String> logParams = new HashMap<String, String>(paramMap);
		logParams.remove("sysPass");
		log.info("view cache request paramMap->" + logParams);
		String cacheSpaceName = StrUtil.doNull(paramMap.get("cacheSpaceName"),
				"");
		String cachekey = paramMap.get("cachekey");
		Map<String, Object> returnData = new HashMap<String, Object>();
		if (Validator.isNull(cachekey)) {
			returnData.put("flag", "F");
			returnData.put("msg", "缺少缓存参数");
			return returnData;
		}
		Object obj = null;
		// The big-metadata space is read through CommonUtils with its own database argument
		// instead of the generic cache manager.
		if (CommonUtils.sysMetadataBig_cache_spaceName.equals(cacheSpaceName)) {
			obj = CommonUtils.viewForCache(cacheSpaceName, cachekey, CommonUtils.sysMetadataBig_cache_spaceName_db);
		} else {
			obj = LoadCacheFactory.getInstance().getCacheManager(cacheSpaceName)
					.getCacheObjectByKey(cachekey);
		}
		String resultStr = "暂无数据";
		// Strings are returned as they are, Lists become a JSON array, and any other object is
		// serialized as a JSON object, so msg always holds text.
		if (obj != null) {
			if (obj instanceof String) {
				resultStr = obj.toString();
			} else if (obj instanceof List) {
				resultStr = JSONArray.fromObject(obj).toString();
			} else {
				resultStr = JSONObject.fromObject(obj).toString();
			}

		}
		log.info("view cache->" + resultStr);
		returnData.put("flag", "T");
		returnData.put("msg", resultStr);
		return returnData;
	}

	
	/**
	 * Rebuilds one kind of cached data. Both formName and pageName must be present, otherwise the
	 * response is F with a missing-parameter message. Flag F is preset so every early return
	 * reports failure.
	 */
	@AouthSecurity
	@RequestMapping(value = "/init", method = RequestMethod.POST)
	@ResponseBody
	public Object init(HttpServletRequest request) throws IOException,
			ServletException {

		Map<String, Object> returnData = new HashMap<String, Object>();
		returnData.put("flag", "F");
		Map<String, String> paramMap = getParameterMap(request);
		//日志中不输出接口密码
		Map<String, String> logParams = new HashMap<String, String>(paramMap);
		logParams.remove("sysPass");
		log.info("init cache request paramMap->" + logParams);
		String formName = paramMap.get("formName");
		String pageName = paramMap.get("pageName");
		if (!Validator.isNull(formName) && !Validator.isNull(pageName)) {
			// Uses the same key format that initIusParams writes, e.g. formName 'user' and
			// pageName 'list' give 'user_list'.
			String cache_key = formName + "_" + pageName;

			Object cache_result = LoadCacheFactory.getInstance().getCacheManager("iusparamcache")
					.getCacheObjectByKey(cache_key);
			if (Validator.isEmpty(cache_result)) {
				returnData.put("msg", "未找到接口参数配置：" + cache_key);
				return returnData;
			}
			Map dMap = (Map) cache_result;
			String searchObjName = String.valueOf(dMap.get("modelTypes"));
			String datasource = String.valueOf(dMap.get("sysName"));
			// Defaults to the configured sysName when CommonUtils supplies none. Several branches
			// below overwrite it from request parameters.
			String sysEname = StrUtil.doNull(CommonUtils.getSysEname(),
					datasource);
			// Takes the first model type and the part after its first underscore:
			// 'ius_sysVersion,ius_other' gives 'sysVersion'. A first entry without an underscore
			// throws ArrayIndexOutOfBoundsException.
			String tableObjName = searchObjName.split(",")[0].split("_")[1];

			// Table metadata is not loaded here but delegated to the metadata service with method
			// initCache. Its result is not inspected, so this branch always reports success.
			if ("sortInfo".equals(tableObjName)) {// 数据表信息
				sysEname = paramMap.get("sortInfo.w_sysName");
				ParamsVo psvo = new ParamsVo();
				psvo.setMethodKey("metadataAction");
				psvo.setParams("method", "initCache");
				psvo.setParams("sysPass", paramMap.get("sysPass"));
				psvo.setParams("sysName", sysEname);
				log.info("系统[" + sysEname + "]下所有[数据表信息]到缓存中...start !");
				doInfoService(psvo);
			} else {
				// The query filter is every request parameter except the paging values, the form
				// identifiers, the password and the client address.
				Map<String, Object> whereMap = new HashMap<String, Object>();
				whereMap.putAll(paramMap);
				whereMap.remove("page");
				whereMap.remove("row");
				whereMap.remove("pageName");
				whereMap.remove("formName");
				whereMap.remove("sysPass");
				whereMap.remove("Client-IP");
				// whereMap already holds every parameter, so this loop only restores a removed key
				// whose name contains the table name.
				for (String attrKey : paramMap.keySet()) {
					if (attrKey.indexOf(tableObjName) > -1) {
						whereMap.put(attrKey, paramMap.get(attrKey));
					}
				}
				ResultEntity resultEntity = IusPluginUtil
						.getInstance()
						.select(datasource, "list", searchObjName, whereMap);
				// No matching rows ends the request with F and echoes the filter used.
				if (Validator.isEmpty(resultEntity.getEntity())) {
					returnData.put("msg", "未找到接口数据：" + whereMap);
					return returnData;
				}
				List<DataMap> dataList = (List<DataMap>) resultEntity
						.getEntity();
				if ("sysInterfaceRegister".equals(tableObjName)) {// RPC接口
					// Takes the w_beanId parameter and falls back to wi_beanId when it is null.
					String beanId = StrUtil.doNull(
							paramMap.get("sysInterfaceRegister.w_beanId"),
							paramMap.get("sysInterfaceRegister.wi_beanId"));
					String cache_spaceName = "apachecache";

					log.info("系统[" + beanId + "]下所有[RPC接口]缓存加载...start !");
					if (StrUtil.isNull(beanId)) {
						returnData.put("msg", "beanId不能为空！");
						return returnData;
					}
					String [] beanIdArray = {beanId };
					// A comma after the first character splits the value, e.g. 'a,b' loads a and b
					// separately. A value starting with a comma is kept whole.
					if(beanId.indexOf(",") > 0) {
						beanIdArray = beanId.split(",");
					} 
					for (String k : beanIdArray) {
						initInterface(k, dataList, cache_spaceName);
					}

				} else if ("sysRpcDatasource".equals(tableObjName)) {// 数据源
					String cache_spaceName = "apachecache";
					sysEname = paramMap.get("sysRpcDatasource.w_sysEname");
					log.info("系统[" + sysEname
							+ "]下所有[数据源接口]缓存加载...start !");

					// A missing system name is only logged; the response still reports success.
					if (StrUtil.isNull(sysEname)) {
						log.error("initDataSource.缺少参数：sysRpcDatasource.w_sysEname");
					} else {
						initDataSource(sysEname, dataList, cache_spaceName);
					}

				} else if ("sysParamManager".equals(tableObjName)) {// IUS接口参数
					log.info("系统[" + sysEname + "]下所有[IUS接口参数]缓存加载...start !");
					 initIusParams(dataList);
						
				} else if ("sysPluginGroup".equals(tableObjName)) {// 插件组合
					log.info("系统[" + sysEname + "]下所有[插件组合]缓存加载...start !");
					 initSysPluginGroup(dataList);
					
				}else if ("sysPluginManager".equals(tableObjName)) {// 插件定义
					log.info("系统[" + sysEname + "]下所有[插件定义]缓存加载...start !");
					 initSysPluginManager(dataList);
					
				}else if ("sysVersion".equals(tableObjName)) {// 接口版本
					log.info("系统[" + sysEname + "]下所有[接口版本]缓存加载...start !");
					 initVersion(dataList);
					
				}else { 

					// System name precedence: tableObjName.w_sysName always wins. Otherwise
					// tableObjName.sysName and then sysName fill it only while it is still null,
					// and a remaining null becomes an empty string.
					String sysNameParamName = tableObjName + ".w_sysName";
		        	if(paramMap.containsKey(sysNameParamName)) {
		        		sysEname = paramMap.get(sysNameParamName);
		        	}else {
			        	 if(StrUtil.isNull(sysEname) && paramMap.containsKey(tableObjName + ".sysName")) {
			        		 sysEname =  paramMap.get(tableObjName  + ".sysName");
			        	 }
			        	 if(StrUtil.isNull(sysEname) && paramMap.containsKey("sysName")) {
			        		 sysEname =  paramMap.get("sysName");
			        	 }
			        	 sysEname = StrUtil.doNull(sysEname, "");
	        	}
		        	// A BusinessException from the generic loader becomes an F response carrying
		        	// its message; other exceptions propagate.
		        	try {
						InitCacheDataUtil.getInstance().initDataToCacheOther(
								sysEname, tableObjName, dataList, paramMap);
					} catch (BusinessException be) {
						returnData.put("flag", "F");
						returnData.put("msg", be.getMessage());
						return returnData;
					}
				}
			}

			returnData.put("flag", "T");
			returnData.put("msg", "缓存更新成功");
			return returnData;
		}
		returnData.put("msg", "缺少缓存参数");
		return returnData;

	}

	/**
	 * Stores each row through CacheHelper under formName_pageName, the key format init reads, so
	 * reloading sysParamManager refreshes the configuration used by later init calls. Rows are
	 * added or overwritten; this method removes no keys for rows absent from the list.
	 */
	public void initIusParams(List dataList) {
		if (Validator.isEmpty(dataList)) {
			return;
		}
		if (!ToolsUtil.isEmpty(dataList)) {
			int count = dataList.size();
			for (int i = 0; i < dataList.size(); i++) {
				Map map = (Map) dataList.get(i);
				String key = map.get("formName") + "_" + map.get("pageName");
				CacheHelper.getInstance().setIusParamCache(key, map);
			}
			log.info("初始化[IUS接口参数][" + count + "]条数据到缓存完成！");
		}
	}
	
	
	

	/**
	 * Merges rows for one beanId into the list cached under interfaceRegister_<beanId>. Rows whose
	 * beanId differs are skipped, and a cached entry with the same registerId is replaced by the
	 * new one. Cached entries with other registerIds are kept. An empty row list instead removes
	 * the whole cache key.
	 */
	private void initInterface(String beanId,
			List<DataMap> dataList, String cache_spaceName) {
		String cache_key = "interfaceRegister_" + beanId;
		log.info("接口注册信息加载start->" + cache_key);
		if (dataList.size() > 0) {
			CacheManager cacheManager =LoadCacheFactory.getInstance()
					.getCacheManager(cache_spaceName);
			List<InterfaceRegister> vos = (List<InterfaceRegister>) cacheManager
					.getCacheObjectByKey(cache_key);
			if (Validator.isEmpty(vos)) {
				vos = new ArrayList<InterfaceRegister>();
			}
			for (int i = 0; i < dataList.size(); i++) {
				DataMap dmObj = dataList.get(i);
				InterfaceRegister register = new InterfaceRegister();
				register.setRegisterId(String.valueOf(dmObj.get("registerId")));

				String data_beanId = String.valueOf(dmObj.get("beanId"));
				if(data_beanId.equals(beanId)) {
					register.setBeanId(data_beanId);
					register.setBeanName(String.valueOf(dmObj.get("beanName")));
					register.setAddress(String.valueOf(dmObj.get("address")));
					register.setPort(String.valueOf(dmObj.get("port")));
					register.setMethodName(String.valueOf(dmObj.get("methodName")));
					register.setCallType(String.valueOf(dmObj.get("callType")));
					register.setFlag(String.valueOf(dmObj.get("flag")));
					register.setReserve1(String.valueOf(dmObj.get("reserve1")));
					register.setReserve2(String.valueOf(dmObj.get("reserve2")));
					// A missing timestampCreate becomes the text "null" through String.valueOf,
					// and Long.parseLong rejects it with NumberFormatException, as it does any
					// non-numeric value; this aborts the request.
					register.setTimestampCreate(Long.parseLong(String.valueOf(dmObj
							.get("timestampCreate"))));
					register.setUserIdCreate(String.valueOf(dmObj.get("userIdCreate")));
					Iterator<InterfaceRegister> iterator = vos.iterator();
					while(iterator.hasNext()) {
						InterfaceRegister ifr = iterator.next();
						if(ifr.getRegisterId().equals(register.getRegisterId())) {
							iterator.remove();
						}
					}
					vos.add(register);
					log.info((i + 1) + "）接口注册对象->"+ JSONObject.fromObject(register).toString());
				}

			}
			// The merged list is written back once, after all rows, even when no row matched the
			// beanId.
			cacheManager.createCacheObject(cache_key,vos);
			log.info("初始化[接口注册信息][" + cache_key + "][" + vos.size() + "]条数据到缓存完成！");
		} else {
			LoadCacheFactory.getInstance().getCacheManager(cache_spaceName)
					.removeCacheObject(cache_key);
			log.info("暂无【启用】状态的接口，故不加载缓存！");
		}
	}

	/**
	 * Caches a single RpcDatasource per system under rpc_datasource_<sysEname>, built from the
	 * first row only. It then records the system in the comma-separated rpc_datasource_keys list.
	 * An empty row list changes nothing.
	 */
	private void initDataSource(String sysEname, List<DataMap> dataList,
			String cache_spaceName) {

		if (dataList.size() > 0) {
			CacheManager cacheManager =LoadCacheFactory.getInstance()
					.getCacheManager(cache_spaceName);

			String cache_key = "rpc_datasource_" + sysEname;
			// 一个系统只存储一个数据源
			DataMap dmObj = dataList.get(0);
			RpcDatasource rds = new RpcDatasource();
			rds.setDataName(String.valueOf(dmObj.get("dataName")));
			rds.setDatabaseType(String.valueOf(dmObj.get("databaseType")));
			rds.setSysEname(String.valueOf(dmObj.get("sysEname")));
			rds.setDriverClassName(String.valueOf(dmObj
					.get("driverClassName")));
			rds.setJdbcPassword(String.valueOf(dmObj.get("jdbcPassword")));
			rds.setJdbcUrl(String.valueOf(dmObj.get("jdbcUrl")));
			rds.setJdbcUsername(String.valueOf(dmObj.get("jdbcUsername")));
			rds.setDatasource1(String.valueOf(dmObj.get("datasource1")));
			rds.setDatasource2(String.valueOf(dmObj.get("datasource2")));
			cacheManager.createCacheObject(cache_key,rds);
			String cacheKeys = "rpc_datasource_keys";
			String cacheKeys_values = String.valueOf(cacheManager
					.getCacheObjectByKey(cacheKeys));
			cacheKeys_values = Validator
					.getDefaultStr(cacheKeys_values, "");
			// Wrapping both sides in commas makes the test match whole names. With a stored list
			// 'a,b', sysEname 'b' is found, while 'c' is not and the list becomes 'a,b,c'.
			if (("," + cacheKeys_values + ",").indexOf("," + sysEname + ",") == -1) {
				//如果不存在，追加
				if(!cacheKeys_values.endsWith(",")) {
					cacheKeys_values += ",";
				}
				cacheKeys_values += sysEname;
				cacheManager.createCacheObject(cacheKeys,cacheKeys_values);
				log.info("更新[数据源信息][" + cacheKeys + "->"
						+ cacheKeys_values + "]到缓存");
			}
			log.info("更新[数据源信息][" + cache_key + "]到缓存完成！");

		}
	}

	/**
	 * Writes each plugin row to pluginsCache as group_<pluginShortName> mapped to pluginFullName.
	 * A later row with the same short name overwrites an earlier one.
	 */
	public void initSysPluginManager(List dataList) {
		String cache_spaceName = "pluginsCache";
		if (Validator.isEmpty(dataList)) {
			return;
		}
		if (!ToolsUtil.isEmpty(dataList)) {
			int count = dataList.size();
			CacheManager cacheManager = LoadCacheFactory.getInstance()
					.getCacheManager(cache_spaceName);
			for (int i = 0; i < dataList.size(); i++) {
				Map map = (Map) dataList.get(i);
				String key = "group_"
						+ String.valueOf(map.get("pluginShortName"));
				String value = String.valueOf(map.get("pluginFullName"));
				cacheManager.createCacheObject(key,value);
				log.info((i + 1) + ".[" + key + "][" + value + "] "
						+ String.valueOf(map.get("pluginRemark")));
			}
			log.info("更新[插件][" + count + "]条数据到缓存完成！");

		}
	}

	/**
	 * Writes each row to pluginsCache as plugin_<rulesCode> mapped to rulesName. It shares the
	 * space with initSysPluginManager but uses a different key prefix.
	 */
	public void initSysPluginGroup(List dataList) {
		String cache_spaceName = "pluginsCache";
		if (Validator.isEmpty(dataList)) {
			return;
		}
		if (!ToolsUtil.isEmpty(dataList)) {
			int count = dataList.size();
			CacheManager cacheManager = LoadCacheFactory.getInstance()
					.getCacheManager(cache_spaceName);
			for (int i = 0; i < dataList.size(); i++) {
				Map map = (Map) dataList.get(i);
				String key = "plugin_"
						+ String.valueOf(map.get("rulesCode"));
				String value = String.valueOf(map.get("rulesName"));
				cacheManager.createCacheObject(key,value);
				log.info((i + 1) + ".[" + key + "][" + value + "] "
						+ String.valueOf(map.get("rulesRemark")));
			}
			log.info("更新[插件组合][" + count + "]条数据到缓存完成！");

		}
	}

	/**
	 * Replaces version data: the Redis key named versionCache is deleted first. Each row is then
	 * stored as version_<versionNo> with the whole row map as value.
	 */
	public void initVersion(List dataList) {
		String cache_spaceName = "versionCache";
		if (Validator.isEmpty(dataList)) {
			return;
		}
		if (!ToolsUtil.isEmpty(dataList)) {
			// The Jedis connection is handed back in finally, so a failed delete does not keep it
			// checked out.
			Jedis jedis = RedisCoreFactory.getInstance().getJedis();
			try {
				jedis.del(cache_spaceName);
			} finally {
				RedisCoreFactory.getInstance().returnResource(jedis);
			}
			int count = dataList.size();
			CacheManager cacheManager = LoadCacheFactory.getInstance()
					.getCacheManager(cache_spaceName);
			for (int i = 0; i < dataList.size(); i++) {
				Map map = (Map) dataList.get(i);
				String status = String.valueOf(map.get("status"));
				// Rows with status '1' set current_version. If several do, the last one in list
				// order wins.
				if ("1".equals(status)) {
					cacheManager.createCacheObject("current_version", String.valueOf(map
							.get("versionNo")));
				}
				String key = "version_"
						+ String.valueOf(map.get("versionNo"));
				cacheManager.createCacheObject(key,map);
				log.info((i + 1) + ".[" + key + "][" + map + "] ");
			}
			log.info("更新[插件][" + count + "]条数据到缓存完成！");

		}
	}

	/**
	 * Describes three table types, each with the cache space it uses and an empty data object of
	 * the type stored there.
	 */
	private Map<String, Object> getCacheObjTypeMap() {
		Map<String, Object> cacheObjTypeMap = new HashMap<String, Object>();
		JSONObject jsonObject_interFace = new JSONObject();
		jsonObject_interFace.put("cacheSpaceName", "apachecache");
		jsonObject_interFace.put("dataObj", new InterfaceRegister());
		cacheObjTypeMap.put("sysInterfaceRegister", jsonObject_interFace);
		JSONObject jsonObject_rpcDatasource = new JSONObject();
		jsonObject_rpcDatasource.put("cacheSpaceName", "apachecache");
		jsonObject_rpcDatasource.put("dataObj", new RpcDatasource());
		cacheObjTypeMap.put("sysRpcDatasource", jsonObject_rpcDatasource);
		JSONObject jsonObject_iusParam = new JSONObject();
		jsonObject_iusParam.put("cacheSpaceName", "iusparamcache");
		jsonObject_iusParam.put("dataObj", new DataMap());
		cacheObjTypeMap.put("sysParamManager", jsonObject_iusParam);
		return cacheObjTypeMap;
	}

	public void setInfoService(ApiService infoService) {
		this.infoService = infoService;
	}

	/**
	 * Resolves the service lazily. A missing injected bean is looked up from the Spring context
	 * and kept in the field. If it is still absent, the call goes through the RPC layer by service
	 * name with the xml format.
	 */
	protected ResultEntity doInfoService(ParamsVo vo) {// 动态加载 这种方式
		if (null == infoService) { // 解决动态注入
			Object obj = SpringContextLoader.getBean("infoService");
			if (obj != null) {
				infoService = (ApiService) obj;
			}
		}
		if (null == infoService) {
			return LoadRpcService.service().doService("infoService",
					vo.getMethodKey(), "xml", vo.getParams(), null);
		} else {
			return infoService.doService(vo);
		}
	}
}
