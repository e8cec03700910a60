/* Stand-in for the framework's id helpers: unique ids and random codes. */
package com.norvevo.tools;

import java.security.SecureRandom;
import java.util.UUID;

public class UUIDUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Unique 32-hex id. */
	public static String generateId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Unique 32-hex primary key. */
	public static String getPrimaryKey() {
		return generateId();
	}

	/** Random text of len characters: type "1" gives digits only, any other type letters and digits,
	    the letters upper case when c is upper case. */
	public static String getRandomStr(String type, int len, char c) {
		String chars = "1".equals(type) ? "0123456789" : "abcdefghijklmnopqrstuvwxyz0123456789";
		if (Character.isUpperCase(c)) {
			chars = chars.toUpperCase();
		}
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
