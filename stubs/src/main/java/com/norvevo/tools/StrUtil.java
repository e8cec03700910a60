/* Stand-in for the framework's string helpers; null, "" and the literal "null" count as null. */
package com.norvevo.tools;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class StrUtil {

	public static boolean isNull(String s) {
		return s == null || s.isEmpty() || "null".equals(s);
	}

	public static boolean isNotNull(String s) {
		return !isNull(s);
	}

	/** s, or def when s is null-ish. */
	public static String doNull(String s, String def) {
		return isNull(s) ? def : s;
	}

	/** True for null, "", an empty Collection, Map or array. */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	/** Joins the items, each wrapped in quote, with sep: {a,b} -> 'a','b'. */
	public static String strArrayToStr(String[] a, String sep, String quote) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(quote).append(a[i]).append(quote);
		}
		return sb.toString();
	}
}
