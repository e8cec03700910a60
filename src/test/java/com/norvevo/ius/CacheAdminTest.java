/*
 * Tests cache administration by sending MockMvc requests to /iusCache/init, /iusCache/view and
 * /trans/list/dymicSql. Each test checks both the JSON answer and what ends up in the caches,
 * which it reads through LoadCacheFactory, CacheHelper or Redis. Rows a test writes use ids
 * starting with t7 or r7_, so cleanUp, which runs before and after every test, can remove them by
 * pattern. Tests that must get past the licence run their requests inside pastTheLicence. Cache
 * entries they overwrite are put back in finally blocks. The helpers init and list register an
 * interface row and then send the request with extra key/value pairs.
 */
package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.ius.able.CacheHelper;
import com.norvevo.ius.common.CommonUtils;
import com.norvevo.ius.controller.IusCacheAction;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/** Cache administration: /iusCache/init, its cache writes from rows, and the requests cacheReqParam answers. */
public class CacheAdminTest extends IusTestSupport {

	/**
	 * Running both before and after each test also clears rows left behind when an earlier run
	 * stopped halfway.
	 */
	@Before
	@After
	public void cleanUp() {
		jdbc.update("delete from sys_param_manager where form_name like 't7%' or form_name like 'r7%'");
		// Each entry is "table idColumn". Replacing the space gives, for example, "delete from
		// sys_version where info_id like 'r7\_%'".
		for (String t : ("sys_interface_register register_id,sys_rpc_datasource info_id,sys_plugin_group rules_id,sys_plugin_manager info_id,"
				+ "sys_version info_id,sys_app_config info_id,sys_zuul_route info_id,sys_sort_info_big sort_id,sys_metadata_big metadata_id,"
				+ "sys_zuul_black info_id").split(",")) {
			// The backslash makes the underscore literal, so only ids that begin with the exact
			// text r7_ match, not any r7 followed by one character.
			jdbc.update("delete from " + t.replace(" ", " where ") + " like 'r7\\_%'");
		}
		// Removes the metadata and sort rows that sortInfoRows and the sortInfo save requests
		// write for t7 sorts.
		jdbc.update("delete from sys_metadata where sort_id like 't7%'");
		jdbc.update("delete from sys_sort_info where sort_id like 't7%'");
	}

	/** Over HTTP a table model ends at the licence refusal; the checked mistakes; the log keeps no interface password. */
	@Test
	public void initOverHttp() {
		// Registers interface t7f_sysVersion with model s_sysVersion, so the init request below
		// finds its parameter configuration.
		interfaceRow("t7f", "sysVersion", "s_sysVersion");
		// A started ListAppender on the controller's logback logger collects every event logged
		// during the two requests.
		ListAppender<ILoggingEvent> logs = new ListAppender<ILoggingEvent>();
		logs.start();
		Logger logger = (Logger) LoggerFactory.getLogger(IusCacheAction.class);
		logger.addAppender(logs);
		JSONObject r = json(post("/iusCache/init").param("formName", "t7f").param("pageName", "sysVersion"));
		json(get("/iusCache/view").param("cachekey", "t7none"));
		// Detached before the assertions, so the appender no longer gathers events from later
		// code.
		logger.detachAppender(logs);
		// The request's parameter map is logged, but the sysPass value the request side adds must
		// not appear in the log text.
		assertTrue(logs.list.toString(), logs.list.toString().contains("init cache request paramMap->{"));
		assertFalse(logs.list.toString(), logs.list.toString().contains("ius_pass"));
		assertEquals("F", r.get("flag"));
		assertTrue(r.getString("msg"), r.getString("msg").startsWith("未找到接口数据："));
		// Without pageName the init is refused with the missing-cache-parameter message before any
		// lookup is made.
		assertEquals("缺少缓存参数", json(post("/iusCache/init").param("formName", "t7f")).get("msg"));
		// An unregistered interface is reported by its formName and pageName joined with an
		// underscore.
		assertEquals("未找到接口参数配置：t7none_t7p",
				json(post("/iusCache/init").param("formName", "t7none").param("pageName", "t7p")).get("msg"));
	}

	/** sortInfo models load published table metadata through the info service, from /iusCache/init and i_cacheData. */
	@Test
	public void initSortInfoMetadata() {
		// One published sort, t7s1 (object t7Item, code t7code), for system t7sys, with two
		// metadata rows.
		sortInfoRows("t7sys");
		CacheManager def = cache("");
		interfaceRow("t7f", "t7sort", "s_sortInfo");
		interfaceRow("t7f", "t7icd", "i_cacheData");
		// The same parameters, added below, go once through the init endpoint and once through an
		// i_cacheData interface on dymicSql, and both must produce the same cache entries.
		for (MockHttpServletRequestBuilder req : Arrays.asList(post("/iusCache/init").param("pageName", "t7sort"),
				get("/trans/list/dymicSql").param("pageName", "t7icd").param("objName", "sortInfo"))) {
			// Removing the key first proves that this request wrote it, not the one before.
			def.removeCacheObject("t7sys_t7code_tableAttr");
			JSONObject r = json(req.param("formName", "t7f").param("sortInfo.w_sysName", "t7sys"));
			assertEquals("缓存更新成功", r.get("msg"));
			// The expected value is built from the rows: sort code t7code, the attributes each
			// followed by a comma, item_id (the short name of t7m1, the only row with
			// data_restrict '1') and the table t7_item.
			assertEquals("t7code;itemId,itemName,;item_id;t7_item", def.getCacheObjectByKey("t7sys_t7code_tableAttr"));
			// tableMaps maps each attribute to its data_type; itemName comes from row t7m2, whose
			// type is 'N'.
			assertEquals("N", ((Map) def.getCacheObjectByKey("t7sys_t7code_tableMaps")).get("itemName"));
		}
		def.removeCacheObject("t7sys_t7code_tableAttr");
		def.removeCacheObject("t7sys_t7code_tableMaps");
	}

	/** The requests cacheReqParam answers itself, before the licence, on /trans/list/dymicSql. */
	@Test
	public void cacheReqParamRequests() {
		// Puts a value into a named cache space, which the s_cacheData request then reads back as
		// its msg.
		cache("t7_space").createCacheObject("t7k", "t7v");
		interfaceRow("t7f", "t7view", "s_cacheData");
		assertEquals("t7v", list("t7view", "cacheSpaceName", "t7_space", "cachekey", "t7k").get("msg"));
		// Without cachekey the same request is refused with the missing-parameter message.
		assertEquals("缺少缓存参数", list("t7view", "cacheSpaceName", "t7_space").get("msg"));
		cache("t7_space").removeAll();
		interfaceRow("t7f", "t7icd", "i_cacheData");
		// An i_cacheData reload for objName sysVersion through dymicSql answers with the same
		// not-found message as the HTTP init.
		assertTrue(list("t7icd", "objName", "sysVersion").getString("msg").startsWith("未找到接口数据："));

		// s_importData lists the metadata of the target interface t7f_t7target, whose model names
		// t7Item. sortInfoRows gives that object its two metadata rows under plateform.
		interfaceRow("t7f", "t7target", "s_t7Item");
		interfaceRow("t7f", "t7imp", "s_importData");
		sortInfoRows("plateform");
		JSONObject imp = list("t7imp", "targetFormName", "t7f", "targetPageName", "t7target");
		assertEquals(2, imp.get("total"));
		// Each listed attribute is prefixed with the object name: itemId becomes t7Item.itemId.
		assertEquals("t7Item.itemId", imp.getJSONArray("rows").getJSONObject(0).get("dataAttr"));
		// An unknown target page is reported as pageName:formName.
		assertEquals("未检测到相应的参数设置，代码号：【t7none:t7f】",
				list("t7imp", "targetFormName", "t7f", "targetPageName", "t7none").get("msg"));

		interfaceRow("t7f", "t7sorts", "s_iusSortInfo");
		interfaceRow("t7f", "t7sorti", "i_iusSortInfo");
		interfaceRow("t7f", "t7meta", "i_iusMetadata");
		// The save answers with the new sort id. The publish then lets the list below find it with
		// sortStatus "1".
		assertEquals("t7s2", list("t7sorti", "methodCall", "save", "sortId", "t7s2", "objName", "t7Two", "sortCode", "t7two",
				"sysName", "t7sys").get("msg"));
		assertEquals("T", list("t7sorti", "methodCall", "publish", "sortId", "t7s2").get("flag"));
		JSONObject sorts = list("t7sorts", "methodCall", "list", "sysName", "t7sys");
		assertEquals(1, sorts.get("total"));
		assertEquals("1", sorts.getJSONArray("rows").getJSONObject(0).get("sortStatus"));
		// The metadata save answers with its id. initCache for t7sys answers "1" and writes the
		// tableAttr entry for the new sort in the same layout as t7code above.
		assertEquals("t7m3", list("t7meta", "methodCall", "save", "metadataId", "t7m3", "sortId", "t7s2", "dataAttr", "twoId",
				"dataShortName", "two_id", "dataType", "S", "dataRestrict", "1").get("msg"));
		assertEquals("1", list("t7meta", "methodCall", "initCache", "sysName", "t7sys").get("msg"));
		CacheManager def = cache("");
		assertEquals("t7two;twoId,;two_id;t7_two", def.getCacheObjectByKey("t7sys_t7two_tableAttr"));
		def.removeCacheObject("t7sys_t7two_tableAttr");
		def.removeCacheObject("t7sys_t7two_tableMaps");
	}

	/**
	 * GET dymicSql for interface t7f_<pageName>, with the remaining arguments added as name/value
	 * pairs.
	 */
	private JSONObject list(String pageName, String... kv) {
		return json(get("/trans/list/dymicSql").param("formName", "t7f").param("pageName", pageName), kv);
	}

	/** Behind the licence: RPC registers and datasources land where LoadRpcService and DynamicDataSource find them. */
	@Test
	@SuppressWarnings("rawtypes")
	public void initRpcEntries() {
		// Two registers under different bean ids. Only the first carries an address and a port.
		insert("sys_interface_register", "register_id", "r7_reg1", "bean_id", "r7Bean", "address", "127.0.0.1", "port", "1");
		insert("sys_interface_register", "register_id", "r7_reg2", "bean_id", "r7Other");
		// The datasource row points at the test's own MariaDB database; its name comes from
		// database() in the URL it builds.
		insert("sys_rpc_datasource", "info_id", "r7_ds", "sys_ename", "r7ds", "driver_class_name", "org.mariadb.jdbc.Driver",
				"jdbc_url", jdbc.queryForObject("select concat('jdbc:mariadb://127.0.0.1:3306/', database())", String.class),
				"jdbc_username", "root", "jdbc_password", "");
		CacheManager def = cache("");
		// The current list of datasource keys is kept, so the finally block can write it back
		// whatever the test changed.
		Object keys = def.getCacheObjectByKey("rpc_datasource_keys");
		try {
			pastTheLicence(() -> {
				// Filtering only on wl_registerId is refused with the beanId-required message. The
				// comma list given to wi_beanId succeeds.
				assertEquals("beanId不能为空！", init("sysInterfaceRegister", "sysInterfaceRegister.wl_registerId", "r7_"));
				assertEquals("缓存更新成功", init("sysInterfaceRegister", "sysInterfaceRegister.wi_beanId", "r7Bean,r7Other"));
				// a listed system whose name holds this one's
				def.createCacheObject("rpc_datasource_keys", ",r7ds2");
				assertEquals("缓存更新成功", init("sysRpcDatasource", "sysRpcDatasource.w_sysEname", "r7ds"));
			});
			// Registers are cached per bean id under interfaceRegister_<beanId>, each as a list
			// holding one register here.
			List regs = (List) def.getCacheObjectByKey("interfaceRegister_r7Bean");
			assertEquals(1, regs.size());
			assertEquals("r7_reg1", ((InterfaceRegister) regs.get(0)).getRegisterId());
			assertEquals("r7_reg2", ((InterfaceRegister) ((List) def.getCacheObjectByKey("interfaceRegister_r7Other")).get(0)).getRegisterId());
			// A call through LoadRpcService for bean r7Bean ends with its service-call-failed
			// message.
			String msg = LoadRpcService.service().doService("r7Bean", "r7m", "xml", new HashMap(), null).getMessage();
			assertTrue(msg, msg.startsWith("服务调用失败"));
			assertEquals(",r7ds2,r7ds", def.getCacheObjectByKey("rpc_datasource_keys"));
			// With the table row deleted, addDataSource can succeed only from the rpc_datasource
			// entry the init wrote.
			jdbc.update("delete from sys_rpc_datasource where info_id='r7_ds'");
			assertTrue(DynamicDataSource.getInstance().addDataSource("r7ds"));
		} finally {
			def.removeCacheObject("interfaceRegister_r7Bean");
			def.removeCacheObject("interfaceRegister_r7Other");
			def.removeCacheObject("rpc_datasource_r7ds");
			def.createCacheObject("rpc_datasource_keys", keys);
		}
	}

	/** Behind the licence: interface parameters, plugin groups and plugins, versions (clearing Redis key versionCache). */
	@Test
	@SuppressWarnings("rawtypes")
	public void initParamPluginVersion() throws Exception {
		// One row per model the test reloads. Two versions have different status values, so the
		// choice of current version can be checked.
		insert("sys_param_manager", "info_id", "r7_p", "form_name", "r7pf", "page_name", "r7pp", "model_types", "s_r7Item");
		insert("sys_plugin_group", "rules_id", "r7_g", "rules_code", "r7rule", "rules_name", "a,b");
		insert("sys_plugin_manager", "info_id", "r7_m", "plugin_short_name", "r7plug", "plugin_full_name", "r7.Plugin");
		insert("sys_version", "info_id", "r7_v1", "version_no", "r7v1", "status", "1");
		insert("sys_version", "info_id", "r7_v2", "version_no", "r7v2", "status", "0");
		CacheManager plugins = cache("pluginsCache");
		CacheManager versions = cache("versionCache");
		// The present current_version is saved, and the finally block writes it back.
		Object current = versions.getCacheObjectByKey("current_version");
		// Reflection reaches RedisCoreFactory's private pool and the commons-pool object inside
		// it, to read how many connections the pool lends at most.
		Field pool = RedisCoreFactory.class.getDeclaredField("pool");
		Field internalPool = Pool.class.getDeclaredField("internalPool");
		pool.setAccessible(true);
		internalPool.setAccessible(true);
		int poolSize = ((GenericObjectPool) internalPool.get(pool.get(RedisCoreFactory.getInstance()))).getMaxTotal();
		interfaceRow("t7f", "t7icd", "i_cacheData");
		// This connection stays borrowed for the whole test and is returned in finally, so the
		// reloads have one connection fewer to use.
		Jedis jedis = RedisCoreFactory.getInstance().getJedis();
		try {
			// Sets the key versionCache, which a version reload must delete.
			jedis.set("versionCache", "r7old");
			pastTheLicence(() -> {
				assertEquals("缓存更新成功", init("sysParamManager", "sysParamManager.w_formName", "r7pf"));
				assertEquals("缓存更新成功", init("sysPluginGroup", "sysPluginGroup.w_rulesCode", "r7rule"));
				assertEquals("缓存更新成功", init("sysPluginManager", "sysPluginManager.w_pluginShortName", "r7plug"));
				// more version reloads, on both paths, than the Redis pool lends connections
				for (int i = 0; i <= poolSize; i++) {
					assertEquals("缓存更新成功", init("sysVersion", "sysVersion.wi_versionNo", "r7v1,r7v2"));
					assertEquals("缓存更新成功", list("t7icd", "objName", "sysVersion", "sysVersion.wi_versionNo", "r7v1,r7v2").get("msg"));
				}
			});
			// The parameter row is cached under formName_pageName. Its model_types column comes
			// back as modelTypes.
			assertEquals("s_r7Item", ((Map) CacheHelper.getInstance().getIusParamCache("r7pf_r7pp")).get("modelTypes"));
			// A plugin group is cached as plugin_<rulesCode> holding rules_name. A plugin is
			// cached as group_<shortName> holding its full class name.
			assertEquals("a,b", plugins.getCacheObjectByKey("plugin_r7rule"));
			assertEquals("r7.Plugin", plugins.getCacheObjectByKey("group_r7plug"));
			// r7v1, the version with status 1, becomes current. r7v2 is still cached under
			// version_r7v2 with status "0".
			assertEquals("r7v1", versions.getCacheObjectByKey("current_version"));
			assertEquals("0", ((Map) versions.getCacheObjectByKey("version_r7v2")).get("status"));
			assertEquals(Boolean.FALSE, jedis.exists("versionCache"));
		} finally {
			RedisCoreFactory.getInstance().returnResource(jedis);
			CacheHelper.getInstance().getCache("").removeCacheObject("r7pf_r7pp");
			plugins.removeCacheObject("plugin_r7rule");
			plugins.removeCacheObject("group_r7plug");
			versions.createCacheObject("current_version", current);
			versions.removeCacheObject("version_r7v1");
			versions.removeCacheObject("version_r7v2");
		}
	}

	/** Behind the licence: app config, gateway routes, big-data sorts (Redis) and another table's rows by dataCacheKey. */
	@Test
	@SuppressWarnings("rawtypes")
	public void initConfigTables() {
		// One row for each model: an app config, an enabled and a disabled route, a big sort with
		// two metadata rows, and two blacklist entries of info_type 1.
		insert("sys_app_config", "info_id", "r7_c", "sys_name", "r7sys", "type_code", "r7type", "app_key", "k1", "app_value", "v1");
		insert("sys_zuul_route", "info_id", "r7_z1", "service_id", "r7svc", "enabled", "1", "sys_name", "r7sys");
		insert("sys_zuul_route", "info_id", "r7_z2", "service_id", "r7off", "enabled", "0", "sys_name", "r7sys");
		insert("sys_sort_info_big", "sort_id", "r7_sb", "obj_name", "r7Big", "sort_code", "r7big", "sys_name", "r7sys", "sort_status", "1");
		insert("sys_metadata_big", "metadata_id", "r7_mb1", "sort_id", "r7_sb", "data_attr", "bigId");
		insert("sys_metadata_big", "metadata_id", "r7_mb2", "sort_id", "r7_sb", "data_attr", "bigName");
		insert("sys_zuul_black", "info_id", "r7_b1", "use_ip", "127.0.0.7", "info_type", "1");
		insert("sys_zuul_black", "info_id", "r7_b2", "use_ip", "127.0.0.8", "info_type", "1");
		interfaceRow("t7f", "t7icd", "i_cacheData");
		// another table without <table>.w_sysName: its rows go under the system the interface names, on both paths
		CacheManager black = cache("plateform_sysZuulBlack_cache");
		// Connects to the Redis database that CommonUtils sets for big metadata, where the big
		// sort is stored.
		Jedis jedis = RedisCoreFactory.getInstance().getJedis(CommonUtils.sysMetadataBig_cache_spaceName_db);
		try {
			pastTheLicence(() -> {
				for (String model : Arrays.asList("sysAppConfig", "sysZuulRoute", "sysSortInfoBig")) {
					assertEquals("缓存更新成功", init(model, model + ".w_sysName", "r7sys"));
				}
				// dataCacheKey infoType groups the rows by that attribute, so both rows end up in
				// one list under the key "1".
				assertEquals("缓存更新成功", init("sysZuulBlack", "sysZuulBlack.wi_infoId", "r7_b1,r7_b2", "dataCacheKey", "infoType"));
				assertEquals(2, ((List) black.getCacheObjectByKey("1")).size());
				// Emptying the space makes the dymicSql path below write the entries again for its
				// own check.
				black.removeAll();
				assertEquals("缓存更新成功", list("t7icd", "objName", "sysZuulBlack", "sysZuulBlack.wi_infoId", "r7_b1,r7_b2",
						"dataCacheKey", "infoType").get("msg"));
			});
			Map config = (Map) cache("r7sys_app_config").getCacheObjectByKey("app_config");
			// The app config is nested first by type_code and then by app_key. Each leaf is a row
			// map with appValue.
			assertEquals("v1", ((Map) ((Map) config.get("r7type")).get("k1")).get("appValue"));
			CacheManager routes = cache("zuul.routes");
			assertEquals("r7svc", ((Map) routes.getCacheObjectByKey("r7_z1")).get("serviceId"));
			// The route with enabled 0 is not cached.
			assertNull(routes.getCacheObjectByKey("r7_z2"));
			// The big sort is stored as JSON in a Redis hash field named by obj_name. It holds the
			// sortInfo and a metadataList with both rows.
			JSONObject big = JSON.parseObject(jedis.hget(CommonUtils.sysMetadataBig_cache_spaceName, "r7Big"));
			assertEquals("r7sys", big.getJSONObject("sortInfo").get("sysName"));
			assertEquals(2, big.getJSONArray("metadataList").size());
			assertEquals(2, ((List) black.getCacheObjectByKey("1")).size());
		} finally {
			// The hash field and the cache entries written here are removed, and the borrowed
			// connection goes back to the pool.
			jedis.hdel(CommonUtils.sysMetadataBig_cache_spaceName, "r7Big");
			RedisCoreFactory.getInstance().returnResource(jedis);
			cache("r7sys_app_config").removeAll();
			black.removeAll();
			cache("zuul.routes").removeCacheObject("r7_z1");
		}
	}

	/** POST /iusCache/init for interface r7f_<model> (sysName plateform); its message. */
	private String init(String model, String... kv) {
		// Registers interface r7f_<model> with model s_<model>, and posts the init for it with the
		// given extra pairs.
		interfaceRow("r7f", model, "s_" + model);
		return json(post("/iusCache/init").param("formName", "r7f").param("pageName", model), kv).getString("msg");
	}

	private static CacheManager cache(String space) {
		return LoadCacheFactory.getInstance().getCacheManager(space);
	}

	/**
	 * kv alternates column names and values. insert("t", "a", 1, "b", 2) runs "insert into t(a,b)
	 * values(?,?)" with 1 and 2. A trailing odd argument is dropped, because kv.length / 2 rounds
	 * down.
	 */
	private void insert(String table, Object... kv) {
		StringBuilder cols = new StringBuilder();
		Object[] vals = new Object[kv.length / 2];
		for (int i = 0; i < vals.length; i++) {
			cols.append(i == 0 ? "" : ",").append(kv[2 * i]);
			vals[i] = kv[2 * i + 1];
		}
		jdbc.update("insert into " + table + "(" + cols + ") values(" + String.join(",", Collections.nCopies(vals.length, "?")) + ")", vals);
	}

	private void sortInfoRows(String sys) {
		// The sort and metadata ids are fixed, so each test can call this only once before cleanUp
		// removes the t7 rows.
		jdbc.update("insert into sys_sort_info(sort_id,obj_name,sort_code,sys_name,sort_status) values('t7s1','t7Item','t7code',?,'1')", sys);
		jdbc.update("insert into sys_metadata(metadata_id,sort_id,data_attr,data_short_name,data_full_name,data_type,data_restrict) "
				+ "values('t7m1','t7s1','itemId','item_id','Id','S','1'),('t7m2','t7s1','itemName','item_name','Name','N','0')");
	}

	private JSONObject json(MockHttpServletRequestBuilder req, String... kv) {
		// Adds the arguments as name/value pairs. A trailing name without a value is skipped,
		// because the loop needs i + 1 < kv.length.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			req.param(kv[i], kv[i + 1]);
		}
		return json(req);
	}
}
