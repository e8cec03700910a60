/* Stand-in for the framework's Redis cache: one Redis hash per cache name, values stored as text
   (Strings as they are, anything else as JSON); entries with a time to live are "<name>:<key>" keys. */
package com.norvevo.cache.service.impl.redis;

import redis.clients.jedis.Jedis;

import com.alibaba.fastjson.JSON;
import com.norvevo.cache.service.CacheManager;

public class RedisManagerImpl implements CacheManager {
	private String cacheName;

	@Override
	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	private static String text(Object value) {
		return value instanceof String ? (String) value : JSON.toJSONString(value);
	}

	private String ttlKey(String key) {
		return cacheName + ":" + key;
	}

	@Override
	public boolean createCacheObject(String key, Object value) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			jedis.del(ttlKey(key));
			jedis.hset(cacheName, key, text(value));
			return true;
		}
	}

	@Override
	public boolean createCacheObject(String key, Object value, int expireSeconds) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			jedis.hdel(cacheName, key);
			jedis.setex(ttlKey(key), expireSeconds, text(value));
			return true;
		}
	}

	@Override
	public Object getCacheObjectByKey(String key) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			String value = jedis.hget(cacheName, key);
			return value != null ? value : jedis.get(ttlKey(key));
		}
	}

	/** Every read gives a fresh String, so the value itself is the copy. */
	@Override
	public Object getCacheCloneByKey(String key) {
		return getCacheObjectByKey(key);
	}

	@Override
	public boolean checkCacheObject(String key) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			return jedis.hexists(cacheName, key) || jedis.exists(ttlKey(key));
		}
	}

	@Override
	public boolean removeCacheObject(String key) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			return jedis.hdel(cacheName, key) + jedis.del(ttlKey(key)) > 0;
		}
	}

	/** Drops the space's hash (entries with a time to live run out by themselves). */
	@Override
	public void removeAll() {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			jedis.del(cacheName);
		}
	}
}
