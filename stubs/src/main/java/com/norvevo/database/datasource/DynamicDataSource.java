/* Stand-in for the framework's DynamicDataSource: a routing DataSource (singleton) over named Druid pools,
   chosen by DynamicDataSourceHolder's key; the default pool comes from config.properties jdbc.*. */
package com.norvevo.database.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import com.alibaba.druid.pool.DruidDataSource;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.rpc.entity.RpcDatasource;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;

public class DynamicDataSource extends AbstractRoutingDataSource {
	private static final Logger log = LoggerFactory.getLogger(DynamicDataSource.class);
	private static final String CONFIG = "config.properties";
	private static DynamicDataSource instance;

	private final Map<String, DruidDataSource> pools = new ConcurrentHashMap<String, DruidDataSource>();
	/** last registration failure per name (the driver's message), read by ConnctionData */
	private final Map<String, String> failures = new ConcurrentHashMap<String, String>();
	private final String defaultKey;
	private final DruidDataSource defaultPool;

	private DynamicDataSource() {
		defaultKey = StrUtil.doNull(config("dataSource.default"), "plateform");
		defaultPool = pool(config("jdbc.driverClassName"), config("jdbc.url"), config("jdbc.username"),
				config("jdbc.password"));
		pools.put(defaultKey, defaultPool);
		setTargetDataSources(new HashMap<Object, Object>(pools));
		setDefaultTargetDataSource(defaultPool);
		afterPropertiesSet();
	}

	public static synchronized DynamicDataSource getInstance() {
		if (instance == null) {
			instance = new DynamicDataSource();
		}
		return instance;
	}

	@Override
	protected Object determineCurrentLookupKey() {
		return DynamicDataSourceHolder.getDataSource();
	}

	/** Routes over the live pool map; an unknown or absent key gives the default pool. */
	@Override
	protected javax.sql.DataSource determineTargetDataSource() {
		return getDataSource((String) determineCurrentLookupKey());
	}

	public String getDefaultDataSourceKey() {
		return defaultKey;
	}

	public boolean checkDataSource(String name) {
		return name != null && pools.containsKey(name);
	}

	/** The named pool, or the default pool when the name is not registered. */
	public DruidDataSource getDataSource(String name) {
		DruidDataSource ds = name == null ? null : pools.get(name);
		return ds == null ? defaultPool : ds;
	}

	/** Registers a datasource described by the cached RpcDatasource "rpc_datasource_"+name,
	 *  or else by its sys_rpc_datasource row (sys_ename = name) in the default pool. */
	public boolean addDataSource(String name) {
		if (checkDataSource(name)) {
			return true;
		}
		if (name == null) {
			return false;
		}
		Object obj = LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey("rpc_datasource_" + name);
		if (obj instanceof RpcDatasource) {
			RpcDatasource rds = (RpcDatasource) obj;
			return addDataSource(name, rds.getDriverClassName(), rds.getJdbcUrl(), rds.getJdbcUsername(),
					rds.getJdbcPassword());
		}
		String sql = "select driver_class_name, jdbc_url, jdbc_username, jdbc_password from sys_rpc_datasource where sys_ename = ?";
		try (Connection con = defaultPool.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return addDataSource(name, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
				}
			}
		} catch (Exception e) {
			failures.put(name, String.valueOf(e.getMessage()));
			log.error("读取数据源[" + name + "]配置失败：" + e.getMessage());
			return false;
		}
		failures.put(name, "未找到数据源[" + name + "]的配置");
		return false;
	}

	/** Opens a test connection with the driver, then registers a Druid pool under name; false on failure. */
	public boolean addDataSource(String name, String driver, String url, String user, String pwd) {
		if (name == null) {
			return false;
		}
		try {
			Class.forName(driver);
			try (Connection test = DriverManager.getConnection(url, user, pwd)) {
				// the settings work
			}
		} catch (Throwable e) {
			failures.put(name, String.valueOf(e.getMessage()));
			log.error("连接数据源[" + name + "]失败：" + e.getMessage());
			return false;
		}
		DruidDataSource old = pools.put(name, pool(driver, url, user, pwd));
		failures.remove(name);
		if (old != null && old != defaultPool) {
			old.close();
		}
		return true;
	}

	String failure(String name) {
		return name == null ? null : failures.get(name);
	}

	private static DruidDataSource pool(String driver, String url, String user, String pwd) {
		DruidDataSource ds = new DruidDataSource();
		ds.setDriverClassName(driver);
		ds.setUrl(url);
		ds.setUsername(user);
		ds.setPassword(pwd == null ? "" : pwd);
		ds.setMaxWait(10000);
		ds.setValidationQuery("select 1");
		return ds;
	}

	private static String config(String key) {
		return ConfigUtil.getInstance().getLocalByKey(CONFIG, key);
	}
}
