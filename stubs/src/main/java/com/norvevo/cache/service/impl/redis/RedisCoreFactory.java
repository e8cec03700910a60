/* Stand-in for the framework's Redis connection factory: a JedisPool on redis.host/redis.port
   (config.properties, default 127.0.0.1:6379). */
package com.norvevo.cache.service.impl.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.NumberUtils;
import com.norvevo.tools.StrUtil;

public class RedisCoreFactory {
	private static RedisCoreFactory instance;
	private final JedisPool pool;

	private RedisCoreFactory() {
		ConfigUtil cfg = ConfigUtil.getInstance();
		String host = StrUtil.doNull(cfg.getLocalByKey("config.properties", "redis.host"), "127.0.0.1");
		int port = NumberUtils.getInt(cfg.getLocalByKey("config.properties", "redis.port"), 6379);
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxWaitMillis(10000);
		pool = new JedisPool(config, host, port);
	}

	public static synchronized RedisCoreFactory getInstance() {
		if (instance == null) {
			instance = new RedisCoreFactory();
		}
		return instance;
	}

	/** A pooled connection (database 0); give it back with returnResource. */
	public Jedis getJedis() {
		return pool.getResource();
	}

	/** A pooled connection with database db selected. */
	public Jedis getJedis(int db) {
		Jedis jedis = pool.getResource();
		jedis.select(db);
		return jedis;
	}

	/** Gives the connection back to the pool; null is ignored. */
	public void returnResource(Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}
}
