/*
 * Turns request parameters held in a ParamsVo into native SQL text. The comma-separated
 * "modelTypes" parameter names the models. Each model gets a table description from the
 * "obj_"+name key in custom-method.properties or, failing that, from the superclass lookup, and
 * the superclass builders turn it into SQL; with no description, a same-named "...Sql" method
 * found by reflection builds the SQL instead. Statements are joined with ";", and an empty
 * modelTypes returns the caller's "execSql" parameter unchanged. Plugins may rewrite column values
 * first, and writes to the plugin, plugin-group and parameter tables update plugin registrations
 * or evict cached entries.
 */
package com.norvevo.ius;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.JedisSsoUtil;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.InfoReleaseCoreCleint;
import com.norvevo.exception.BusinessException;
import com.norvevo.info.entity.PubMetadata;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.uct.common.entity.Org;
import com.norvevo.uct.common.entity.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds dynamic SQL statements from request parameters.
 */
public class IusSqlTools extends DymicSqlSuper {
	
	private Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Also used as the lock object in getInstance.
	 */
	public static final String SPANCENAME = "com.norvevo.ius.sql.DymicMapper";
	/**
	 * Shared instance, set either lazily by getInstance or explicitly by init.
	 */
	private static IusSqlTools instance;
	
	private IusSqlTools(){
		
	}
	
	/**
	 * Makes this object the shared instance, replacing any one that getInstance created lazily.
	 */
	public void init() {
		instance = this;
	}

	/**
	 * Checks the field again inside the lock so two threads racing past the first check create
	 * only one instance.
	 */
	public static IusSqlTools getInstance() {
		if (null == instance) {
			synchronized (SPANCENAME) {
				if (null == instance) {
					instance = new IusSqlTools();
				}
			}
		}
		return instance;
	}
	/**
	 * Generate SQL 
	 * @param vo ParamsVo is Parameter
	 * @param exeType Command type (insert、update)
	 */
	public String createNativeSql(ParamsVo vo,String exeType) {
		String modelTypes = String.valueOf(vo.getParams("modelTypes"));
		String execSql = "";
		if (Validator.isNotNull(modelTypes)) {
			String[] str = modelTypes.split(",");
			for (int i = 0; i < str.length; i++) {
				// Keeps only the request parameters that belong to this model code, keyed for the
				// insert or update builder.
				Map<String,String> res = IusClassUtil.getInstance().convert2Map(vo.getParams(), str[i]);
				String sql = "";
				// The insert check ignores case, but "update" must match exactly; any other
				// exeType yields an empty string and adds nothing.
				if ("insert".equalsIgnoreCase(exeType)) {
					sql = createInsertSqlStr(res,str[i],vo);
				}else if("update".equals(exeType)){
					sql = createUpdateSqlStr(res,str[i],vo);
				} 
				// Empty results are skipped; for modelTypes "a,b" the result is "sqlA;sqlB;".
				if(Validator.isNotNull(sql)) execSql = execSql + sql + ";";
			}
		} else {
			execSql = String.valueOf(vo.getParams("execSql"));
		}
		log.info(execSql);
		return execSql;
	}
	
	public String createNativeSql(ParamsVo vo) {
			String execSql = "";
			String modelTypes = String.valueOf(vo.getParams("modelTypes"));
			if (Validator.isNotNull(modelTypes)) {
				String[] str = modelTypes.split(",");
				try{
					for (int i = 0; i < str.length; i++) {
						// dymicInsertSql already ends each non-empty statement with ";" and logs
						// it, so statements are simply concatenated here.
						execSql = execSql + dymicInsertSql(vo, str,i);
					}	
				}catch(Exception e){
					e.printStackTrace();
					// Any reflection or builder failure is printed and rethrown as a
					// BusinessException carrying only the message.
					throw new BusinessException(e.getMessage());
				}
			} else {
				execSql = String.valueOf(vo.getParams("execSql"));
				log.info(execSql);
			}
			return execSql;
	}

	public String selectNativeSql(ParamsVo vo) {
			String modelTypes = String.valueOf(vo.getParams("modelTypes"));
			String sortCode = String.valueOf(vo.getParams("sortCode"));
			try {
				String sql = "";
				if(Validator.isNotNull(sortCode)){
					//special query mode
					Method method = IusSqlTools.class.getDeclaredMethod(modelTypes.substring(2) + "Sql",new Class[]{String.class, ParamsVo.class});
					sql = String.valueOf(method.invoke(this, modelTypes,vo));
				}else{
					//Common query mode
					String sign = "";
					// A "_resultType" of "T" in any case passes "@" as the sign to the multi-table
					// select builder.
					if("T".equalsIgnoreCase(String.valueOf(vo.getParams("_resultType")))) sign = "@";
					sql = getSelectMoreSqlStr(vo, modelTypes.split(","), sign);
				}
				log.info(sql);
				return sql;
			}catch(Exception e){
				throw new BusinessException(e.getMessage());
			}
	}

	public String dymicNativeSql(ParamsVo vo) {
		String execSql = "";
		String modelTypes = String.valueOf(vo.getParams("modelTypes"));
		if (Validator.isNotNull(modelTypes)) {
			exeCustomPlugin(vo, "befor");
			// A plugin run by exeCustomPlugin may supply the finished statement in
			// "plugin_execSql", which then bypasses all building.
			if(Validator.isNotNull(String.valueOf(vo.getParams("plugin_execSql")))) return String.valueOf(vo.getParams("plugin_execSql"));
			String[] str = modelTypes.split(",");
			
			try {
				int count = str.length;
				// Only the prefix of the whole modelTypes string, that is of the first code,
				// chooses the branch.
				if(modelTypes.startsWith("s_") && count>1){ 
					//多表联合查询同一个数据源
					execSql = getSelectMoreSqlStr(vo, str,"@");
				}else if(modelTypes.startsWith("sl_") || modelTypes.startsWith("sr_") || modelTypes.startsWith("si_")){
					//多表联合查询但数据源在不同的数据中
					execSql = getSelectJoinSqlStr(vo, str,"@");
				}else if(modelTypes.startsWith("s_") && count==1){
					// Returns directly because selectNativeSql logs its own result.
					return selectNativeSql(vo);
				}else {
					//单表操作
					for (int i = 0; i < str.length; i++) {
						// Any code not caught above, such as insert, update or delete, is built
						// one model at a time.
						execSql = execSql + dymicInsertSql(vo, str, i);  
					}	
				}
			}catch(Exception e){
				throw new BusinessException(e.getMessage());
			}
		} else {
			execSql = String.valueOf(vo.getParams("execSql"));
		}
		log.info(execSql);
		return execSql;
	}
	
	public String getTableAttr(String datasouce,String objName){
		// A properties entry overrides the description looked up by getTableAttrStr.
		String attr = ConfigUtil.getInstance().getValueByKey("custom-method.properties", "obj_"+objName);
		if(Validator.isNull(attr)){
			attr = getTableAttrStr("", datasouce,objName);
		}
		return attr;
	}
	
	private String dymicInsertSql(ParamsVo vo, String[] str, int i) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Strips the operation prefix: "i_user" gives "user", while "ib_user" and "ub_user" drop
		// three characters.
		String prefix = str[i].substring(2);
		if(str[i].startsWith("ib_") || str[i].startsWith("ub_")) prefix = str[i].substring(3);
		String attr = ConfigUtil.getInstance().getValueByKey("custom-method.properties", "obj_"+prefix);
		String sql = "";
		if(Validator.isNull(attr)){
			attr = getTableAttrStr(vo,prefix);
		}
		Map<String, String> params = IusClassUtil.getInstance().convert2Map(vo.getParams(), prefix);
		if(Validator.isNull(attr)){
			// With no table description, a method named prefix + "Sql" builds the SQL, e.g.
			// "i_uctUser" calls uctUserSql("i_uctUser", vo).
			Method method = IusSqlTools.class.getDeclaredMethod(prefix + "Sql",new Class[]{String.class, ParamsVo.class});
			sql = String.valueOf(method.invoke(this, str[i],vo));
		}else{
			// The description holds at least four ";"-separated fields: index 1 is the column
			// list, 2 the primary key and 3 the table name, matching dymicSql's argument order as
			// used in infoSql.
			String[] attrStr = attr.split(";");
			sql = dymicSql(str[i], vo, attrStr[2], attrStr[1], prefix, params,attrStr[3]);
			if(prefix.equalsIgnoreCase("sysPluginGroup")){
				String rulesCode = String.valueOf(vo.getParams(prefix+".rulesCode"));
				// Codes starting with "d" are deletes; the row is looked up and its cache entry
				// cleared while the statement is only being built, before any returned delete is
				// run.
				if(str[i].startsWith("d")){
					delCacheInfo("sysPluginGroup.w_rulesId",String.valueOf(vo.getParams(prefix+".rulesId")),"sysPluginGroup");
				}else if(Validator.isNotNull(rulesCode)){
					getPlugin().setPluginInfo(rulesCode, params.get("rulesName"));
				}
			}else if(prefix.equalsIgnoreCase("sysPluginManager")){
				if(str[i].startsWith("d")){
					delCacheInfo("sysPluginManager.w_infoId", String.valueOf(vo.getParams(prefix+".infoId")),"sysPluginManager");
				}else{
					CustomMethodFactory.getInstance().setPlugins(params.get("pluginShortName"), params.get("pluginFullName"));
				}
			}else if(prefix.equalsIgnoreCase("sysParamManager")){
				if(str[i].startsWith("d")){
					delCacheInfo("sysParamManager.w_infoId",String.valueOf(vo.getParams(prefix+".infoId")), "sysParamManager");
				}
			}else if(prefix.equalsIgnoreCase("trsRulesPro")){
			}
		}
		if (Validator.isNotNull(sql)) {
			// The appended ";" makes the split count statements; "A;B" becomes "A;B;", splits into
			// two, and is logged one statement per line.
			sql = sql + ";";
			String[] exsqlArry = sql.split(";");
			if (exsqlArry.length > 1) {
				String printSql = sql;
				printSql = printSql.replace(";", ";\n");
				printSql = printSql.substring(0, printSql.lastIndexOf("\n"));
				log.info("[" + str[i] + "] Batch execution of SQL ："+ "\n"+ printSql);
			} else {
				log.info(sql);
			}
		}else{
			log.info(sql);
		}
		return sql;
	}

	/**
	 * Customize the implementation of instantiated class method generated SQL
	 * User table name prefix = exeType + _User
	 */
	protected String uctUserSql(String exeType, ParamsVo vo) {
		// Sets the table-name override that reflection reads, so the table is uct_user rather than
		// the name derived from the class.
		vo.setParams(exeType + "_User", "uct_user");
		String result = reflection(exeType,vo,new User(),"user_id");
		return result;
	}
	
	/**
	 * Customize the implementation of instantiated class method generated SQL
	 * Org table name prefix = exeType + _Org
	 */
	protected String uctOrgSql(String exeType,ParamsVo vo) {
		vo.setParams(exeType + "_Org", "uct_org");
		String result = reflection(exeType,vo,new Org(),"org_id");
		return result;
	}
	
	/**
	 * Generate SQL strings based on metadata
	 */
	protected String infoSql(String exeType,ParamsVo vo) {
		String sortCode = String.valueOf(vo.getParams("sortCode"));
		String sysName = String.valueOf(vo.getParams("datasource"));
		List<PubMetadata> list = InfoReleaseCoreCleint.getInstance().getMetadatas(sortCode,sysName);
		// A null metadata list yields an empty string, which callers treat as no SQL.
		if(null==list) return "";
		Map<String,String> params = IusClassUtil.getInstance().convert2Map(vo.getParams(), "info");
		String attrStr = "";
		String primaryKeyId = "info_id";
		for(PubMetadata pm:list){
			// The field whose restriction is "1" becomes the primary key; if several are marked,
			// the last one wins, and with none it stays info_id.
			if("1".equals(pm.getDataRestrict())) primaryKeyId = pm.getDataShortName();
			// Leaves a trailing comma, e.g. "a,b,".
			attrStr+=pm.getDataAttr()+",";
		}
		invokePlugin(exeType, vo, "info", params);
		// Converts the table name with upperCharToUnderLine, so it follows the metadata sort code.
		String tableName = upperCharToUnderLine("pub_"+sortCode);
		String result = dymicSql(exeType, vo, primaryKeyId, attrStr, "info", params,tableName);
		return result;
	}
	
	/**
	 * @param exeType    cmd command 
	 * @param vo    cmd command parameter
	 * @param obj     instantiated object
	 * @param primaryKeyId primary key
	 */
	private String reflection(String exeType, ParamsVo vo,Object obj,String primaryKeyId) {
		String result = "";
		// Columns come from the fields of the given entity instance.
		String attrStr = getReflectAttr(obj);
		String modelType = exeType.substring(2);
		Map<String,String> params = IusClassUtil.getInstance().convert2Map(vo.getParams(),modelType);
		invokePlugin(exeType, vo, modelType, params);
		// The default table name comes from the entity's simple class name; a non-empty exeType +
		// "_" + class-name parameter replaces it.
		String tableName = upperCharToUnderLine(obj.getClass().getSimpleName());
		if(Validator.isNotNull(String.valueOf(vo.getParams(exeType+"_"+obj.getClass().getSimpleName())))) 
			tableName = String.valueOf(vo.getParams(exeType+"_"+obj.getClass().getSimpleName()));
		result = dymicSql(exeType, vo, primaryKeyId, attrStr, modelType, params,tableName);
		return result;
	}

	private void invokePlugin(String exeType, ParamsVo vo, String modelType,Map<String, String> params) {
		// Two modes: with "sqlKeyId", the shared plugin is called on a fresh ParamsVo; without it,
		// a plugin is looked up by invokeMethodKey.
		String keys = String.valueOf(vo.getParams("sqlKeyId"));
		String invokeMethodKey = String.valueOf(vo.getParams("invokeMethodKey"));	
		if(Validator.isNotNull(keys)){
			if(Validator.isNull(invokeMethodKey)) return;
			ParamsVo pvo = new ParamsVo();
			pvo.setParams(params);
			pvo.setParams("sqlKeyId", keys);
			pvo.setParams("plugin_exeType", modelType);
			pvo.setMethodKey("invokeMethodKey");
			// Returned entries overwrite or extend the column values as strings, so the builder
			// sees the plugin's values.
			Map<String,Object> map = (Map<String, Object>) getPlugin().doInvoke(pvo);
			if(!Validator.isEmpty(map) && !map.isEmpty()){
				for(String key:map.keySet()){
					params.put(key, String.valueOf(map.get(key)));
				}
				// Both keys are cleared only when the plugin returned values, so later models in
				// the same request skip the plugin.
				vo.setParams("invokeMethodKey", "");
				vo.setParams("sqlKeyId", "");
			}
		}else{
			if(Validator.isNull(invokeMethodKey)) return;
			CustomMethodPlugin plugin = CustomMethodFactory.getInstance().getPluginByKey(invokeMethodKey);
			// A missing plugin or a select exeType leaves the values unchanged and keeps
			// invokeMethodKey set.
			if(!Validator.isEmpty(plugin) && (exeType.startsWith("i_") || exeType.startsWith("u_") || exeType.startsWith("d_"))){
				//Only insert, update and delete operations run the plugin
				vo.setParams("plugin_exeType", modelType);
				Map<String,Object> map = (Map<String, Object>) plugin.doInvoke(vo.getParams());
				if(!Validator.isEmpty(map)){
					for(String key:map.keySet()){
						params.put(key, String.valueOf(map.get(key)));
					}
				}
				// Cleared even when the plugin returned nothing, so it runs at most once per
				// request.
				vo.setParams("invokeMethodKey", "");
			}
		}
	}
	
	/**
	 * Assembly  insert script
	 */
	public String createInsertSqlStr(Map<String, String> params,String modelType,ParamsVo paramVo) {
		String attr = getTableAttr(paramVo.getParamsToStr("datasource"), modelType);
		// Returns "" when no table description exists, which createNativeSql then skips.
		if (Validator.isNull(attr)) {
			return "";
		}
		String[] attrStr = attr.split(";");
		return getInsertSqlStr(params, attrStr[1], attrStr[3], attrStr[2], paramVo);
	}
	/**
	 * Assembly  update script
	 */
	public String createUpdateSqlStr(Map<String, String> params,String modelType,ParamsVo paramVo) {
		String attr = getTableAttr(paramVo.getParamsToStr("datasource"), modelType);
		if (Validator.isNull(attr)) {
			return "";
		}
		String[] attrStr = attr.split(";");
		return getUpdateSqlStr(params, attrStr[1], attrStr[3], attrStr[2], paramVo);
	}
	
	private void delCacheInfo(String idKey,String idValue,String tabObj){
		Map<String,Object> pms = new HashMap<String,Object>();
		pms.put(idKey, idValue);
		pms.put("modelTypes", "s_"+tabObj);
		pms.put("resultType", "objInfo");
		pms.put("resultObjType", "obj");
		pms.put("sysPass", ConfigUtil.getInstance().interfacePass());//Calling password
		// Reads the row by id through the "dymicSql" RPC of iusService, as a select on "s_" +
		// tabObj returning a single object map.
		ResultEntity result = LoadRpcService.service().doService("iusService", "dymicSql","xml", pms, null);
		Map objInfo = (Map) result.getEntity();
		// If no row is found, nothing is evicted.
		if(null == objInfo) return;
		switch(tabObj){
		case "sysPluginGroup":
			// Clears the group's plugin info by setting an empty name for its rules code.
			getPlugin().setPluginInfo(String.valueOf(objInfo.get("rulesCode")), "");
			break;
		case "sysPluginManager":
			CustomMethodFactory.getInstance().removePlugin(String.valueOf(objInfo.get("pluginShortName")));
			break;	
		case "sysParamManager":
			// Parameter cache entries use the key formName_pageName, e.g. "orderForm_list", held
			// in Redis when enabled, otherwise in the local "iusparamcache".
			String key = objInfo.get("formName")+"_"+objInfo.get("pageName");
			if(JedisSsoUtil.getInstance().isRedisCache()){
				JedisSsoUtil.getInstance().delIusparamcache(key);
			}else{
				LoadCacheFactory.getInstance().getCacheManager("iusparamcache").removeCacheObject(key);
			}
			break;	
		}
		
	}
}
