/* Stand-in for the framework's call envelope: a live parameter map, the service method key and the proxy route key. */
package com.norvevo.api.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ParamsVo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map params = new HashMap();
	private String methodKey;
	private String key;

	/** The live backing map; changes to it change this vo. */
	public Map getParams() {
		return params;
	}

	/** Keeps m itself as the backing map, so the caller's map and getParams() are one; null gives an empty map. */
	public void setParams(Map m) {
		params = m == null ? new HashMap() : m;
	}

	public Object getParams(String key) {
		return params.get(key);
	}

	/** Value as text; "" for a missing key. */
	public String getParamsToStr(String key) {
		Object v = params.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	public void setParams(String key, Object value) {
		params.put(key, value);
	}

	public void delParamsByKey(String key) {
		params.remove(key);
	}

	public String getMethodKey() {
		return methodKey;
	}

	public void setMethodKey(String methodKey) {
		this.methodKey = methodKey;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
