/*
 * Loads the rows of sys_param_manager into a cache at web-application start-up without blocking
 * start-up. contextInitialized starts a background thread running SetIusParamsCache, which waits
 * for SpringContextLoader to have a context and then queries the table through the iusPubDao bean.
 * Each row is stored under formName_pageName, either in Redis through JedisSsoUtil or in the
 * "iusparamcache" CacheManager. contextDestroyed interrupts that thread so a pending wait ends.
 */
package com.norvevo.ius.listener;

import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.JedisSsoUtil;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.tools.StrUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IusParamsListener implements ServletContextListener{
	private Logger log=LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Kept so contextDestroyed can interrupt the thread.
	 */
	private Thread loader;
	
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		loader = new Thread(new SetIusParamsCache());
		loader.start();
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		// Stops the loader thread if it is still waiting.
		if (null != loader) loader.interrupt();
	}
	
	class SetIusParamsCache implements Runnable{

		@Override
		public void run() {
			boolean keepTrying=true;
			do {
				try {
					// Polls every 2 seconds until the Spring context exists and the load succeeds.
					// `keepTrying` is cleared once loaded, so the load runs only once.
					if (null != SpringContextLoader.getContext()){
						setIusParamsCache();
						keepTrying=false;
					}else{
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							// The application is stopping.
							keepTrying=false;
						}							
					}	
				} catch (Exception e) {
					log.error("初始化IUS参数失败：",e);
					// A failed load is tried again after 2 seconds, until the application stops.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						keepTrying=false;
					}
				}
			} while (keepTrying);
		}
		
		/**
		 * 获取参数信息放到缓存中
		 */
		@SuppressWarnings("unchecked")
		private void setIusParamsCache(){
			log.info("IUS接口参数-数据加载缓存！");
			long startTime=System.currentTimeMillis();
			// Loads every row and column; each row map needs formName and pageName to build its
			// key.
			String execSql="select * from sys_param_manager";
			if (StrUtil.isNotNull(execSql)){
				// Hands the SQL text to the ByObjInfo statement of the DymicMapper namespace as
				// the parameter dyncSql.
				MethodParam params=new MethodParam("ByObjInfo","","","com.norvevo.ius.sql.DymicMapper");		
				params.setParams("dyncSql", execSql);	
				@SuppressWarnings("rawtypes")
				List list = getIusPubDao().select(params);
				if (!StrUtil.isEmpty(list)) {
					Map<String, String> map;
					String key;
					int count = list.size();
					for (int i = 0; i < count; i++) {
						map = (Map<String, String>) list.get(i);
						// For example, formName "order" and pageName "list" give the key
						// "order_list". Rows sharing both values map to the same key.
						key = map.get("formName") + "_" + map.get("pageName");
						setIusParamCache(key, map);
					}
					log.info("IUS接口参数-共计缓存加载("+count+"条)，执行时间="+(System.currentTimeMillis()-startTime)+"ms");
				}else {
					log.error("没有获取到ParamManager信息");
				}
			}
		}
		
		/**
		 * 设置Ius Param Cache
		 */
		private void setIusParamCache(String key,Map<String,String> params){
			// The storage target is checked again for each row, not once per load.
			if (JedisSsoUtil.getInstance().isRedisCache()){
				JedisSsoUtil.getInstance().setIusparamcache(key, params);
			}else{
				getCache().createCacheObject(key, params);
			}
		}
		
		private CacheManager cacheManager;

		private CacheManager getCache(){
			// Looked up lazily the first time a row goes to the non-Redis cache.
			if (null == cacheManager)
				cacheManager = LoadCacheFactory.getInstance().getCacheManager("iusparamcache");
			return cacheManager;
		}
		
		private IDao iusPubDao;
		private IDao getIusPubDao() {
			// Resolved from the Spring context on first use, which is why run waits for the
			// context before calling setIusParamsCache.
			if (null == iusPubDao)
				iusPubDao = (IDao) SpringContextLoader.getBean("iusPubDao");
			return iusPubDao;
		}
		
	}

}
