/* Stand-in for the framework's DAO call description: statement key, mapper namespace, a live parameter map
   (the DAO may write OUT values back into it), paging (1-based) and ordering. */
package com.norvevo.database.model;

import java.util.HashMap;
import java.util.Map;

public class MethodParam {
	private String key;
	private String spanceName;
	private Map<String, Object> params = new HashMap<String, Object>();
	private boolean resultCache = true;
	private int pageIndex = 1;
	private int pageSize = 10;
	private String orderby;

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

	public void setResultCache(boolean resultCache) {
		this.resultCache = resultCache;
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

	public String getOrderby() {
		return orderby;
	}

	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}
}
