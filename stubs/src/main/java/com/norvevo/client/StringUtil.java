/* Stand-in for the framework client's name helpers: snake_case <-> camelCase. */
package com.norvevo.client;

public class StringUtil {

	/** "table_name" (any case) -> "tableName". */
	public static String toCamelNamed(String s) {
		StringBuilder sb = new StringBuilder();
		for (String part : s.split("_")) {
			if (part.isEmpty()) {
				continue;
			}
			if (sb.length() == 0) {
				sb.append(part.toLowerCase());
			} else {
				sb.append(part.substring(0, 1).toUpperCase()).append(part.substring(1).toLowerCase());
			}
		}
		return sb.toString();
	}

	/** "tableName" -> "table_name"; a leading capital gives no leading "_"; null gives "". */
	public static String upperCharToUnderLine(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c >= 'A' && c <= 'Z') {
				sb.append('_').append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		if (sb.length() > 0 && sb.charAt(0) == '_') {
			sb.deleteCharAt(0);
		}
		return sb.toString();
	}
}
