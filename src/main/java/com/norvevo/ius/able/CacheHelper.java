/*
 * Keeps one cache manager per cache name and sends page-parameter reads and writes either to the
 * Redis helper or to the local default cache. getCache and getCacheInfo fill in the default name
 * "iusparamcache" before asking the synchronized getEhcacheManager, so every caller of a given
 * name shares one manager.
 */
package com.norvevo.ius.able;

import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.ehcache.EhcacheManagerImpl;
import com.norvevo.cache.service.impl.redis.JedisSsoUtil;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.Map;

public class CacheHelper {
	private static CacheHelper instance = new CacheHelper();
	/**
	 * Cache name to manager. It is read and written only inside the synchronized
	 * getEhcacheManager.
	 */
	private static Map<String,CacheManager> ehcaches = new HashMap<String,CacheManager>();//存储对象组
	private CacheHelper(){}
	
	public static CacheHelper getInstance(){
		if(null == instance) instance = new CacheHelper();
		return instance;
	}
	
	/**
	 * 获取缓存管理对象
	 * @param cacheName 缓存名称
	 * @return
	 */
	public CacheManager getCache(String cacheName){
		cacheName = StrUtil.doNull(cacheName, "iusparamcache");
		return getEhcacheManager(cacheName);
	}
	
	/**
	 * 从缓存中获取信息对象
	 * @param key 查询的主键
	 * @param cacheName 缓存名称
	 * @return
	 */
	public Object getCacheInfo(String key,String cacheName){
		cacheName = StrUtil.doNull(cacheName, "iusparamcache");
		// Reads through the manager's clone lookup, whereas getIusParamCache reads with
		// getCacheObjectByKey.
		return getEhcacheManager(cacheName).getCacheCloneByKey(key);
	}
	
	private synchronized CacheManager getEhcacheManager(String cacheName){
		CacheManager cacheManager = null;
		// A manager is built and registered only on the first request for a name, and later calls
		// return that same instance.
		if(null == ehcaches.get(cacheName)){
			cacheManager = new EhcacheManagerImpl();
			cacheManager.setCacheName(cacheName);
			ehcaches.put(cacheName, cacheManager);
		}
		
		return ehcaches.get(cacheName);
	}

	public Object getIusParamCache(String key) {
		// The Redis switch is checked on every call, and reads and writes take the same branch, so
		// an entry is only found in the store it was written to.
		if (JedisSsoUtil.getInstance().isRedisCache()) {
			return JedisSsoUtil.getInstance().getIusparamcacheByFileId(key);
		}
		// Passes an empty name and leaves it to StrUtil.doNull in getCache to supply the default
		// cache name.
		return getCache("").getCacheObjectByKey(key);
	}

	public void setIusParamCache(String key, Map<String, String> params) {
		if (JedisSsoUtil.getInstance().isRedisCache()) {
			JedisSsoUtil.getInstance().setIusparamcache(key, params);
		} else {
			getCache("").createCacheObject(key, params);
		}
	}
}
