/*
 * Contract for pluggable business methods: each plugin gets a parameter map in beforeInvoke,
 * doInvoke and afterInvoke. The constants name map keys such as businessSuccese and plugin_execSql
 * that appear in plugin results.
 */
package com.norvevo.ius.plugin;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>Description: 自定义注册业务插件接口</p>
 *
 */
public interface CustomMethodPlugin extends Serializable {

	String afterPluginReturn = "afterPluginEntity";
	String pluginInnerReturn = "businessResultEntity";
	String resultMark = "businessSuccese";
	String pluginSql = "plugin_execSql";
	String pluginsCache = "pluginsCache";
	String sortResultSet = "linkedDataColumn";
	String reqInterfaceStrategy = "requestMethodCall";
	
	Object beforeInvoke(Map<String, Object> param);

	Object doInvoke(Map<String, Object> param);

	Object afterInvoke(Map<String, Object> param);

}
