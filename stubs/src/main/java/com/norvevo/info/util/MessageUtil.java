/* Stand-in for the info server's message helpers: table-metadata cache keys and texts from the
   classpath bundle messages.properties (UTF-8, MessageFormat arguments). */
package com.norvevo.info.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import com.norvevo.tools.StrUtil;

public class MessageUtil {
	private static volatile Properties messages;

	/** sysName + "_" + sortCode + suffix; just sortCode + suffix when sysName is null-ish. */
	public static String getTableCacheKey(String sortCode, String sysName, String suffix) {
		return (StrUtil.isNull(sysName) ? "" : sysName + "_") + sortCode + suffix;
	}

	/** The text of code filled with args, or defaultMsg when the bundle or the code is missing. */
	public static String getMessage(String code, String[] args, String defaultMsg) {
		String pattern = load().getProperty(code);
		if (pattern == null) {
			return defaultMsg;
		}
		return MessageFormat.format(pattern, (Object[]) args);
	}

	private static Properties load() {
		Properties p = messages;
		if (p == null) {
			p = new Properties();
			InputStream in = MessageUtil.class.getClassLoader().getResourceAsStream("messages.properties");
			if (in != null) {
				try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					p.load(r);
				} catch (Exception e) {
					p = new Properties();
				}
			}
			messages = p;
		}
		return p;
	}
}
