/*
 * Runs one IUS database request for a ParamsVo: either builds and executes a write SQL
 * ("processSql") or builds a query or dynamic statement ("objInfo"). Both paths first run an
 * optional before-hook through beforeMenthod and exeCustomPlugin; a business result from the hook
 * ends the request early. Before a write, rows named by "d_" model types are looked up so their
 * externally stored content can be deleted. Query rows that carry an fsId get the stored JSON
 * content merged back in through getBulidContent. Every outcome, including failures, is reported
 * through one ResultEntity, which can also be written to the result cache.
 */
package com.norvevo.ius.impl;

import com.norvevo.api.manager.PluginConnector;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.CustomMethodFactory;
import com.norvevo.ius.FelToolsUtil;
import com.norvevo.ius.IusSqlTools;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusSqlPorxyPlugin;
import com.norvevo.ius.plugin.MaxContentPorxyPlugin;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * IUS的处理事务的方法插件实现
 *
 */
public class PlateTransactionPluginImpl implements PluginConnector {
	private Logger log = LoggerFactory.getLogger(getClass());
    private IDao iusPubDao;
    @Autowired
	private IusSqlPorxyPlugin iusSqlPorxyPlugin;
    @Autowired
    @Qualifier("iusCachePlugin")
    private CachePluginImpl iusCahcePlugin;
    private String jdbcType="";
    
	@Override
	public Object execute(ParamsVo param) throws Exception {
		String key = String.valueOf(param.getParams("sqlKeyId"));
		MethodParam params = new MethodParam(key, "", "", "com.norvevo.ius.sql.DymicMapper"); 
		ResultEntity entity = new ResultEntity();
		entity.setResult("true");
		String resultType = String.valueOf(param.getParams("resultType"));
		try {
			long startTime = System.currentTimeMillis();
			switch (resultType) {
				case "processSql":{//sql事务操作
					this.processSql(entity, params,param);
					//写入日志
					if("T".equals(param.getParamsToStr("logIfLogOpen"))) {
						IusSqlTools.getInstance().writeOperateLogs(param);
					}
					break;
				}
				case "objInfo":{//sql查询操作
					this.selectObjInfo(entity, params,param);
					break;
				}
				default:
					break;
			}
			String cacheKey = param.getParamsToStr("resultSetCacheKey");
			if(Validator.isNotNull(cacheKey)) {
				iusCahcePlugin.writeCahce(param, entity);
			}
			// The first placeholder receives the elapsed milliseconds; resultType is concatenated
			// into the pattern itself.
			log.info("PlateTransactionPlugin={}; resultType="+resultType+"; parameter datasource={}",(System.currentTimeMillis()-startTime),param.getParamsToStr("datasource"));
		} catch(BusinessException e) {
			// The message is also stored in paramVo under businessException, the key
			// ResultPublicForSqlPluginImpl reads when it catches a BusinessException.
			param.setParams("businessException", e.getMessage());
			entity.setMessage(e.getMessage());
			entity.setEntity("F");
		} catch (Exception e) {
			// Any other failure, such as a NumberFormatException from a non-numeric rows value, is
			// hidden behind a generic message and logged with its stack trace.
			param.setParams("businessException", e.getMessage());
			entity.setMessage("系统运行异常");
			log.error("执行异常",e);
			entity.setEntity("F");
		}
		return entity;
	}
	
	/**
	 * entity is shared with execute, so results set here, or by beforeMenthod on the same object,
	 * reach the caller.
	 */
	private void processSql(ResultEntity entity,MethodParam params,ParamsVo paramVo){
		String execSql = "";
		String cateNo = String.valueOf(paramVo.getParams("cateNo"));
		String auditType = String.valueOf(paramVo.getParams("auditType"));
		//进行eval解析
		if(Validator.isNotNull(cateNo) || Validator.isNotNull(auditType)){
			FelToolsUtil.getInstance().evl(paramVo);
		}
		//进行参数审核前判断
		ResultEntity rsEntity = this.beforeMenthod(entity, paramVo);
		// beforeMenthod has already filled the shared entity, so returning here keeps the hook's
		// business result.
		if(!Validator.isEmpty(rsEntity)){
			entity = rsEntity;
			return;
		}
		//生成事务SQL
		execSql = IusSqlTools.getInstance().createNativeSql(paramVo);
		String pluginSql = String.valueOf(paramVo.getParams("plugin_execSql"));
		// plugin_execSql is appended straight after the generated SQL with no separator added.
		if(Validator.isNotNull(pluginSql)) {
			execSql += pluginSql;
		}
		if(Validator.isNotNull(execSql)){
			String modelTypes = String.valueOf(paramVo.getParams("modelTypes"));
			String[] str = modelTypes.split(",");
			// For each "d_" model type the query "<name>_sql" is run before the write; for
			// example, modelTypes "d_order,s_item" only reads "order_sql". Each returned row's
			// fsId content is deleted via delContentInfo.
			for(int i=0;i<str.length;i++){
				if(str[i].startsWith("d_")) {
					String sql = String.valueOf(paramVo.getParams(str[i].substring(2)+"_sql"));
					if(StrUtil.isNotNull(sql)) {
						params.setKey("ByObjInfo");
						params.setParams("dyncSql",sql);
						List list = iusPubDao.select(params);
						if(null != list && list.size()>0) {
							this.delContentInfo(list);
						}
					}
				}
			}
			// params is reused from the lookups above, so dyncSql is blanked before it is switched
			// to the ByDymicSql write.
			params.setParams("dyncSql","");
			params.setKey("ByDymicSql");
			params.setParams("execSql",execSql.replace("\\", "\\\\"));
			iusPubDao.edit(params);
			// resultIds from the request becomes the entity payload.
			entity.setEntity(paramVo.getParams("resultIds"));
			entity.setResult("T");
			entity.setMessage("操作成功");
		}else{
			entity.setMessage("缺少方法执行参数");
		}
	}
	
	private void selectObjInfo(ResultEntity entity,MethodParam params,ParamsVo paramVo){
		//进行参数审核前判断
		ResultEntity rsEntity = this.beforeMenthod(entity, paramVo);
		if(!Validator.isEmpty(rsEntity)){
			entity = rsEntity;
			return;
		}
		//生成事务SQL
		params.setParams("datasource",paramVo.getParamsToStr("datasource"));
		String execSql = IusSqlTools.getInstance().dymicNativeSql(paramVo);
		execSql = StrUtil.doNull(execSql, paramVo.getParamsToStr("customizeSql"));
		if(StrUtil.isNotNull(paramVo.getParamsToStr("customizeSql"))){
			log.info("customizeSql="+paramVo.getParamsToStr("customizeSql"));
		}
		if(Validator.isNotNull(execSql)){
			String modelTypes = String.valueOf(paramVo.getParams("modelTypes"));
			String[] str = modelTypes.split(",");
			int strLength = str.length;
			// Only the first model type's prefix is tested, because the whole comma-joined string
			// is checked; for example, "sl_a,d_b" is a query. A lowercase "select " prefix on the
			// SQL also selects the query branch.
			if(modelTypes.startsWith("s_") || modelTypes.startsWith("sl_") || modelTypes.startsWith("sr_") || modelTypes.startsWith("si_") || execSql.startsWith("select ")){
				params.setKey(paramVo.getParams().containsKey("linkedDataColumn") ? "ByLinkedObjInfo" : "ByObjInfo");
				params.setParams("dyncSql", execSql.replace("\\", "\\\\"));
				Object obj = null;
				params.setResultCache(false);
				String rows = String.valueOf(paramVo.getParams("rows"));
				// A missing rows value or "all" means an unpaged read; any other value must parse
				// as an int page size.
				if(Validator.isNull(rows) || "all".equals(rows)){
					//计算全部
					String resultObjType = String.valueOf(paramVo.getParams("resultObjType"));
					if("obj".equals(resultObjType)){
						List list = iusPubDao.select(params);
						obj = Validator.isEmpty(list) ? null : list.get(0);
						if(null == obj){
							entity.setMessage("未获取到数据");
							return;
						}
						// With a single model, its name is modelTypes minus the two-character
						// prefix, for example "s_user" gives "user". When _resultType is "T", the
						// row nests that model's map under "user", and content is merged into that
						// nested map in place.
						if(strLength==1) {
							Map result = (Map) obj;
							String objName = "";
							if("T".equalsIgnoreCase(String.valueOf(paramVo.getParams("_resultType")))) {
								objName = modelTypes.substring(2) + ".";
								Map modelObj = (Map) result.get(modelTypes.substring(2));
								if(modelObj.containsKey("fsId")) {
									this.getBulidContent("", modelObj);
								}
							}else {
								if(result.containsKey("fsId")) {
									obj = this.getBulidContent(objName, result);
								}
							}
						}else {
							// With several models, each one's keys are read from the flat row with
							// a "name." prefix, for example "user.fsId", and merged content gets
							// the same prefix.
							for(int i=0; i<strLength; i++){
								String objName = str[i].substring(2)+".";
								Map result = (Map) obj;
								if(result.containsKey(objName+"fsId")) {
									obj = this.getBulidContent(objName, result);
								}
							}
						}
					}else if("count".equals(resultObjType)){
						long count = iusPubDao.count(params);
						entity.setEntity(count);
						entity.setResult("查询成功");
						obj = count;
					}else{
						obj = iusPubDao.select(params);
					}
				}else{
					// page defaults to "1"; rows is parsed as the page size.
					params.setPageIndex(Integer.valueOf(StrUtil.doNull(String.valueOf(paramVo.getParams("page")), "1")));
					params.setPageSize(Integer.valueOf(rows));
					obj = iusPubDao.pageSelect(params);
				}
				if(!Validator.isEmpty(obj)){
					entity.setEntity(obj);
					entity.setResult("查询成功");
				}else{
					entity.setMessage("执行失败");
				}
			}else{
				// Dynamic statements that are not queries use the same "d_" content cleanup and
				// ByDymicSql write as processSql, but the SQL is passed without doubling
				// backslashes.
				for(int i=0;i<str.length;i++){
					if(str[i].startsWith("d_")) {
						String sql = String.valueOf(paramVo.getParams(str[i].substring(2)+"_sql"));
						if(StrUtil.isNotNull(sql)) {
							params.setKey("ByObjInfo");
							params.setParams("dyncSql",sql);
							List list = iusPubDao.select(params);
							if(null != list && list.size()>0) {
								this.delContentInfo(list);
							}
						}
					}
				}
				params.setParams("dyncSql","");
				params.setKey("ByDymicSql");
				params.setParams("execSql",execSql);
				boolean resMark = iusPubDao.edit(params);
				// The payload is resultIds when it is given; otherwise it is the boolean returned
				// by edit.
				entity.setEntity(null==paramVo.getParams("resultIds")?resMark:paramVo.getParams("resultIds"));
				entity.setResult("T");
			 }
		}else{
			entity.setMessage("缺少方法执行参数");
		}
	}
	
	/**
	 * Returns the filled entity when the before-hook set businessSuccese, so the caller stops. It
	 * returns null when processing should continue.
	 */
	private ResultEntity beforeMenthod( ResultEntity entity,ParamsVo paramVo){
		exeCustomPlugin(paramVo, "befor");
		//自定义关联验证,业务验证
		if(Validator.isNotNull(String.valueOf(paramVo.getParams("businessSuccese")))){
			entity.setResult("T");
			entity.setMessage(String.valueOf(paramVo.getParams("businessSuccese")));
			if(!Validator.isEmpty(paramVo.getParams("businessResultEntity"))){
				entity.setEntity(paramVo.getParams("businessResultEntity"));
			}
			return entity;
		}
		return null;
	}
	
	/**
	 * Keys starting "cache_" are read with an empty dbType, and all others with "file". Keys
	 * already in the row win over content keys. For example, row {fsId:"cache_1", name:"a"} and
	 * content {"name":"b","memo":"c"} gain only memo.
	 */
	private Object getBulidContent(String objName, Map result) {
		String key = String.valueOf(result.get(objName+"fsId"));
		if(StrUtil.isNull(key)) {
			return result;
		}
		MaxContentPorxyPlugin plugin = MaxContentPorxyPluginImpl.getInstance();
		String dbType = "";
		if(!key.startsWith("cache_")){
		    dbType = "file";
		}
		String content = String.valueOf(plugin.doContent(key, dbType));
		if(StrUtil.isNotNull(content)) {
			JSONObject jb = JSONObject.fromObject(content);
			jb.forEach((k,v) ->{
				if(!result.containsKey(objName+String.valueOf(k))) {
				   result.put(objName+String.valueOf(k), v);
				}
			});
		}
		return result;
	}
	
	/**
	 * Each row's fsId chooses the store the same way getBulidContent does; rows without an fsId
	 * are skipped.
	 */
	private void delContentInfo(List list) {
		MaxContentPorxyPlugin plugin = MaxContentPorxyPluginImpl.getInstance();
		list.stream().forEach(item ->{
			Map<String,String> map = (Map<String,String>) item;
			String key = map.get("fsId");
			if(StrUtil.isNotNull(key)) {
				String dbType = "";
				if(!key.startsWith("cache_")){
				    dbType = "file";
				}
				plugin.delContent(key, dbType);
			}
		});
	}
	
	/**
	 * 执行自定义插件
	 * @param vo
	 * @param type befor-在业务事务操作之前处理 ，after-事务操作之后处理
	 */
	private void exeCustomPlugin(ParamsVo vo,String type){
		// With sqlKeyId set, the hook goes through the IUS SQL proxy; without it, and only for
		// "befor", a CustomMethodPlugin is looked up by beforMethodKey. Any map returned is merged
		// into the request params, overwriting equal keys.
		Map<String, Object> map = new HashMap<>();
		String keys = String.valueOf(vo.getParams("sqlKeyId"));
		if(Validator.isNotNull(keys)){
			String beforMethodKey = String.valueOf(vo.getParams("beforMethodKey"));
			if(Validator.isNull(beforMethodKey)){
				return;
			}
			vo.setMethodKey("beforMethodKey");
			map = (Map)this.getPlugin().doInvoke(vo);
			// Both keys are blanked after the proxy call; execute has already copied sqlKeyId into
			// the MethodParam key.
			vo.setParams("beforMethodKey", "");
			vo.setParams("sqlKeyId","");
		}else if("befor".equals(type)){
			String beforMethodKey = String.valueOf(vo.getParams("beforMethodKey"));
			if(Validator.isNull(beforMethodKey)){
				return;
			}
			vo.setMethodKey("beforMethodKey");
			CustomMethodPlugin befor = CustomMethodFactory.getInstance().getPluginByKey(beforMethodKey);
			if(!Validator.isEmpty(befor)){
				map = (Map)befor.beforeInvoke(vo.getParams());
				vo.setParams("beforMethodKey", "");
			}
		}
		if(!Validator.isEmpty(map) && !map.isEmpty()){
			vo.getParams().putAll(map);
		}
	}

	/**
	 * iusPubDao is not autowired, so it must be supplied through this setter before execute runs.
	 */
	public void setIusPubDao(IDao iusPubDao) {
		this.iusPubDao = iusPubDao;
	}
	
	private IusSqlPorxyPlugin getPlugin(){
		if (null==iusSqlPorxyPlugin){
			// Falls back to a Spring context lookup when autowiring or the setter left the proxy
			// plugin unset.
			iusSqlPorxyPlugin = (IusSqlPorxyPlugin)SpringContextLoader.getBean("iusSqlPorxyPlugin");
		}
		return iusSqlPorxyPlugin;
	}

	public void setIusSqlPorxyPlugin(IusSqlPorxyPlugin iusSqlPorxyPlugin) {
		this.iusSqlPorxyPlugin = iusSqlPorxyPlugin;
	}

}
