/*
 * Runs the plugins bound to a SQL key. setPlugins loads plugin group rows once per cache, guarded
 * by "plugins_open_mark", storing "plugin_" plus rulesCode mapped to a comma-separated list of
 * short names, and then starts CustomMethodFactory's own load. doInvoke reads the group for the
 * request's sqlKeyId, resolves each short name through CustomMethodFactory, calls the before,
 * after or invoke hook named by the method key, and merges the returned maps. setIusPubDao has to
 * be called before setPlugins, which uses the DAO directly.
 */
package com.norvevo.ius;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.database.datasource.DynamicDataSourceHolder;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusSqlPorxyPlugin;
import com.norvevo.tools.DataMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口插件代理
 * 
 */
public class IusSqlPorxyPluginImpl implements IusSqlPorxyPlugin {
	
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	private IDao iusPubDao;
	/**
	 * 全局插件组合
	 */
	private Map<String, String> plugins = new HashMap<String, String>(1);
	
	private final String plugins_cache_key = "plugin_";
	
	@Override
	public Object doInvoke(ParamsVo vo) {
		// String.valueOf turns a missing sqlKeyId into the text "null", which is then used as the
		// cache key.
		String key = String.valueOf(vo.getParams("sqlKeyId"));
		String methodKey = vo.getMethodKey();
		//清空方法标识
		vo.setMethodKey("");
		if (Validator.isNull(methodKey)) {
			return null;
		}
		String pluginNames = getPlugins(key);
		Map resultmap = new HashMap();
		if(Validator.isNotNull(pluginNames)) {
			// Names are split on commas without trimming and run in list order. For "a,b", plugin
			// a runs, then b, and for any map key both return, b's value overwrites a's.
			String[] shortNames = pluginNames.split(",");
			Arrays.stream(shortNames).forEach(shortName -> {
				CustomMethodPlugin plugin = CustomMethodFactory.getInstance().getPluginByKey(shortName);
				if (plugin != null) {
					
					Map map = null;
					// Matching is case-insensitive, and any other method key leaves map null, so
					// that plugin adds nothing.
					if ("beforMethodKey".equalsIgnoreCase(methodKey)) {
						map = (Map) plugin.beforeInvoke(vo.getParams());
					} else if ("afterMethodKey".equalsIgnoreCase(methodKey)) {
						map = (Map) plugin.afterInvoke(vo.getParams());
					} else if ("invokeMethodKey".equalsIgnoreCase(methodKey)) {
						map = (Map) plugin.doInvoke(vo.getParams());
					}
					if(!Validator.isEmpty(map)) {
						resultmap.putAll(map);
					}
				}
			});
		}
		return resultmap;
	}
	
	/**
	 * 最初加载并把接口和插件绑定
	 */
	@SuppressWarnings("unchecked")
	public void setPlugins(Map<String, String> plugins) {
		log.info("插件数据加载start");
		try {
			// When the flag is already cached, the group query is skipped and the existing cache
			// entries are kept.
			if (!IusSqlTools.getInstance().getPluginsCache().checkCacheObject("plugins_open_mark")) {
				//插件模式中使用平台数据源
				if (!DynamicDataSource.getInstance().checkDataSource("plateform")) {
					DynamicDataSource.getInstance().addDataSource("plateform");
				}
				DynamicDataSourceHolder.putDataSource("plateform");
				MethodParam param = new MethodParam("SysPluginGroup", "", "", "com.norvevo.ius.sql.DymicMapper");
				List<DataMap> list = iusPubDao.select(param);
				// The flag is only written when rows exist, so an empty table is queried again on
				// the next call.
				if (!Validator.isEmpty(list)) {
					//设置缓存标识,处理每次加载请求的情况
					IusSqlTools.getInstance().getPluginsCache().createCacheObject("plugins_open_mark", "true");
					int count = list.size();
					list.stream().forEach(mp -> {
						String cacheKey = plugins_cache_key + mp.get("rulesCode");
						IusSqlTools.getInstance().getPluginsCache().createCacheObject(cacheKey,
								String.valueOf(mp.get("rulesName")));
					});
					log.info("加载了[" + count + "]条插件组合数据");
				}
			}
			//初始化插件数据
			CustomMethodFactory.getInstance().init(iusPubDao);
			log.info("插件数据加载end");
		} catch (Exception e) {
			log.error("加载插件数据出错 ", e);
		}
	}

	@Override
	public void setPluginInfo(String key, String value) {
		String cacheKey = plugins_cache_key + key;
		// The old entry is removed first, so a null or empty value leaves the key with no plugins.
		IusSqlTools.getInstance().getPluginsCache().removeCacheObject(cacheKey);
		if(Validator.isNotNull(value)) {
			IusSqlTools.getInstance().getPluginsCache().createCacheObject(cacheKey,value);
		}
	}
	
	/**
	 * 获取组合插件数据
	 * @param key
	 * @return
	 */
	private String getPlugins(String key) {
		String cacheKey = plugins_cache_key + key;
		return String.valueOf(IusSqlTools.getInstance().getPluginsCache()
								.getCacheObjectByKey(cacheKey));
	}

	public void setIusPubDao(IDao iusPubDao) {
		this.iusPubDao = iusPubDao;
	}
	
}
