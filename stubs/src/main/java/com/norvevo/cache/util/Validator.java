/* Stand-in for the framework's checking helpers; null, "" and the literal "null" count as null. */
package com.norvevo.cache.util;

import java.io.File;

import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

public class Validator {

	public static boolean isNull(String s) {
		return StrUtil.isNull(s);
	}

	public static boolean isNotNull(String s) {
		return !StrUtil.isNull(s);
	}

	/** True for null or an empty array. */
	public static boolean isNull(String[] a) {
		return a == null || a.length == 0;
	}

	/** True for null, "", an empty Collection, Map or array. */
	public static boolean isEmpty(Object o) {
		return StrUtil.isEmpty(o);
	}

	/** s, or def when s is null-ish. */
	public static String getDefaultStr(String s, String def) {
		return StrUtil.doNull(s, def);
	}

	/** Filesystem path of the classpath root (e.g. ".../WEB-INF/classes/"), ending in "/". */
	public static String getClassLoaderPath() {
		try {
			File root = new File(Validator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return root.getAbsolutePath().replace('\\', '/') + "/";
		} catch (Exception e) {
			throw new IllegalStateException("classpath root not found", e);
		}
	}

	/** Unique 32-hex id. */
	public static String generate() {
		return UUIDUtil.generateId();
	}
}
