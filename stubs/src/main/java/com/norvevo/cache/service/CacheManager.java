/* Stand-in for the framework's cache interface: one named space of key/value entries. */
package com.norvevo.cache.service;

public interface CacheManager {
	void setCacheName(String cacheName);

	/** Put or overwrite; true on success. */
	boolean createCacheObject(String key, Object value);

	/** Put or overwrite with a time to live in seconds. */
	boolean createCacheObject(String key, Object value, int expireSeconds);

	Object getCacheObjectByKey(String key);

	/** A copy of the value that the caller may change. */
	Object getCacheCloneByKey(String key);

	boolean checkCacheObject(String key);

	boolean removeCacheObject(String key);

	void removeAll();
}
