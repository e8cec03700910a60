/* Stand-in for the framework's date helpers: formatting, parsing and the current date/time as text. */
package com.norvevo.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/** Common patterns; toString() gives the pattern. */
	public enum FmtStr {
		yyyyMMdd("yyyy-MM-dd"), yyyyMMdd_HHmmss("yyyy-MM-dd HH:mm:ss");

		private final String pattern;

		FmtStr(String pattern) {
			this.pattern = pattern;
		}

		@Override
		public String toString() {
			return pattern;
		}
	}

	/** The current date/time as text. */
	public static class Now {
		public static String fmt_yyyyMMdd() {
			return format(new Date(), "yyyy-MM-dd");
		}

		public static String fmt_HHmmss() {
			return format(new Date(), "HH:mm:ss");
		}

		public static String fmt_HHmmssSSS() {
			return format(new Date(), "HH:mm:ss.SSS");
		}

		public static String fmt_yyyyMMdd_HHmmss() {
			return format(new Date(), "yyyy-MM-dd HH:mm:ss");
		}
	}

	/** Epoch milliseconds. */
	public static long toLong(Date d) {
		return d.getTime();
	}

	public static String format(Date d, String pattern) {
		return new SimpleDateFormat(pattern).format(d);
	}

	/** Today as "yyyy-MM-dd". */
	public static String getToday() {
		return Now.fmt_yyyyMMdd();
	}

	/** Parses "yyyy-MM-dd". */
	public static Date parse(String s) throws ParseException {
		return parse(s, FmtStr.yyyyMMdd.toString());
	}

	public static Date parse(String s, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(s);
	}

	/** Parses s with the pattern, gives epoch milliseconds. */
	public static long strToLong(String s, FmtStr fmt) throws ParseException {
		return parse(s, fmt.toString()).getTime();
	}

	/** The date n days before d. */
	public static Date beforeNDays(Date d, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, -n);
		return c.getTime();
	}
}
