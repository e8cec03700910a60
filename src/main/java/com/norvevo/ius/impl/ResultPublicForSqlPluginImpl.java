/*
 * Entry point that routes an IUS request by resultType. "processSql" and "objInfo" are forwarded
 * to the iusTransaction plugin through iusProxyManager, followed by an optional after-hook.
 * "execSql", "execInsertSql" and any other value run here directly against iusPubDao. Defaults are
 * filled in first: sqlKeyId becomes ByObjInfo, a traceId is generated, and resultType falls back
 * to objInfo.
 */
package com.norvevo.ius.impl;

import com.alibaba.fastjson.JSON;
import com.norvevo.api.manager.PluginConnector;
import com.norvevo.api.manager.ProxyManager;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.IusSqlTools;
import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IUS的处理事务的方法插件实现
 *
 */
public class ResultPublicForSqlPluginImpl implements PluginConnector {
    private IDao iusPubDao;
    private ProxyManager iusProxyManager;
    private ProxyManager netProxyManager;
	private Logger logger = LoggerFactory.getLogger("ius logs");

	@Override
	public Object execute(ParamsVo paramVo) throws Exception {
		String key = String.valueOf(paramVo.getParams("sqlKeyId"));
		ResultEntity entity = null;
		if(Validator.isNull(key)){
			key = "ByObjInfo";
			paramVo.setParams("sqlKeyId","ByObjInfo");
		}
		String resultType = String.valueOf(paramVo.getParams("resultType"));
		if(StrUtil.isNull(paramVo.getParamsToStr("traceId"))){
			paramVo.setParams("traceId",UUIDUtil.getPrimaryKey());
		}
		if(StrUtil.isNull(resultType)){
			resultType = "objInfo";
		}
		try{
			// processSql is matched case-insensitively and goes through saveInvoke; objInfo below
			// must match exactly and uses doInvoke.
			if("processSql".equalsIgnoreCase(resultType)){ //事务
				paramVo.setKey("iusTransaction");
				paramVo.setParams("resultType",resultType);
				entity = (ResultEntity)iusProxyManager.saveInvoke(paramVo);
				if(null != entity && "T".equalsIgnoreCase(entity.getResult())){
					// The after-hook sees the current payload as resultEntity, and its
					// afterPluginEntity, when set, replaces that payload.
					if(paramVo.getParams().containsKey("afterMethodKey")) {
						paramVo.setParams("resultEntity",entity.getEntity());
						IusSqlTools.getInstance().exeCustomPluginForAfter(paramVo,"after");
						if(null !=paramVo.getParams("afterPluginEntity")){
							entity.setEntity(paramVo.getParams("afterPluginEntity"));
						}
					}
				}
			}else if("objInfo".equals(resultType)){ //查询
				paramVo.setKey("iusTransaction");
				paramVo.setParams("resultType",resultType);
				entity = (ResultEntity)iusProxyManager.doInvoke(paramVo);
				if(null != entity && "T".equalsIgnoreCase(entity.getResult())){
					if(paramVo.getParams().containsKey("afterMethodKey")) {
						paramVo.setParams("resultEntity",entity.getEntity());
						IusSqlTools.getInstance().exeCustomPluginForAfter(paramVo,"after");
						if(null !=paramVo.getParams("afterPluginEntity")){
							entity.setEntity(paramVo.getParams("afterPluginEntity"));
						}
					}
				}
			}else{
				logger.info(JSON.toJSONString(paramVo.getParams()));
				entity = new ResultEntity();
				entity.setResult("true");
				MethodParam params = new MethodParam(key, "", "","com.norvevo.ius.sql.DymicMapper");
				if("execSql".equalsIgnoreCase(resultType)){  //执行SQL
					this.execSql(entity, params, paramVo);
				}else if("execInsertSql".equalsIgnoreCase(resultType)){  //执行插入SQL
					this.execInsertSql(entity, params, paramVo);
				}else {  //仅用于标准信息查询操作
					// map is the live request map, so removing resultType also removes it from
					// paramVo.
					Map<String,Object> map = paramVo.getParams();
					map.remove("resultType");
					this.exeMarkSql(entity, params, map, resultType);
				}
			}
		} catch(BusinessException e) {
			entity = new ResultEntity();
			String exceptionStr = String.valueOf(paramVo.getParams("businessException"));
			if(Validator.isNotNull(exceptionStr)){
				entity.setMessage(exceptionStr);
			}else{
				entity.setMessage(e.getMessage());
			}
			entity.setEntity("F");
		} finally{
			// A null entity, for example from the proxy call, becomes a failure entity. Exceptions
			// other than BusinessException still propagate out of execute.
			if(entity == null){
				entity = new ResultEntity();
				entity.setEntity("F");
				entity.setMessage("操作错误");
			}
			paramVo = null;
		}
		return entity;
	}
	
	private void execSql(ResultEntity entity,MethodParam params,ParamsVo paramVo){
		//生成事务SQL
		String execSql = IusSqlTools.getInstance().createNativeSql(paramVo,"update");
		if(Validator.isNotNull(execSql)){
			params.setParams("execSql",execSql);
			iusPubDao.select(params);
			String result =  (String)params.getParamsByKey("result");
			if("T".equals(result)){
				entity.setEntity(result);
			}else {
				entity.setMessage("执行失败");
			}
		}else{
			entity.setMessage("缺少方法执行参数");
		}
	}
	
	private void execInsertSql(ResultEntity entity,MethodParam params,ParamsVo paramVo){
		//生成事务SQL
		String execSql = IusSqlTools.getInstance().createNativeSql(paramVo,"insert");
		if(Validator.isNotNull(execSql)){
			params.setParams("execSql",execSql);
			iusPubDao.select(params);
			String result =  (String)params.getParamsByKey("result");
			if("T".equals(result)){
				entity.setEntity(result);
			}else {
				entity.setMessage("执行失败");
			}
		}else{
			entity.setMessage("缺少方法执行参数");
		}
	}
	
	/**
	 * obj is chosen by resultObjType, but count is chosen by the resultType value itself. Only the
	 * list path sets a success message.
	 */
	private void exeMarkSql(ResultEntity entity, MethodParam params, Map<String, Object> map, String resultType) {
		String resultObjType = String.valueOf(map.get("resultObjType"));
		if(!Validator.isEmpty(netProxyManager)) {
			// Whenever netProxyManager is configured, the mapper namespace changes to TransPublic.
			params.setSpanceName("com.iussoft.net.trans.TransPublic");
		}
		if("obj".equalsIgnoreCase(resultObjType)){
			params.setParams(map);
			Object obj = iusPubDao.selectSingle(params);
			entity.setEntity(obj);
		}else if("count".equalsIgnoreCase(resultType)){
			params.setParams(map);
			long obj = iusPubDao.count(params);
			entity.setEntity(obj);
		}else{ //查询列表
			params.setResultCache(false);
			String rows = String.valueOf(map.get("rows"));
			// rows and page are removed so that they are not passed as SQL parameters; a
			// non-numeric rows value throws NumberFormatException.
			map.remove("rows");
			if(Validator.isNull(rows)){
				params.setParams(map);
				entity.setEntity(iusPubDao.select(params));
			}else{
				params.setPageIndex(Integer.valueOf(StrUtil.doNull(String.valueOf(map.get("page")), "1")));
				map.remove("page");
				params.setParams(map);
				params.setPageSize(Integer.valueOf(rows));
				entity.setEntity(iusPubDao.pageSelect(params));
			}
			entity.setMessage("查询成功");
		}
	}

	public void setIusPubDao(IDao iusPubDao) { this.iusPubDao = iusPubDao; }

	public void setIusProxyManager(ProxyManager iusProxyManager) { this.iusProxyManager = iusProxyManager; }
	
	public void setNetProxyManager(ProxyManager netProxyManager) { this.netProxyManager = netProxyManager; }
	
}
