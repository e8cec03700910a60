/* Stand-in for the framework's id helpers: unique ids and random digit codes. */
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

	/** Random code of len digits (type "1", the only type callers ask for; c is not used). */
	public static String getRandomStr(String type, int len, char c) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}
}
