/* Stand-in for the user centre's checking helpers; null, "" and the literal "null" count as null. */
package com.norvevo.uct.common;

import com.norvevo.tools.StrUtil;

public class ToolsUtil {

	/** True for null, "", an empty Collection, Map or array. */
	public static boolean isEmpty(Object o) {
		return StrUtil.isEmpty(o);
	}

	public static boolean isNull(String s) {
		return StrUtil.isNull(s);
	}

	public static boolean isNotNull(String s) {
		return !StrUtil.isNull(s);
	}
}
