/* Stand-in for the framework's cache factory: one Ehcache-backed CacheManager per space name
   ("" and null are the default space "apachecache"). */
package com.norvevo.cache.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.ehcache.EhcacheManagerImpl;

public class LoadCacheFactory {
	private static final LoadCacheFactory instance = new LoadCacheFactory();
	private final Map<String, CacheManager> spaces = new ConcurrentHashMap<String, CacheManager>();

	private LoadCacheFactory() {}

	public static LoadCacheFactory getInstance() {
		return instance;
	}

	public CacheManager getCacheManager(String spaceName) {
		String name = EhcacheManagerImpl.regionName(spaceName);
		return spaces.computeIfAbsent(name, n -> {
			EhcacheManagerImpl m = new EhcacheManagerImpl();
			m.setCacheName(n);
			return m;
		});
	}
}
