/*
 * Offers a lazily created singleton that runs dynamic-SQL reads, counts and saves in two ways:
 * in-process through the iusProxyManager proxy or the iusPubDao DAO, and across data sources
 * through socket RPC or an executor task. Proxy calls build a ParamsVo keyed iusTransaction whose
 * modelTypes, resultType and datasource entries select the operation. RPC calls write the same
 * entries into the caller's map and go to a service bean id chosen by getBeanId. Raw-SQL reads
 * switch to a cached slave data source when one is registered.
 */
package com.norvevo.ius.plugin;

import com.norvevo.api.manager.ProxyManager;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.database.datasource.DynamicDataSourceHolder;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.able.ScheduledExecutor;
import com.norvevo.ius.able.SelectDatasourceCall;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.rpc.entity.RpcDatasource;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>通用动态SQL插件</p>
 */
public class UtilPlugin {
	private Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Both bean lookups run in field initializers, so they happen once, when getInstance first
	 * builds the singleton.
	 */
	ProxyManager iusProxyManager = (ProxyManager)SpringContextLoader.getBean("iusProxyManager");
	
	private IDao iusPubDao = (IDao)SpringContextLoader.getBean("iusPubDao");
	
	private static UtilPlugin instance;
	
	/**
	 * Synchronized lazy creation, so concurrent first callers share one instance and one set of
	 * looked-up beans.
	 */
	public static synchronized UtilPlugin getInstance(){
		if(null == instance){
		    instance = new UtilPlugin();
		}
		return instance;
	}
	
	/**
	 * 查询
	 * @param whereMap 参数
	 * @return
	 * @throws BusinessException
	 */
	public List<DataMap> getListByParams(String datasource,String searchObjName,Map<String,Object> whereMap) throws BusinessException {
		List<DataMap> list = new ArrayList<DataMap>();
		ParamsVo vo = new ParamsVo();
		
		// Caller criteria are applied before the control keys below; a null or empty map leaves
		// only the control keys.
		if(whereMap != null && whereMap.size() > 0){
		    vo.setParams(whereMap);
		}
		
		vo.setKey("iusTransaction");
		vo.setParams("resultType", "objInfo");
		vo.setParams("resultObjType", "list");
		vo.setParams("sqlKeyId", "");
		vo.setParams("modelTypes", searchObjName);
		vo.setParams("datasource", datasource);
	    log.info("请求参数："+vo.getParams());
	    
	    ResultEntity res = (ResultEntity) iusProxyManager.doInvoke(vo);
	    // A null entity yields the empty list created above, never null; a non-null entity is cast
	    // unchecked to a list of DataMap.
	    if(res.getEntity() != null){
	        list = (List<DataMap>)res.getEntity();
	    }
	    return list; 
	}
	
	/**
	 * 通过自定义SQL查询
	 */
	public Object selectBySql(String sql, int pageIndex, int pageSize){
		log.info("执行自定义SQL："+sql);
	    log.info("分页查询参数：pageIndex="+pageIndex+",pageSize="+pageSize);
		MethodParam params = new MethodParam("ByObjInfo", "", "", "com.norvevo.ius.sql.DymicMapper");
		params.setParams("dyncSql", sql);
		params.setResultCache(false);
		// Binds the default data-source key through DynamicDataSourceHolder before the DAO call
		// runs.
		DynamicDataSourceHolder.putDataSource(DynamicDataSource.getInstance().getDefaultDataSourceKey());
		// Paging applies only when both values are positive; e.g. pageIndex 1 with pageSize 0
		// falls through to the unpaged select.
		if (pageSize>0 && pageIndex>0) {
            params.setPageIndex(pageIndex);
            params.setPageSize(pageSize);
			return iusPubDao.pageSelect(params);
		}
		return iusPubDao.select(params);
	}
	
	/**
	 * 保存
	 * @param datasource
	 * @param saveObjName
	 * @param paramsMap
	 * @throws BusinessException
	 */
	public ResultEntity saveByParams(String datasource,String saveObjName,Map<String,Object> paramsMap) throws BusinessException {
		ParamsVo vo = new ParamsVo();
		
		if(paramsMap != null && paramsMap.size() > 0){
		    vo.setParams(paramsMap);
		}
		
		vo.setKey("iusTransaction");
		vo.setParams("resultType", "processSql");
		vo.setParams("sqlKeyId", "");
		vo.setParams("modelTypes", saveObjName);
		vo.setParams("datasource", datasource);
	    log.info("请求参数："+vo.getParams());
	    
	    return (ResultEntity) iusProxyManager.saveInvoke(vo);
	}
	
	/**
	 * count
	 * @param datasource
	 * @param searchObjName
	 * @param whereMap
	 * @throws BusinessException
	 */
	public long countByParams(String datasource,String searchObjName,Map<String,Object> whereMap) throws BusinessException {
		ParamsVo vo = new ParamsVo();
		
		if(whereMap != null && whereMap.size() > 0){
		    vo.setParams(whereMap);
		}
		
		vo.setKey("iusTransaction");
		vo.setParams("resultType", "objInfo");
		vo.setParams("resultObjType", "count");
		vo.setParams("sqlKeyId", "");
		vo.setParams("modelTypes", searchObjName);
		vo.setParams("datasource", datasource);
	    log.info("请求参数："+vo.getParams());
	    
	    ResultEntity res = (ResultEntity) iusProxyManager.doInvoke(vo);
	    // The entity is parsed through its string form, e.g. an entity of 42 gives 42L; a
	    // non-numeric value throws NumberFormatException, and a null entity gives 0.
	    if(res.getEntity() != null){
	        return Long.parseLong(String.valueOf(res.getEntity())); 
	    }else{
	    	return 0;
	    }
	}
	
	/**
	 * 跨数据源场景下管理系统查询接口
	 * @param datasource
	 * @param modelTypes
	 * @param resultObjType
	 * @param whereMap
	 * @return
	 */
	public ResultEntity selectInfoForDatasource(String datasource,String modelTypes, String resultObjType,Map<String,Object> whereMap){
		// Writes control keys straight into the caller's map, so the caller sees them afterwards;
		// a null map throws NullPointerException.
		whereMap.put("datasource", datasource);
		whereMap.put("modelTypes", modelTypes);
		whereMap.put("resultObjType", resultObjType);
		whereMap.put("resultType", "objInfo");
		// A caller-supplied sqlKeyId is kept; only a missing or null one gets the default.
		if(null==whereMap.get("sqlKeyId")){
		    whereMap.put("sqlKeyId", "sqlKeyId");
		}
		log.info("请求参数："+whereMap);
		// Added after the log call, so the interface password is not in the logged map.
		whereMap.put("sysPass", ConfigUtil.getInstance().interfacePass());
		
		InterfaceRegister register = new InterfaceRegister();
		register.setAddress("127.0.0.1");
		register.setCallType("socket");

		// Calls the remote method dymicSql on the bean id chosen by getBeanId.
		return LoadRpcService.service().doServiceClient(getBeanId(datasource), "dymicSql", whereMap, register);
	}
	/**
	 * 跨数据源场景下管理系统保存接口
	 * @param datasource
	 * @param saveObjName
	 * @param paramsMap
	 * @return
	 * @throws BusinessException 
	 */
	public ResultEntity saveInfoForDatasource(String datasource,String saveObjName,Map<String,Object> paramsMap) throws BusinessException{
		// Mutates the caller's map like the query variant, but always resets sqlKeyId to an empty
		// string.
		paramsMap.put("datasource", datasource);
		paramsMap.put("modelTypes", saveObjName);
		paramsMap.put("resultType", "processSql");
		paramsMap.put("sqlKeyId", "");
		log.info("请求参数："+paramsMap);
		paramsMap.put("sysPass", ConfigUtil.getInstance().interfacePass());
		
		InterfaceRegister register = new InterfaceRegister();
		register.setAddress("127.0.0.1");
		register.setCallType("socket");

		return LoadRpcService.service().doServiceClient(getBeanId(datasource), "dymicSql", paramsMap, register);
	}
	/**
	 * 跨数据源场景下API系统通过自定义SQL查询
	 * @param sql
	 * @param datasource
	 * @return
	 */
	public Object selectObjectForDatasource(String sql, String datasource){
		datasource = StrUtil.doNull(datasource, DynamicDataSource.getInstance().getDefaultDataSourceKey());
		// A name already starting with slave is left as is; otherwise, when the cache holds
		// rpc_datasource_slave plus the name, the read is redirected, e.g. erp becomes slaveerp.
		if(StrUtil.isNotNull(datasource) && !datasource.startsWith("slave")){
			boolean hasSlave = LoadCacheFactory.getInstance().getCacheManager("").checkCacheObject("rpc_datasource_slave"+datasource);
			if(hasSlave){
				datasource = "slave"+datasource;
			}
		}
		log.info("跨数据源["+datasource+"]执行自定义SQL："+sql);
		SelectDatasourceCall call = new SelectDatasourceCall(sql, datasource);
		try {
			// The query runs as a SelectDatasourceCall on the ScheduledExecutor, and this thread
			// blocks on get until it finishes.
			Future<Object> future = ScheduledExecutor.instance().submitObj(call);
			return future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 直接保存sql 跨数据源模式
	 * @param datasource
	 * @param sql
	 * @return
	 */
	public boolean saveOrUpdateBySql(String datasource,String sql){
		datasource = StrUtil.doNull(datasource, DynamicDataSource.getInstance().getDefaultDataSourceKey());
		// An unregistered name is registered on demand from the RpcDatasource cached under
		// rpc_datasource_ plus the name; false is returned if no entry is cached or registration
		// fails.
		boolean registered = DynamicDataSource.getInstance().checkDataSource(datasource);
		if(!registered){
			Object obj = LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey("rpc_datasource_"+datasource);
			if(null == obj){
				return false;
			}
			RpcDatasource rds = (RpcDatasource)obj;
			registered = DynamicDataSource.getInstance().addDataSource(rds.getSysEname(), 
					rds.getDriverClassName(), 
					rds.getJdbcUrl(), 
					rds.getJdbcUsername(), 
					rds.getJdbcPassword());
            if(!registered){
            	return false;
            }
		}
		log.info("通过数据源["+datasource+"]执行自定义SQL："+sql);
		// The boolean result of ConnctionData.execute is returned as is.
		return ConnctionData.getInstance().execute(datasource, sql);
	}
	
	/**
	 * 跨数据源场景下通过自定义SQL查询分页结果集
	 * @param sql
	 * @param datasource
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 */
	public Object selectObjectForSqlByPage(String sql, String datasource,int pageIndex, int pageSize){
		datasource = StrUtil.doNull(datasource, DynamicDataSource.getInstance().getDefaultDataSourceKey());
		// Same slave redirection as selectObjectForDatasource; the paging values are passed into
		// the call without checks.
		if(StrUtil.isNotNull(datasource) && !datasource.startsWith("slave")){
			boolean hasSlave = LoadCacheFactory.getInstance().getCacheManager("").checkCacheObject("rpc_datasource_slave"+datasource);
			if(hasSlave){
				datasource = "slave"+datasource;
			}
		}
		log.info("通过数据源[{}]执行自定义SQL：{} 分页查询参数：pageIndex={},pageSize={}", datasource, sql, pageIndex, pageSize);
		SelectDatasourceCall call = new SelectDatasourceCall(sql, datasource, pageIndex, pageSize);
		try {
			Future<Object> future = ScheduledExecutor.instance().submitObj(call);
			return future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 判断接口是否存在 true存在
	 * @param beanId
	 * @return
	 */
	private boolean isExites(String beanId){
		if(StrUtil.isNull(beanId)){
			return false;
		}
		// An interface counts as existing only when the cache holds interfaceRegister_ plus the
		// bean id.
		String cacheKey = "interfaceRegister_"+beanId;
		return LoadCacheFactory.getInstance().getCacheManager("").checkCacheObject(cacheKey);
	}
	
	/**
	 * 通过数据源名称获取接口编号 
	 * @param datasourceName
	 * @return
	 */
	private String getBeanId(String datasourceName){
		// Yields iusService for a name StrUtil.isNotNull rejects; cms maps to websiteService; any
		// other name maps to name plus Service if that interface is registered, e.g. crm to
		// crmService, else falls back to iusService.
		String beanId = "iusService";
		if(StrUtil.isNotNull(datasourceName)){
			if("cms".equals(datasourceName)){
				beanId = "websiteService";
			}else{
				beanId = datasourceName+"Service";
				if(!this.isExites(beanId)){
					beanId = "iusService";
				}
			}
		}
		return beanId;
	}
	
}
