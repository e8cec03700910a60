/* Stand-in for the framework client's request-parameter builder: merges an interface's cached
   sys_param_manager row into the request parameters that the dymicSql service and its SQL builders read. */
package com.norvevo.client;

import java.util.HashMap;
import java.util.Map;

import com.norvevo.tools.StrUtil;

public class IUSRequestParams {

	/** {row key camelCase, row key snake_case, vo key}: the row's value wins; without one the request's stays. */
	private static final String[][] FROM_ROW = {
		{"modelTypes", "model_types", "modelTypes"},
		{"sysName", "sys_name", "datasource"},
		{"rulesName", "rules_name", "exe_rules"},
		{"evelName", "evel_name", "cateNo"},
		{"cacheKey", "cache_key", "resultSetCacheKey"},
		{"ifLogOpen", "if_log_open", "logIfLogOpen"},
		{"dataDimension", "data_dimension", "logDataDimension"},
		{"dataType", "data_type", "logDataType"},
		{"operateType", "operate_type", "logOperateType"},
	};

	/** SQL text that the builders paste into statements: taken from the row only, never from the request. */
	private static final String[][] SQL_FROM_ROW = {
		{"resultColumn", "result_column", "result_column"},
		{"customizeSql", "customize_sql", "customizeSql"},
		{"searchCondition", "search_condition", "ius_sql_where"},
	};

	/**
	 * Adds the row's settings to reqParams (changed in place and returned, so callers holding the map
	 * see the result). Rows may carry camelCase keys (DAO rows) or snake_case keys (re-cached rows).
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, Object> analyzeParams(Map paramConfig, Map<String, Object> reqParams) {
		Map<String, Object> params = reqParams == null ? new HashMap<String, Object>() : reqParams;
		if (paramConfig == null) {
			return params;
		}
		for (String[] k : FROM_ROW) {
			String v = rowValue(paramConfig, k[0], k[1]);
			if (v != null) {
				params.put(k[2], v);
			}
		}
		for (String[] k : SQL_FROM_ROW) {
			String v = rowValue(paramConfig, k[0], k[1]);
			if (v != null) {
				params.put(k[2], v);
			} else {
				params.remove(k[2]);
			}
		}
		return params;
	}

	/** The snake_case value (written when a row is re-cached after an update) if set, else the camelCase one. */
	@SuppressWarnings("rawtypes")
	private static String rowValue(Map row, String camel, String snake) {
		String v = String.valueOf(row.get(snake));
		if (StrUtil.isNull(v)) {
			v = String.valueOf(row.get(camel));
		}
		return StrUtil.isNull(v) ? null : v;
	}
}
