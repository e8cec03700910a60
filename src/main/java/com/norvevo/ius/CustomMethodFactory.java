/*
 * Resolves plugin short names to CustomMethodPlugin instances. Plugin rows (short name, full class
 * name, system name) are read through an IDao query on the "plateform" data source. Each short
 * name is stored under "group_" plus the short name, both in the plugins cache and in
 * BeanFactory's key map. init loads every row on a background thread, while getPluginByKey
 * resolves one name by checking the BeanFactory map, then the cache, then the database, and
 * finally instantiates the named class by reflection. The static groups_open_mark and the cache
 * entry of the same name record that a full load has finished.
 */
package com.norvevo.ius;

import com.norvevo.cache.util.Validator;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.database.datasource.DynamicDataSourceHolder;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.common.annotion.BeanFactory;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMethodFactory {

	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * 初始化工具类对象
	 */
	private static CustomMethodFactory instance = new CustomMethodFactory();
	
	private final String customPluginCacheKey = "group_";
	
	/**
	 * Volatile because the background loader thread sets it and caller threads read it in
	 * initConfig.
	 */
	private static volatile boolean groups_open_mark = false;

	/** 数据库操作框架 */
	private IDao iusPubDao;

	private CustomMethodFactory() {
	}

	public static CustomMethodFactory getInstance() {
		return instance;
	}
	
	/**
	 * Loading runs on a new thread, so init returns before any plugin is registered and failures
	 * are only logged. If the cache already holds "groups_open_mark", cache entries are left as
	 * they are, but BeanFactory keys are still set for every row.
	 */
	private void initPlugins() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// An empty key adds no filter in getList, so every plugin row is returned.
					List<DataMap> list = getList("");
					if (!StrUtil.isEmpty(list)) {
						boolean pluginsCached = IusSqlTools.getInstance().getPluginsCache()
								.checkCacheObject("groups_open_mark");
						list.stream().forEach(dmap -> {
							String pluginKey = String.valueOf(dmap.get("pluginFullName"));
							log.info("加载插件[" + String.valueOf(dmap.get("sysName")) + "]:" + pluginKey);
							if (!pluginsCached) {
								setCacheInfo(String.valueOf(dmap.get("pluginShortName")), pluginKey);
							}
							BeanFactory.getInstance().setPublinKeys(customPluginCacheKey + dmap.get("pluginShortName"),pluginKey);
						});
						log.info("加载了[" + list.size() + "]条插件数据");
						if (!pluginsCached) {
							IusSqlTools.getInstance().getPluginsCache().createCacheObject("groups_open_mark","true");
						}
						groups_open_mark = true;
					}
				} catch (Exception e) {
					log.error("加载插件数据出错 ", e);
				}
			}
		}).start();
	}

	/**
	 * A null key triggers a synchronous full load when no full load has yet been flagged, and
	 * returns null in every case.
	 */
	private CustomMethodPlugin initConfig(String key) {
		try {
			if (Validator.isNull(key)) {
				if(!groups_open_mark) {
					List<DataMap> list = getList(key);
					if ((null == list) || (list.isEmpty())) {
						return null;
					}
					list.stream().forEach(dmap -> {
						String pluginKey = String.valueOf(dmap.get("pluginFullName"));
						log.info("加载插件[" + String.valueOf(dmap.get("sysName")) + "]:" + pluginKey);
						setCacheInfo(String.valueOf(dmap.get("pluginShortName")), pluginKey);
						BeanFactory.getInstance().setPublinKeys(customPluginCacheKey + dmap.get("pluginShortName"),pluginKey);
					});
					log.info("加载了[" + list.size() + "]条插件数据");
					//缓存处理标识
					IusSqlTools.getInstance().getPluginsCache().createCacheObject("groups_open_mark","true");
					groups_open_mark = true;
				}
				return null;
			}
			String cacheKey = customPluginCacheKey  + key;
			Object value = BeanFactory.getInstance().getPublinKeys(cacheKey);
			if (value == null || StrUtil.isNull(String.valueOf(value))) {
				value = IusSqlTools.getInstance().getPluginsCache().getCacheObjectByKey(cacheKey);
				// The cache result is written back to BeanFactory, so the next lookup for this key
				// is answered without the cache.
				BeanFactory.getInstance().setPublinKeys(cacheKey, String.valueOf(value));
			}
			if (null != value) {
				// A String is taken as a class name to instantiate, and any other non-null value
				// is returned as the plugin itself.
				if(value instanceof String) {
					return getPluginsByKey(String.valueOf(value));
				}
				return (CustomMethodPlugin)value;
			}
			// Neither map held the key, so the rows are queried by short name and only the first
			// row is registered.
			List<DataMap> list = getList(key);
			String pluginKey = "";
			if ((null == list) || (list.isEmpty())) {
				return null;
			}
			
			DataMap dmap = list.get(0);
			pluginKey = String.valueOf(dmap.get("pluginFullName"));
			log.info("加载插件[" + String.valueOf(dmap.get("sysName")) + "]:" + pluginKey);
			setCacheInfo(String.valueOf(dmap.get("pluginShortName")), pluginKey);
			BeanFactory.getInstance().setPublinKeys(customPluginCacheKey + dmap.get("pluginShortName"),pluginKey);
			
			log.info("加载了[" + list.size() + "]条插件数据");
			
			return getPluginsByKey(pluginKey);
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			log.info("注入接口失败！",e);
		}
		return null;
	}
	
	/**
	 * Switches the current thread to the "plateform" data source, registering it first if absent,
	 * and leaves it selected after returning. The Spring bean "iusPubDao" is preferred over the
	 * DAO given to init.
	 */
	private List getList(String key) {
		if (!DynamicDataSource.getInstance().checkDataSource("plateform")) {
			DynamicDataSource.getInstance().addDataSource("plateform");
		}
		DynamicDataSourceHolder.putDataSource("plateform");
		IDao iusDao = (IDao) SpringContextLoader.getBean("iusPubDao");
		if (iusDao == null) {
			iusDao = iusPubDao;
		}
		MethodParam param = new MethodParam("sysPluginManager", "", "", "com.norvevo.ius.sql.DymicMapper");
		if (Validator.isNotNull(key)) {
			param.setParams("pluginShortName", key);
		}
		param.setOrderby("sys");
		return iusDao.select(param);
	}

	
	/**
	 * Instances are kept in BeanFactory by full class name and reused on later calls. A new one is
	 * created through the public no-argument constructor. Any failure becomes a BusinessException,
	 * a blank name returns null, and the finally block logs the elapsed milliseconds.
	 */
	private CustomMethodPlugin getPluginsByKey(String className) {
		if(StrUtil.isNotNull(className)) {
			long start = System.currentTimeMillis();
			try {
				CustomMethodPlugin plugin = BeanFactory.getInstance().getPluginBeans(className);
				if(plugin==null) {
					Class<?> clazz = Class.forName(className);
					plugin =  (CustomMethodPlugin)clazz.newInstance();
					BeanFactory.getInstance().setPluginBeans(className, plugin);
				}
				return plugin;
			}catch (Exception e) {
				log.error("加载插件失败，请检查["+className+"]配置或者插件是否存在");
				throw new BusinessException("加载插件失败，请检查["+className+"]配置或者插件是否存在");
			}finally {
				log.info("getPluginsByKey=>>{}; 开始执行插件：{}",System.currentTimeMillis()-start,className);
			}
		}
		return null;
	}

	/**
	 * 最初加载配置和接口绑定
	 * 
	 * @param iusPubDao
	 */
	public void init(IDao iusPubDao) {
		
		// A null argument keeps the previously set DAO.
		if (null != iusPubDao) {
			this.iusPubDao = iusPubDao;
		}
		
		initPlugins();
	}

	private void setCacheInfo(String key, Object plugin) {
		String cacheKey = customPluginCacheKey  + key;
		IusSqlTools.getInstance().getPluginsCache().createCacheObject(cacheKey, plugin);
	}

	/**
	 * 设置插件配置
	 * 
	 * @param key
	 * @param value
	 */
	public void setPlugins(String key, String value) {
		if (Validator.isNull(key) || Validator.isNull(value)) {
			return;
		}
		// Trimmed so that surrounding spaces do not end up in the class name passed to
		// Class.forName.
		setCacheInfo(key, value.trim());
	}

	/**
	 * 删除指定插件
	 * @param key
	 */
	public void removePlugin(String key) {
		// Only the cache entry is removed, so the BeanFactory key and any created plugin instance
		// stay in place.
		String cacheKey = customPluginCacheKey  + key;
		IusSqlTools.getInstance().getPluginsCache().removeCacheObject(cacheKey);
	}

	/**
	 * 初始化一个动态插件
	 * @param key
	 * @return
	 */
	public CustomMethodPlugin getPluginByKey(String key) {
		return initConfig(key);
	}
}
