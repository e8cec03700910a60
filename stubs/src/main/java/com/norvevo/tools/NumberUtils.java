/* Stand-in for the framework's number helpers. */
package com.norvevo.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

	/** v rounded HALF_UP to scale decimals, as plain text without grouping (flag is not used). */
	public static String format(Double v, int scale, boolean flag) {
		return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	/** s as an int, or def when s is not a number (null, "null", ...). */
	public static int getInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
