/* Stand-in for the framework's named in-memory cache: entries expire a fixed number of seconds after they are put. */
package com.norvevo.oscache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseOsCache {
	private final long lifeMillis;
	private final Map<String, Object[]> entries = new ConcurrentHashMap<String, Object[]>();

	BaseOsCache(int seconds) {
		this.lifeMillis = seconds * 1000L;
	}

	/** The value, or null when absent or expired. */
	public Object get(String key) {
		if (key == null) {
			return null;
		}
		Object[] e = entries.get(key);
		if (e == null) {
			return null;
		}
		if (System.currentTimeMillis() > (Long) e[1]) {
			entries.remove(key, e);
			return null;
		}
		return e[0];
	}

	public void put(String key, Object value) {
		if (key == null) {
			return;
		}
		entries.put(key, new Object[] { value, System.currentTimeMillis() + lifeMillis });
	}

	public void remove(String key) {
		if (key != null) {
			entries.remove(key);
		}
	}
}
