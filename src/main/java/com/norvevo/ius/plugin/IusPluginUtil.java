/*
 * Gives other code one shared entry point into IUS for reads and writes, over three paths.
 * Model-based requests are wrapped in a ParamsVo keyed "iusTransaction" and passed to the injected
 * ProxyManager. Datasource-specific and page/form requests are sent as RPC socket calls to a
 * service bean picked from the datasource name. Raw SQL runs either through the injected IDao with
 * the DymicMapper statements on the default datasource, or over JDBC connections from
 * DynamicDataSource, which registers unknown datasources from cache on first use and sends reads
 * to a "slave" copy when one is cached. The static instance is set only when init runs, after the
 * setters are injected, so getInstance returns null before that.
 */
package com.norvevo.ius.plugin;

import com.alibaba.druid.pool.DruidDataSource;
import com.norvevo.api.manager.ProxyManager;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.client.IUSRequestParams;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.database.datasource.DynamicDataSourceHolder;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.able.CacheHelper;
import com.norvevo.ius.able.ScheduledExecutor;
import com.norvevo.ius.able.SelectDatasourceCall;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.rpc.entity.RpcDatasource;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.ToolsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 预留插件累类。方便第三方项目调用IUS对应的方法。
 * </p>
 */
public class IusPluginUtil {
	private Logger log = LoggerFactory.getLogger(getClass());
	
	/** 调用Ius代理对象 */
	private ProxyManager iusProxyManager;
	/** Ius本地事物数据库访问 */
	private IDao iusPubDao;
	
	/**
	 * Fallback logger used by writeLogs when no bean named customLogsPlugin is found.
	 */
	private LogsPlugin defalutLogsPlugin;
	/** 本地单利对象*/
	private static IusPluginUtil instance;
	
	private IusPluginUtil() {}
	
	/**
	 * <p>
	 * 查询方法。建议只限单表查询使用或单模型查询。
	 * </p>
	 * @param resultType 返回结果类型，objInfo、list或listInfo、count或countInfo、objs。
	 * @param searchObjName 查询模型名称。
	 * @param whereMap 查询条件（传递where后面条件参数使用Map传递，以｛列名：参数值｝形式封装）。
	 * @return 返回ResultEntity结果集。
	 * @throws BusinessException
	 */
	public ResultEntity select(String resultType, String searchObjName, Map<String, Object> whereMap) throws BusinessException {
		// The caller's whereMap is loaded first, so the fixed keys set next override any
		// same-named keys in it.
		ParamsVo vo = new ParamsVo();
		if (null != whereMap && whereMap.size() > 0) {
			vo.setParams(whereMap);
		}
		vo.setKey("iusTransaction");
		// resultType is pinned to "objInfo"; the caller's resultType travels as resultObjType
		// instead.
		vo.setParams("resultType", "objInfo");
		vo.setParams("resultObjType", resultType);
		vo.setParams("modelTypes", searchObjName);
		// Only a caller-supplied "datasource" entry is kept; otherwise the default datasource key
		// is used.
		if (null == whereMap || !whereMap.containsKey("datasource")) {
			vo.setParams("datasource", DynamicDataSource.getInstance().getDefaultDataSourceKey());
		}
		
		log.info("请求参数："+vo.getParams());
		return (ResultEntity)iusProxyManager.doInvoke(vo);
	}

	/**
	 * <p>
	 * 多数据源查询方法。建议只限单表查询使用。
	 * </p>
	 * @param datasource 本次查询数据源名称。
	 * @param resultType 返回结果类型，objInfo、list或listInfo、count或countInfo、objs。
	 * @param searchObjName 查询模型名称。
	 * @param whereMap 查询条件（传递where后面条件参数使用Map传递，以｛列名：参数值｝形式封装）。
	 * @return 返回ResultEntity结果集。
	 * @throws BusinessException
	 */
	public ResultEntity select(String datasource, String resultType, String searchObjName, Map<String, Object> whereMap) throws BusinessException {
		// whereMap must be non-null and is changed in place: the routing keys and sysPass are
		// added to the caller's own map.
		whereMap.put("datasource", datasource);
		whereMap.put("modelTypes", searchObjName);
		//可为空值，但必须放入参数
		whereMap.put("resultObjType", resultType);
		//此参数直接写死，如：是需要执行自定义SQL，需要引入改方法改造该方法
		whereMap.put("resultType", "objInfo");
		// When StrUtil.isNull judges the current sqlKeyId empty, the literal placeholder
		// "sqlKeyId" is put in.
		if (StrUtil.isNull(String.valueOf(whereMap.get("sqlKeyId")))) {
			whereMap.put("sqlKeyId", "sqlKeyId");
		}
		whereMap.put("sysPass", ConfigUtil.getInstance().interfacePass());
		//日志中不输出接口密码
		Map<String, Object> logParams = new HashMap<String, Object>(whereMap);
		logParams.remove("sysPass");
		log.info("请求参数："+logParams);
		//请求rpc服务
		InterfaceRegister rpcEntity = new InterfaceRegister();
		rpcEntity.setAddress("127.0.0.1");
		rpcEntity.setCallType("socket");
		// getBeanId maps the datasource to a registered service bean, falling back to
		// "iusService". The call goes by socket to the local address.
		return LoadRpcService.service().doServiceClient(getBeanId(datasource), "dymicSql", whereMap, rpcEntity);
	}
	
	/**
	 * <p>
	 * 根据页面的参数配置进行匹配查询。
	 * </p>
	 * @param pageName 请求资源页面服务（配置页面中对应的服务标识）。
	 * @param formName 请求资源表单服务（配置表单中对应的服务标识）。
	 * @param paramMap 本次查询所需要的参数。
	 * @return 返回ResultEntity结果集。
	 * @throws BusinessException
	 */
	public ResultEntity sendToIusService(String pageName, String formName, Map<String, Object> paramMap) throws BusinessException {
		ResultEntity entity = new ResultEntity();
		entity.setResult("false");
		entity.setMessage("通信失败");
		log.info("请求接口：sendToIusService ---> pageName="+pageName+",formName="+formName);
		// A null paramMap is replaced, so the RPC always receives a map with the password and
		// request keys.
		if(null == paramMap){
			paramMap = new HashMap<String,Object>();
		}
		
		paramMap.put("sysPass", ConfigUtil.getInstance().interfacePass());
		paramMap.put("resultType", "objInfo");
		paramMap.put("req_pageName", pageName);
		paramMap.put("req_formName", formName);
		String req_sysEname;
		try {
			// If reading sysEname fails, the stack trace is printed and the request continues
			// without req_sysEname.
			req_sysEname = ConfigUtil.getInstance().getLocalByKey("config.properties", "sysEname");
			paramMap.put("req_sysEname", req_sysEname);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The cache key is form then page. For example, formName "userForm" and pageName "list"
		// look up "userForm_list"; a missing entry aborts with BusinessException.
		String pkey = formName+"_"+pageName;
		Map mapCache = (Map)CacheHelper.getInstance().getIusParamCache(pkey);
		if(ToolsUtil.isEmpty(mapCache)){
			throw new BusinessException("缓存数据中未找到key->" + pkey);
		}
		
		// The cached entry's sysName decides the datasource and therefore the service bean;
		// analyzeParams output is merged over paramMap.
		String datasource = String.valueOf(mapCache.get("sysName"));
		Map params = IUSRequestParams.analyzeParams(mapCache, paramMap);
		paramMap.putAll(params);

		//日志中不输出接口密码
		Map<String, Object> logParams = new HashMap<String, Object>(paramMap);
		logParams.remove("sysPass");
		log.info("请求参数："+logParams);
		InterfaceRegister rpcEntity = new InterfaceRegister();
		rpcEntity.setAddress("127.0.0.1");
		rpcEntity.setCallType("socket");
		entity = LoadRpcService.service().doServiceClient(getBeanId(datasource), "dymicSql", paramMap, rpcEntity);
		log.info("返回结果："+JSONObject.fromObject(entity));
		return entity;
	}
	
	/**
	 * <p>
	 * 自定义SQL查询方法。
	 * </p>
	 * @param sql
	 * @return 返回List集合。
	 * @throws BusinessException
	 */
	public Object  select(String sql, int pageIndex, int pageSize) throws BusinessException {

		log.info("执行自定义SQL："+sql);
		log.info("分页查询参数：pageIndex="+ pageIndex +",pageSize="+ pageSize);
		// The raw SQL travels as the dyncSql parameter of the ByObjInfo statement. The result
		// cache is off so each call hits the database.
		MethodParam params = new MethodParam("ByObjInfo", "", "", "com.norvevo.ius.sql.DymicMapper");
		params.setParams("dyncSql", sql);
		params.setResultCache(false);
		// Points the DAO call at the default datasource; the datasource argument of the other
		// overloads plays no part here.
		DynamicDataSourceHolder.putDataSource(DynamicDataSource.getInstance().getDefaultDataSourceKey());
		
		// Paging needs both values above zero. For example, pageIndex 1 with pageSize 0 falls
		// through to an unpaged select of every row.
		if(pageSize > 0 && pageIndex > 0) {
			params.setPageIndex(pageIndex);
			params.setPageSize(pageSize);
			return iusPubDao.pageSelect(params);
		}
		
		return iusPubDao.select(params);
	}
	
	/**
	 * <p>
	 * 自定义SQL查询方法。
	 * </p>
	 * @param sql
	 * @return 返回List集合。
	 * @throws BusinessException
	 */
	public Object  selectLinked(String sql, int pageIndex, int pageSize) throws BusinessException {

		log.info("执行自定义SQL："+sql);
		log.info("分页查询参数：pageIndex="+ pageIndex +",pageSize="+ pageSize);
		// Same flow as select(sql, ...), but uses the ByLinkedObjInfo statement.
		MethodParam params = new MethodParam("ByLinkedObjInfo", "", "", "com.norvevo.ius.sql.DymicMapper");
		params.setParams("dyncSql", sql);
		params.setResultCache(false);
		DynamicDataSourceHolder.putDataSource(DynamicDataSource.getInstance().getDefaultDataSourceKey());
		
		if(pageSize > 0 && pageIndex > 0) {
			params.setPageIndex(pageIndex);
			params.setPageSize(pageSize);
			return iusPubDao.pageSelect(params);
		}
		
		return iusPubDao.select(params);
	}
	
	/**
	 * <p>
	 * 自定义SQL查询方法。当pageSize、pageIndex大于0分页，其它则不分页
	 * </p>
	 * @param datasource
	 * @param sql
	 * @return 返回List集合。
	 * @throws BusinessException
	 */
	public Object select(String datasource, String sql, int pageIndex, int pageSize) throws BusinessException {
		// A null or empty name falls back to the default key. If the cache holds
		// "rpc_datasource_slave" plus the name, the read is redirected. For example, "order"
		// becomes "slaveorder" when "rpc_datasource_slaveorder" is cached; names already starting
		// with "slave" are kept.
		datasource = StrUtil.doNull(datasource, DynamicDataSource.getInstance().getDefaultDataSourceKey());
		if(StrUtil.isNotNull(datasource) && !datasource.startsWith("slave")) {
			if (LoadCacheFactory.getInstance().getCacheManager("").checkCacheObject("rpc_datasource_slave"+datasource)) {
				datasource = "slave"+datasource;
			}
		}
		log.info("通过数据源[{}]执行自定义SQL：{} 分页查询参数：pageIndex={},pageSize={}", datasource, sql, pageIndex, pageSize);
		try {
			// Paged queries run as a SelectDatasourceCall on ScheduledExecutor, and future.get
			// blocks until it finishes. Unpaged queries go straight to ConnctionData on the
			// calling thread.
			if(pageSize > 0 && pageIndex > 0) {
				SelectDatasourceCall call = new SelectDatasourceCall(sql, datasource, pageIndex, pageSize);
				Future<Object> future = ScheduledExecutor.instance().submitObj(call);
				return future.get();
			}
			
			return ConnctionData.getInstance().selectListInfo(datasource, sql);
		}catch (Exception e) {
			log.error("执行sql="+sql+";执行失败:"+e.getMessage());
			return null;
		}
	}
	
	/**
	 * <p>
	 * 自定义SQL查询方法，通过异步任务执行。
	 * </p>
	 * @param datasource
	 * @param sql
	 * @return 返回List集合。
	 * @throws BusinessException
	 */
	public Object selectLinked(String datasource, String sql, int pageIndex, int pageSize) throws BusinessException {
		datasource = StrUtil.doNull(datasource, DynamicDataSource.getInstance().getDefaultDataSourceKey());
		if(StrUtil.isNotNull(datasource) && !datasource.startsWith("slave")) {
			if (LoadCacheFactory.getInstance().getCacheManager("").checkCacheObject("rpc_datasource_slave"+datasource)) {
				datasource = "slave"+datasource;
			}
		}
		log.info("通过数据源[{}]执行自定义SQL：{} 分页查询参数：pageIndex={},pageSize={}", datasource, sql, pageIndex, pageSize);
		try {
			// Unlike select, this always goes through the executor, even with zero paging values,
			// and passes the extra true flag to SelectDatasourceCall.
			SelectDatasourceCall call = new SelectDatasourceCall(sql, datasource, pageIndex, pageSize, true);
			Future<Object> future = ScheduledExecutor.instance().submitObj(call);
			return future.get();
		}catch (Exception e) {
			log.error("执行sql="+sql+";执行失败:"+e.getMessage());
			return null;
		}
	}
	
	/**
	 * <p>
	 * 自定义SQL查询方法。
	 * </p>
	 * @param sql
	 * @return 返回Map集合。
	 * @throws BusinessException
	 */
	public Map selectInfo(String sql) throws BusinessException {

		log.info("执行自定义SQL："+sql);
		// Returns a single row from the default datasource as a Map through selectSingle.
		MethodParam params = new MethodParam("ByObjInfo", "", "", "com.norvevo.ius.sql.DymicMapper");
		params.setParams("dyncSql", sql);
		params.setResultCache(false);
		DynamicDataSourceHolder.putDataSource(DynamicDataSource.getInstance().getDefaultDataSourceKey());
		
		return (Map)iusPubDao.selectSingle(params);
	}
	
	/**
	 * <p>
	 * 自定义SQL查询方法。
	 * </p>
	 * @param datasource
	 * @param sql
	 * @return 返回Map集合。
	 * @throws BusinessException
	 */
	public Map selectInfo(String datasource, String sql) throws BusinessException {

		log.info("通过数据源["+datasource+"]执行自定义SQL："+sql);
		try {
			// The "select" type lets getConnection apply the slave redirect. A SQLException is
			// logged and yields null.
			Connection con = getConnection(datasource, "select");
			return ConnctionData.getInstance().selectInfo(con, sql);
		} catch (SQLException e) {
			log.error("执行sql="+sql+";执行失败:"+e.getMessage());
			return null;
		}
	}

	/**
	 * <p>
	 * 自定义SQL查询方法。
	 * </p>
	 * @param sql
	 * @return long
	 */
	public long countInfo(String sql) {

		log.info("执行自定义SQL："+sql);
		MethodParam params = new MethodParam("ByObjInfo", "", "", "com.norvevo.ius.sql.DymicMapper");
		params.setParams("dyncSql", sql);
		params.setResultCache(false);
		DynamicDataSourceHolder.putDataSource(DynamicDataSource.getInstance().getDefaultDataSourceKey());
		
		// The count runs on the default datasource through the same ByObjInfo statement.
		return iusPubDao.count(params);
	}
	
	/**
	 * <p>
	 * 自定义SQL查询方法。
	 * </p>
	 * @param datasource
	 * @param sql
	 * @return long
	 */
	public long countInfo(String datasource, String sql) {

		log.info("通过数据源["+datasource+"]执行自定义SQL："+sql);
		try {
			Connection con = getConnection(datasource, "select");
			return ConnctionData.getInstance().selectCount(con, sql);
		} catch (SQLException e) {
			log.error("执行sql="+sql+";执行失败:"+e.getMessage());
			// A SQLException yields 0, which callers cannot tell apart from an empty count.
			return 0l;
		}
	}
	
	/**
	 * <p>
	 * 单表新增、修改、保存等方法。建议只限单表操作使用或单模型操作。
	 * </p>
	 * @param saveObjName 操作模型名称。
	 * @param paramsMap 传递操作模型请求参数（where后面条件参数使用Map传递，以｛列名：参数值｝形式封装）。
	 * @param isTransaction 是否事物操作（false为普通方式操作）
	 * @return 返回ResultEntity结果集。
	 * @throws BusinessException
	 */
	public ResultEntity saveInvoke(String saveObjName, Map<String, Object> paramsMap, boolean isTransaction) throws BusinessException {
		ParamsVo vo = new ParamsVo();
		if (null != paramsMap && paramsMap.size() > 0) {
			vo.setParams(paramsMap);
		}
		vo.setKey("iusTransaction");
		vo.setParams("resultType", "processSql");
		vo.setParams("modelTypes", saveObjName);
		if (null == paramsMap || !paramsMap.containsKey("datasource")) {
			vo.setParams("datasource", DynamicDataSource.getInstance().getDefaultDataSourceKey());
		}
		
		log.info("请求参数："+vo.getParams());
		ResultEntity res = null;
		// isTransaction picks the proxy's saveInvoke path; otherwise the request takes the same
		// doInvoke path as a query, with resultType "processSql".
		if (isTransaction) {
			res= (ResultEntity)iusProxyManager.saveInvoke(vo);
		} else {
			res= (ResultEntity)iusProxyManager.doInvoke(vo);
		}
		
		return res;
	}
	
	/**
	 * <p>
	 * 自定义SQL新增、修改、保存等方法。
	 * </p>
	 * @param sql
	 * @return 返回true、false。
	 * @throws BusinessException
	 */
	public boolean saveInvoke(String sql) throws BusinessException {

		// The SQL goes in as execSql of the ByDymicSql statement, runs through edit on the default
		// datasource, and returns the DAO's boolean.
		MethodParam params = new MethodParam("ByDymicSql", "", "", "com.norvevo.ius.sql.DymicMapper");
		params.setParams("execSql", sql);
		DynamicDataSourceHolder.putDataSource(DynamicDataSource.getInstance().getDefaultDataSourceKey());
		return iusPubDao.edit(params);
	}
	
	/**
	 * <p>
	 * 自定义SQL新增、修改、保存等方法。
	 * </p>
	 * @param datasource 本次查询数据源名称。
	 * @param sql
	 * @return 返回true、false。
	 * @throws BusinessException
	 */
	public boolean saveInvoke(String datasource, String sql) throws BusinessException {

		log.info("通过数据源["+datasource+"]执行自定义SQL："+sql);
		try {
			// The "exe" type skips the slave redirect, so writes reach the named datasource
			// itself.
			Connection con = getConnection(datasource, "exe");
			return ConnctionData.getInstance().execute(con, sql);
		} catch (SQLException e) {
			log.error("执行sql="+sql+";执行失败:"+e.getMessage());
			return false;
		}
	}
	
	/**
	 * <p>
	 * 支持批量自定义SQL新增、修改、保存等方法（多条SQL以分号分隔）。
	 * </p>
	 * @param datasource 本次查询数据源名称。
	 * @param sql
	 * @return 返回true、false。
	 * @throws BusinessException
	 */
	public boolean saveBatchInvoke(String datasource, String sql) throws BusinessException {

		log.info("通过数据源["+datasource+"]执行自定义SQL："+sql);
		try {
			Connection con = getConnection(datasource, "exe");
			// String.split drops trailing empty pieces. For example, "a;b;" becomes ["a","b"]. A
			// semicolon inside a SQL literal also splits the text.
			List<String> sqls = Arrays.asList(sql.split(";"));
			return ConnctionData.getInstance().execute(con, sqls);
		} catch (SQLException e) {
			log.error("执行sql="+sql+";执行失败:"+e.getMessage());
			return false;
		}
	}
	
	/**
	 * <p>
	 * 单表新增、修改、保存等方法。建议只限单表操作使用或单模型操作。
	 * </p>
	 * @param datasource 本次查询数据源名称。
	 * @param saveObjName 操作模型名称。
	 * @param paramsMap 传递操作模型请求参数（where后面条件参数使用Map传递，以｛列名：参数值｝形式封装）。
	 * @return 返回ResultEntity结果集。
	 * @throws BusinessException
	 */
	public ResultEntity saveInvoke(String datasource, String saveObjName, Map<String, Object> paramsMap) throws BusinessException {
		// paramsMap must be non-null and is changed in place, including the added sysPass.
		paramsMap.put("datasource", datasource);
		paramsMap.put("modelTypes", saveObjName);
		//此参数直接写死，如：是需要执行自定义SQL，需要引入改方法改造该方法
		paramsMap.put("resultType", "processSql");
		if (StrUtil.isNull(String.valueOf(paramsMap.get("sqlKeyId")))) {
			paramsMap.put("sqlKeyId", "sqlKeyId");
		}
		paramsMap.put("sysPass", ConfigUtil.getInstance().interfacePass());
		//日志中不输出接口密码
		Map<String, Object> logParams = new HashMap<String, Object>(paramsMap);
		logParams.remove("sysPass");
		log.info("请求参数："+logParams);
		
		//请求rpc服务
		InterfaceRegister rpcEntity = new InterfaceRegister();
		rpcEntity.setAddress("127.0.0.1");
		rpcEntity.setCallType("socket");
		return LoadRpcService.service().doServiceClient(getBeanId(datasource), "dymicSql", paramsMap, rpcEntity);
	}
	
	/**
	 * <p>
	 * 日志记录方法。
	 * </p>
	 * @param logParams 日志状态参数信息，logOperatorUser：请求人账号，logReqIp：服务器标识。
	 * @param logDetails 本次请求数据变更详细明细。
	 * @param infoId 本次变更请求受影响的变更记录集合。
	 * @param objName 请求服务操作模型标识。
	 * @return 无返回值。
	 */
	protected void writeLogs(Map<String,String> logParams, Map<String,String> logDetails,
			String infoId, String objName) {
		// A bean named customLogsPlugin takes precedence over the injected default; either way it
		// must implement LogsPlugin for the cast below.
		Object objPlugin = SpringContextLoader.getBean("customLogsPlugin");
		if (null == objPlugin) {
			objPlugin = defalutLogsPlugin;
		}
		
		// logParams must be non-null. Missing keys pass null to the plugin, and extraParams is
		// always sent as an empty string.
		String dataDimension = logParams.get("logDataDimension");
		String dataType = logParams.get("logDataType");
		String operateType = logParams.get("logOperateType");
		String logIp = logParams.get("logReqIp");
		String loguser = logParams.get("logOperatorUser");
		((LogsPlugin)objPlugin).writeLogs(logIp, loguser, objName, dataDimension, dataType, operateType, infoId, "", logDetails);
	}
	
	/*
	 * <p>spring创建对象后初始化方法。</p>
	 */
	public void init() {
		// Publishes this object as the static singleton; it is meant to run after the setters have
		// injected the proxy, DAO and default log plugin.
		instance = this;
	}
	
	/*
	 * <p>调用释放Ius插件单利对象。</p>
	 * @return 返回单例对象。
	 */
	public static IusPluginUtil getInstance() {
		return instance;
	}

	public void setIusProxyManager(ProxyManager iusProxyManager) {
		this.iusProxyManager = iusProxyManager;
	}

	public void setIusPubDao(IDao iusPubDao) {
		this.iusPubDao = iusPubDao;
	}
	
	public IDao getIusPubDao() {
		return iusPubDao;
	}

	public void setDefalutLogsPlugin(LogsPlugin defalutLogsPlugin) {
		this.defalutLogsPlugin = defalutLogsPlugin;
	}

	/**
	 * 解析加载获取rpc对应service配置ID
	 * @param datasourceName 查询数据源名称。
	 * @return String
	 */
	private String getBeanId(String datasourceName) {
		// Bean choice: an empty name gives "iusService", "cms" gives "websiteService", and another
		// name like "crm" gives "crmService" only if "interfaceRegister_crmService" is cached,
		// else "iusService".
		String beanId = "iusService";
		if (StrUtil.isNotNull(datasourceName)) {
			if ("cms".equals(datasourceName)) {
				beanId = "websiteService";
			} else {
				beanId = datasourceName+"Service";
				if (!isExites(beanId)) {
					beanId = "iusService";
				}
			}
		}
		return beanId;
    }

	/**
	 * 判断配置中是否设置了指定的object对象。
	 * @param beanId 对象标识。
	 * @return boolean
	 */
	private boolean isExites(String beanId) {
		if (StrUtil.isNull(beanId)) {
			return false;
		}
		
		// A service bean counts as existing when its "interfaceRegister_" entry is present in the
		// default cache manager.
		String cacheKey = "interfaceRegister_"+beanId;
		return LoadCacheFactory.getInstance().getCacheManager("").checkCacheObject(cacheKey);
	}
	
	/**
	 * <p>
	 * 获取数据源连接
	 * </p>
	 * @param datasource 数据源名称。
	 * @param exeType 类型（select/exe）。
	 * @return Connection
	 * @throws SQLException 
	 */
	private Connection getConnection(String datasource, String exeType) throws SQLException {
		DruidDataSource dataSource = null;
		
		// Only reads get the default-name fallback and the slave redirect; for "exe" the name is
		// used as given.
		if("select".equals(exeType)) {
			datasource = StrUtil.doNull(datasource, DynamicDataSource.getInstance().getDefaultDataSourceKey());
			if(StrUtil.isNotNull(datasource) && !datasource.startsWith("slave")) {
				if (LoadCacheFactory.getInstance().getCacheManager("").checkCacheObject("rpc_datasource_slave"+datasource)) {
					datasource = "slave"+datasource;
				}
			}
		}
		
		// On first use of a datasource, its RpcDatasource settings are read from the
		// "rpc_datasource_" cache entry and registered with DynamicDataSource. A missing entry or
		// a failed registration throws BusinessException.
		if(!DynamicDataSource.getInstance().checkDataSource(datasource)){
			Object obj = LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey(
					"rpc_datasource_"+datasource);
			if(null == obj){
				throw new BusinessException("获取数据源["+datasource+"]失败！");
			}
			
			RpcDatasource rds = (RpcDatasource)obj;
			
			if(!DynamicDataSource.getInstance().addDataSource(datasource, rds.getDriverClassName(),
	                rds.getJdbcUrl(), rds.getJdbcUsername(), rds.getJdbcPassword())) {
				throw new BusinessException("连接数据源["+datasource+"]失败！");
			}
		}
		
		dataSource = DynamicDataSource.getInstance().getDataSource(datasource);
		// Borrows a connection from the Druid pool registered under the resolved name.
		return dataSource.getConnection();
	}
}
