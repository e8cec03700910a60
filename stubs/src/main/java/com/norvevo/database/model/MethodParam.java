/* Stand-in for the framework's DAO call description: statement key, mapper namespace, a live parameter map
   (the DAO may write OUT values back into it) and paging (1-based). */
package com.norvevo.database.model;

import java.util.HashMap;
import java.util.Map;

public class MethodParam {
	private String key;
	private String spanceName;
	private Map<String, Object> params = new HashMap<String, Object>();
	private int pageIndex = 1;
	private int pageSize = 10;

	/** p2 and p3 are unused by every caller (always ""). */
	public MethodParam(String key, String p2, String p3, String spanceName) {
		this.key = key;
		this.spanceName = spanceName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSpanceName() {
		return spanceName;
	}

	public void setSpanceName(String spanceName) {
		this.spanceName = spanceName;
	}

	/** The live parameter map (the DAO reads it and writes OUT values into it). */
	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(String key, Object value) {
		params.put(key, value);
	}

	public void setParams(Map<String, Object> m) {
		params.putAll(m);
	}

	public Object getParamsByKey(String key) {
		return params.get(key);
	}

	/** Not kept: the statements have no result cache (callers only turn it off). */
	public void setResultCache(boolean resultCache) {
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/** Not kept: the one statement given an order (sysPluginManager) orders its rows itself. */
	public void setOrderby(String orderby) {
	}
}
