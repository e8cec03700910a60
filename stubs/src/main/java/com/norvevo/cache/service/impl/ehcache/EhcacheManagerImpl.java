/* Stand-in for the framework's Ehcache cache: one region of Ehcache 2.6's CacheManager singleton per
   cache name (shared with LoadCacheFactory); entries never expire unless given a time to live. */
package com.norvevo.cache.service.impl.ehcache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import com.norvevo.cache.service.CacheManager;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class EhcacheManagerImpl implements CacheManager {
	private static final String DEFAULT = "apachecache";
	private String cacheName = DEFAULT;

	/** "" and null name the default space "apachecache". */
	public static String regionName(String name) {
		return name == null || name.isEmpty() ? DEFAULT : name;
	}

	@Override
	public void setCacheName(String cacheName) {
		this.cacheName = regionName(cacheName);
	}

	private Ehcache region() {
		// Ehcache's create gives back the process-wide singleton, so this configuration only
		// counts on the first call.
		net.sf.ehcache.CacheManager mgr = net.sf.ehcache.CacheManager.create(new Configuration().updateCheck(false));
		Ehcache cache = mgr.getEhcache(cacheName);
		if (cache == null) {
			// A heap size of 0 means no limit in Ehcache 2, and addCacheIfAbsent returns the
			// region already registered under this name if another call added one first.
			cache = mgr.addCacheIfAbsent(new Cache(new CacheConfiguration(cacheName, 0).eternal(true)));
		}
		return cache;
	}

	@Override
	public boolean createCacheObject(String key, Object value) {
		region().put(new Element(key, value));
		return true;
	}

	@Override
	public boolean createCacheObject(String key, Object value, int expireSeconds) {
		region().put(new Element(key, value, Boolean.FALSE, 0, expireSeconds));
		return true;
	}

	@Override
	public Object getCacheObjectByKey(String key) {
		Element e = region().get(key);
		return e == null ? null : e.getObjectValue();
	}

	@Override
	public Object getCacheCloneByKey(String key) {
		return copy(getCacheObjectByKey(key));
	}

	@Override
	public boolean checkCacheObject(String key) {
		return region().get(key) != null;
	}

	@Override
	public boolean removeCacheObject(String key) {
		return region().remove(key);
	}

	@Override
	public void removeAll() {
		region().removeAll();
	}

	/** Deep copy through serialization; maps and lists that cannot be serialized are copied one level. */
	private static Object copy(Object value) {
		if (value == null || value instanceof String) {
			return value;
		}
		if (value instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			} catch (Exception e) {
				// falls through to the one-level copy
			}
		}
		if (value instanceof Map) {
			return new HashMap((Map) value);
		}
		if (value instanceof List) {
			return new ArrayList((List) value);
		}
		return value;
	}
}
