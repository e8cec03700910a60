/*
 * Reflection helpers that copy map values onto an object's setters or pull out the entries under a
 * dotted key prefix.
 */
package com.norvevo.ius;

import com.norvevo.tools.StrUtil;
import com.norvevo.tools.ToolsMap;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class IusClassUtil {

	private final String setterPrefix = "set";

	/**
	 * 初始化工具类对象
	 */
	private static IusClassUtil instance = new IusClassUtil();

	private IusClassUtil() {
	}

	public static IusClassUtil getInstance() {
		return instance;
	}

	/**
	 * For each public method starting with "set", the map key is keyPrefix plus the rest of the
	 * method name unchanged. For example, setUserName reads keyPrefix + "UserName". Empty values
	 * are skipped, and each setter's failure is printed and skipped, so an unparsable number
	 * leaves only that property unset. The same obj is returned.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "static-access" })
	public Object convert2Bean(Map<String, Object> map, Object obj, String keyPrefix) {
		Class clazz = obj.getClass();
		// 获取当前对象的所有方法
		Method[] methods = clazz.getMethods();
		ToolsMap<Object> values = new ToolsMap();
		values.putAll(map);
		// 循环出所用方法
		for (Method method : methods) {
			String methodName = method.getName();
			try {
				if (methodName.startsWith(setterPrefix)) {
					String propertyName = methodName.substring(setterPrefix.length());// 截取方法名
					// 获取对用方法名的值
					Object value = values.get(keyPrefix + propertyName); 
					if(StrUtil.isEmpty(value)) {
						continue;
					}
					//参数类型
					Class<?>[] parameterTypes = method.getParameterTypes();
					//参数名称
					String parameterTypeName = parameterTypes[0].getName();
					// Matched on the type name: int, long and types containing "Integer" or "Long" are
					// parsed from text, and all others receive a String.
					if(parameterTypeName.indexOf("Integer")!=-1 || "int".equals(parameterTypeName)){
						method.invoke(obj, Integer.valueOf(value.toString()));
					}else if(parameterTypeName.indexOf("Long")!=-1 || "long".equals(parameterTypeName)){
						method.invoke(obj, Long.valueOf(value.toString()));
					}else {
						method.invoke(obj, String.valueOf(value));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
    /**
     * Keys beginning with keyPrefix + "." are copied with that prefix removed and their value
     * converted by String.valueOf. With prefix "user", "user.name" becomes "name", while
     * "username" is ignored.
     */
    public Map<String, String> convert2Map(Map<String, Object> map,String keyPrefix){  
    	Map<String, String> result = new HashMap();
    	String prefixWithDot = keyPrefix+".";
    	map.forEach((key,value)->{
    		try {
				if(key.startsWith(prefixWithDot)) {
					String strippedKey = key.substring(prefixWithDot.length());
					result.put(strippedKey,String.valueOf(value));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	});
        return result;  
    }  

}
