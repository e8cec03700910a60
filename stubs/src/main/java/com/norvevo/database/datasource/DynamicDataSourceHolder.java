/* Stand-in for the framework's DynamicDataSourceHolder: the current thread's datasource key,
   read by DynamicDataSource to pick a pool. */
package com.norvevo.database.datasource;

public class DynamicDataSourceHolder {
	private static final ThreadLocal<String> KEY = new ThreadLocal<String>();

	public static void putDataSource(String name) {
		KEY.set(name);
	}

	public static String getDataSource() {
		return KEY.get();
	}

	public static void clearDataSource() {
		KEY.remove();
	}
}
