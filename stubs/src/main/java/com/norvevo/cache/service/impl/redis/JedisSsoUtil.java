/* Stand-in for the framework's Redis helper for the parameter cache (hash "iusparamcache", rows as JSON)
   and for sign-in sessions (session = string key holding JSON, listed in a Redis list per space). */
package com.norvevo.cache.service.impl.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

import com.alibaba.fastjson.JSON;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DataMap;

public class JedisSsoUtil {
	private static final String PARAM_CACHE = "iusparamcache";
	private static final JedisSsoUtil instance = new JedisSsoUtil();

	private JedisSsoUtil() {}

	public static JedisSsoUtil getInstance() {
		return instance;
	}

	private static Jedis jedis() {
		return RedisCoreFactory.getInstance().getJedis();
	}

	/** Whether the "iusparamcache" rows live in Redis (redis.iusparamcache=T). */
	public boolean isRedisCache() {
		return "T".equalsIgnoreCase(ConfigUtil.getInstance().getLocalByKey("config.properties", "redis.iusparamcache"));
	}

	public void setIusparamcache(String key, Map<String, String> row) {
		try (Jedis j = jedis()) {
			j.hset(PARAM_CACHE, key, JSON.toJSONString(row));
		}
	}

	/** The stored row as a DataMap, or null. */
	public Object getIusparamcacheByFileId(String key) {
		String json;
		try (Jedis j = jedis()) {
			json = j.hget(PARAM_CACHE, key);
		}
		if (json == null) {
			return null;
		}
		DataMap row = new DataMap();
		row.putAll(JSON.parseObject(json));
		return row;
	}

	public void delIusparamcache(String key) {
		try (Jedis j = jedis()) {
			j.hdel(PARAM_CACHE, key);
		}
	}

	/** Deletes a session key. */
	public void removeCacheObject(String key) {
		try (Jedis j = jedis()) {
			j.del(key);
		}
	}

	/** A session's value (parsed when it is JSON), or null once it has expired. */
	public Object getCacheObjectByKey(String key) {
		String value;
		try (Jedis j = jedis()) {
			value = j.get(key);
		}
		if (value != null && (value.startsWith("{") || value.startsWith("["))) {
			try {
				return JSON.parse(value);
			} catch (RuntimeException e) {
				return value;
			}
		}
		return value;
	}

	/** Removes every occurrence of value from the list. */
	public void delListInfo(String listName, String value) {
		try (Jedis j = jedis()) {
			j.lrem(listName, 0, value);
		}
	}

	/** Every entry of the list (callers pass 0, 0); the list may be changed by the caller. */
	public List<String> getListForSpaceKey(String listName, int start, int end) {
		try (Jedis j = jedis()) {
			return new ArrayList<String>(j.lrange(listName, 0, -1));
		}
	}

	/** Removes field value from the Redis hash name. */
	public void delCacheNameForValue(String name, String value) {
		try (Jedis j = jedis()) {
			j.hdel(name, value);
		}
	}
}
