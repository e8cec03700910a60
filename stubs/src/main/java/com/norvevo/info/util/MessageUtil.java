/* Stand-in for the info server's message helpers: table-metadata cache keys and texts from the
   classpath bundle messages.properties (read through ConfigUtil; MessageFormat arguments). */
package com.norvevo.info.util;

import java.text.MessageFormat;

import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;

public class MessageUtil {

	/** sysName + "_" + sortCode + suffix; just sortCode + suffix when sysName is null-ish. */
	public static String getTableCacheKey(String sortCode, String sysName, String suffix) {
		return (StrUtil.isNull(sysName) ? "" : sysName + "_") + sortCode + suffix;
	}

	/** The text of code filled with args, or defaultMsg when the bundle or the code is missing. */
	public static String getMessage(String code, String[] args, String defaultMsg) {
		String pattern = ConfigUtil.getInstance().getValueByKey("messages.properties", code);
		return pattern == null ? defaultMsg : MessageFormat.format(pattern, (Object[]) args);
	}
}
