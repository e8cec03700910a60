/* Stand-in for the framework's settings reader: classpath properties files (config.properties, custom-method.properties,
   api-sign.properties, messages.properties) read as UTF-8 and cached; a missing file or key gives null. */
package com.norvevo.tools;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigUtil {
	private static final String CONFIG = "config.properties";
	private static final ConfigUtil INSTANCE = new ConfigUtil();
	private final Map<String, Properties> files = new ConcurrentHashMap<String, Properties>();

	public static ConfigUtil getInstance() {
		return INSTANCE;
	}

	/** The properties of a classpath file, or null if it is missing or unreadable. */
	private Properties load(String file) {
		Properties p = files.get(file);
		if (p != null) {
			return p;
		}
		InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream(file);
		if (in == null) {
			return null;
		}
		p = new Properties();
		try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (Exception e) {
			return null;
		}
		files.put(file, p);
		return p;
	}

	public String getValueByKey(String file, String key) {
		Properties p = load(file);
		return p == null ? null : p.getProperty(key);
	}

	/** Key of config.properties. */
	public String getValueByKey(String key) {
		return getValueByKey(CONFIG, key);
	}

	public String getLocalByKey(String file, String key) {
		return getValueByKey(file, key);
	}

	/** The whole file as a Map, or null if it is missing. */
	public Map<String, String> getLocalByKey(String file) {
		Properties p = load(file);
		if (p == null) {
			return null;
		}
		Map<String, String> m = new HashMap<String, String>();
		for (String k : p.stringPropertyNames()) {
			m.put(k, p.getProperty(k));
		}
		return m;
	}

	/** Key of config.properties. */
	public String findValueByKey(String key) {
		return getValueByKey(CONFIG, key);
	}

	/** The shared inter-service password (config.properties key interface_pass). */
	public String interfacePass() {
		return getValueByKey(CONFIG, "interface_pass");
	}
}
