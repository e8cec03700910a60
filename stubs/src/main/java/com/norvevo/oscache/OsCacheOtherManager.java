/* Stand-in for the framework's registry of named in-memory caches: the same name gives the same cache. */
package com.norvevo.oscache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OsCacheOtherManager {
	private static final OsCacheOtherManager instance = new OsCacheOtherManager();
	private final Map<String, BaseOsCache> caches = new ConcurrentHashMap<String, BaseOsCache>();

	private OsCacheOtherManager() {}

	public static OsCacheOtherManager getInstance() {
		return instance;
	}

	/** The cache of that name; made on first use with entries living the given seconds. */
	public BaseOsCache getBaseOsCache(String name, int seconds) {
		return caches.computeIfAbsent(String.valueOf(name), n -> new BaseOsCache(seconds));
	}
}
