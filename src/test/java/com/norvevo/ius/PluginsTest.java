/*
 * Integration tests for the dymicSql plugin's extras: plugin groups read from sys_plugin_manager
 * and sys_plugin_group, custom before, invoke and after plugins, body text kept outside the table
 * row, result-set caching, the operation log, and the execSql, info, count and list result types.
 * Parameters are written as flat key/value arrays that map, run and list turn into the map
 * dymicSql passes straight to the plugin bean. Rows the tests create carry ids or names starting
 * with t5_, and cleanUp deletes them before and after each test, together with the table and cache
 * entries the tests create. Effects that complete after the call returns are checked by polling
 * with await.
 */
package com.norvevo.ius;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.model.Page;
import com.norvevo.ius.common.annotion.BeanFactory;
import com.norvevo.ius.method.*;
import com.norvevo.ius.plugin.*;
import java.io.File;
import java.util.*;
import java.util.concurrent.Callable;
import org.junit.*;
import org.slf4j.LoggerFactory;
import redis.clients.jedis.Jedis;

/** Issue 5: custom plugins, large contents, result caching, operation logs, other result types. */
public class PluginsTest extends IusTestSupport {

	/**
	 * beforeInvoke records the user name it got and returns null. doInvoke's map supplies the
	 * userCname that ends up written. afterInvoke records resultEntity, and its returned map's
	 * value becomes the entity.
	 */
	public static class Recorder implements CustomMethodPlugin {
		/**
		 * Static, because the plugin is named by class and the test never holds the instance that
		 * runs.
		 */
		static final Map<String, Object> seen = new HashMap<String, Object>();
		public Object beforeInvoke(Map<String, Object> p) { seen.put("before", p.get("uctUser.userEname")); return null; }
		public Object doInvoke(Map<String, Object> p) { return map("userCname", "fromPlugin"); }
		public Object afterInvoke(Map<String, Object> p) { seen.put("after", p.get("resultEntity")); return map("afterPluginEntity", "done"); }
	}

	/**
	 * Builds a map from kv: keys go through String.valueOf, an odd last element is ignored, and a
	 * later duplicate wins. For example, map("a", 1, "b") gives {a=1}.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
		return m;
	}

	private ResultEntity run(String modelTypes, String resultType, Object... kv) throws Exception {
		Map<String, Object> m = map(kv);
		// These three are put after the caller's pairs, so kv cannot override modelTypes,
		// datasource or resultType.
		m.putAll(map("modelTypes", modelTypes, "datasource", "plateform", "resultType", resultType));
		return dymicSql(m);
	}

	/** An odd last argument is the resultObjType. */
	private Object list(String modelTypes, Object... kv) throws Exception {
		// n is kv's length rounded down to even, and copyOf pads or cuts to n+2, leaving two
		// slots. With 5 elements: n=4, and a[5]=kv[4]. With 4 elements: a[5]="list".
		int n = kv.length - kv.length % 2;
		Object[] a = Arrays.copyOf(kv, n + 2);
		a[n] = "resultObjType";
		a[n + 1] = n < kv.length ? kv[n] : "list";
		// resultType objInfo makes the entity a List for list or a Map for obj, as the casts in
		// the tests expect.
		return run(modelTypes, "objInfo", a).getEntity();
	}

	static void await(Callable<Boolean> c) throws Exception {
		// Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more, so a condition
		// that never becomes true fails as an assertion.
		for (int i = 0; i < 100 && !c.call(); i++) Thread.sleep(50);
		assertTrue(c.call());
	}

	/** Plugin and group rows written through the service, which caches them. */
	private void group(String code, String name, Class<?> cls) throws Exception {
		// The plugin row ties the short name to the class, and the group row stores code as both
		// id and rulesCode. Tests then pick the group by passing code as sqlKeyId with
		// beforMethodKey T.
		run("i_sysPluginManager", "processSql", "sysPluginManager.infoId", "t5_" + name,
				"sysPluginManager.pluginShortName", name, "sysPluginManager.pluginFullName", cls.getName());
		run("i_sysPluginGroup", "processSql", "sysPluginGroup.rulesId", code, "sysPluginGroup.rulesCode", code, "sysPluginGroup.rulesName", name);
	}

	@Before
	@After
	public void cleanUp() {
		// Each entry is "table column". Replacing the space gives, for example, "delete from
		// sys_plugin_manager where info_id like 't5_%'".
		for (String t : ("sys_plugin_manager info_id,sys_plugin_group rules_id,sys_module module_id,sys_process process_id,sys_cate_process "
				+ "info_id,sys_param_manager info_id,sys_rules_prod info_id,uct_user user_ename,sys_sort_info sort_id,sys_metadata metadata_id").split(",")) {
			jdbc.update("delete from " + t.replace(" ", " where ") + " like 't5_%'");
		}
		// largeContentsKeptOutsideTheRow creates this table, and the create would fail if the
		// table were left over.
		jdbc.execute("drop table if exists t5_bignote");
		// the audit rows the writes queue (written up to 10 s later: a late one goes at the next clean-up)
		jdbc.update("delete from sys_log_operation where log_data like '%\"t5%' or log_class_name like 't5%'");
		// The entries resultSetCacheKeyWritesTheCache writes: the named key is removed, and the
		// per-row space is cleared whole.
		LoadCacheFactory.getInstance().getCacheManager("plateform_resDataCache").removeCacheObject("t5_procs");
		LoadCacheFactory.getInstance().getCacheManager("plateform_sysProcess_cache").removeAll();
	}

	@Test
	public void pluginLoaderThreadReadsSysPluginManager() throws Exception {
		// Inserted by SQL rather than through group, so only init's reading can bring it into
		// BeanFactory.
		jdbc.update("insert into sys_plugin_manager(info_id,plugin_short_name,plugin_full_name) values('t5_pm0','t5Load',?)", Recorder.class.getName());
		CustomMethodFactory.getInstance().init(null);
		// init's effect is polled for rather than assumed complete on return; the key is group_
		// plus the short name.
		await(() -> Recorder.class.getName().equals(BeanFactory.getInstance().getPublinKeys("group_t5Load")));
	}

	@Test
	public void pluginGroupsRunTheProjectPlugins() throws Exception {
		group("t5_gdel", "t5Del", DelSysModuleCasCadeImpl.class);
		group("t5_ginit", "t5Init", InitIusParamsPluginImpl.class);
		group("t5_gcate", "t5Cate", SysCateProcessPluginImpl.class);
		// the children of the deleted module go, level by level
		jdbc.update("insert into sys_module(module_id,father_id) values('t5_p','0'),('t5_c1','t5_p'),('t5_c2','t5_c1')");
		// The prefix d_ deletes, and w_moduleId is the where value. The await waits until the
		// grandchild t5_c2 is gone as well as t5_c1 and t5_p.
		run("d_sysModule", "processSql", "sysModule.w_moduleId", "t5_p", "sqlKeyId", "t5_gdel", "beforMethodKey", "T");
		await(() -> jdbc.queryForObject("select count(*) from sys_module where module_id like 't5_%'", Integer.class) == 0);
		// iusparamcache is reloaded, and the plugin's answer replaces the write
		jdbc.update("insert into sys_param_manager(info_id,form_name,page_name,model_types) values('t5_pmx','t5f','t5p','s_t5')");
		assertEquals("同步成功", run("i_sysModule", "processSql", "sqlKeyId", "t5_ginit", "beforMethodKey", "T").getMessage());
		assertEquals("s_t5", ((Map) LoadCacheFactory.getInstance().getCacheManager("iusparamcache").getCacheObjectByKey("t5f_t5p")).get("modelTypes"));
		// the processes of a type, by order_num, with their link to the category
		jdbc.update("insert into sys_process(process_id,pro_type,order_num) values('t5_a','t5type',2),('t5_b','t5type',1)");
		jdbc.update("insert into sys_cate_process(info_id,process_id,cate_id) values('t5_cp','t5_a','t5cate')");
		// t5_b has order_num 1, so it comes first. Only t5_a has a sys_cate_process row for
		// t5cate, so its infoId is t5_cp and t5_b's is null.
		List<Map> rows = (List<Map>) list("s_sysProcess", "sqlKeyId", "t5_gcate", "beforMethodKey", "T", "cateId", "t5cate", "sysProcess.w_proType", "t5type");
		assertEquals("t5_b", rows.get(0).get("processId"));
		assertEquals(Arrays.asList(null, "t5_cp"), Arrays.asList(rows.get(0).get("infoId"), rows.get(1).get("infoId")));
	}

	@Test
	public void beforeInvokeAndAfterKeys() throws Exception {
		group("t5_grec", "t5Rec", Recorder.class);
		// Cleared because seen is static and may hold values from an earlier run.
		Recorder.seen.clear();
		// The invoke and after keys name the plugin by its short name t5Rec. The value orig must
		// give way to doInvoke's fromPlugin in the row.
		ResultEntity r = run("i_uctUser", "processSql", "uctUser.userEname", "t5_u", "uctUser.userCname", "orig",
				"sqlKeyId", "t5_grec", "beforMethodKey", "T", "invokeMethodKey", "t5Rec", "afterMethodKey", "t5Rec");
		assertEquals("t5_u", Recorder.seen.get("before"));
		assertEquals("fromPlugin", jdbc.queryForObject("select user_cname from uct_user where user_ename='t5_u'", String.class));
		// Checks that the map afterInvoke received already contains the new row's uctUser_userId.
		assertTrue(((Map) Recorder.seen.get("after")).containsKey("uctUser_userId"));
		assertEquals("done", r.getEntity());
	}

	@Test
	public void largeContentsKeptOutsideTheRow() throws Exception {
		// sys_sort_info maps the object t5Bignote to this table, and sys_metadata lists only its
		// two columns. body has no column, so its text must be stored elsewhere.
		jdbc.execute("create table t5_bignote (note_id varchar(64) primary key, fs_id varchar(200))");
		jdbc.update("insert into sys_sort_info(sort_id,obj_name,sort_code,sys_name) values('t5_si','t5Bignote','bignote','plateform')");
		jdbc.update("insert into sys_metadata(metadata_id,sort_id,data_attr,data_short_name,data_restrict) values"
				+ "('t5_m1','t5_si','noteId','note_id','1'),('t5_m2','t5_si','fsId','fs_id','0')");
		// t5_n1 and t5_n2 pass the literal fsId, while t5_n3 passes a file name.
		run("i_t5Bignote", "processSql", "t5Bignote.noteId", "t5_n1", "t5Bignote.fsId", "fsId", "t5Bignote.body", "text 1");
		jdbc.update("insert into t5_bignote(note_id) values('t5_n2'),('t5_n3')");
		run("u_t5Bignote", "processSql", "t5Bignote.w_noteId", "t5_n2", "t5Bignote.fsId", "fsId", "t5Bignote.body", "text 2");
		run("u_t5Bignote", "processSql", "t5Bignote.w_noteId", "t5_n3", "t5Bignote.fsId", "t5_note.dl", "t5Bignote.body", "text 3");
		// For the two rows that do not use a file, fs_id must now hold a cache_ key found in the
		// Redis hash Max_Content_Spaces.
		List<String> keys = jdbc.queryForList("select fs_id from t5_bignote where note_id<>'t5_n3' order by note_id", String.class);
		// The file's path is the class loader path with WEB-INF/classes replaced by filedb, plus
		// the name given as t5_n3's fsId.
		File file = new File(Validator.getClassLoaderPath().replace("WEB-INF/classes", "filedb") + "t5_note.dl");
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			for (String key : keys) assertTrue(key, key.startsWith("cache_") && jedis.hexists("Max_Content_Spaces", key));
			// Reading each row back as obj must restore its body text, whether it was kept in
			// Redis or in the file.
			for (int i = 1; i <= 3; i++) assertEquals("text " + i, ((Map) list("s_t5Bignote", "t5Bignote.w_noteId", "t5_n" + i, "obj")).get("body"));
			// wi_ takes a comma list. Deleting all three rows must also remove both hash entries
			// and the file.
			run("d_t5Bignote", "processSql", "t5Bignote.wi_noteId", "t5_n1,t5_n2,t5_n3");
			assertFalse(jedis.hexists("Max_Content_Spaces", keys.get(0)) || jedis.hexists("Max_Content_Spaces", keys.get(1)) || file.exists());
		}
	}

	@Test
	public void resultSetCacheKeyWritesTheCache() throws Exception {
		jdbc.update("insert into sys_process(process_id,pro_name,pro_type) values('t5_a','A','t5type'),('t5_b','B','t5type')");
		// A plain name stores the whole list in plateform_resDataCache under t5_procs.
		list("s_sysProcess", "sysProcess.w_proType", "t5type", "resultSetCacheKey", "t5_procs");
		// A bracketed column instead stores each row separately in plateform_sysProcess_cache,
		// keyed by that row's processId value.
		list("s_sysProcess", "sysProcess.w_proType", "t5type", "resultSetCacheKey", "[processId]");
		String all = view("plateform_resDataCache", "t5_procs"), one = view("plateform_sysProcess_cache", "t5_b");
		// The cached value appears as an escaped JSON string in the view's answer, hence the \"
		// sequences.
		assertTrue(all, all.contains("\\\"processId\\\":\\\"t5_a\\\"") && all.contains("t5_b"));
		assertTrue(one, one.contains("\\\"proName\\\":\\\"B\\\"") && !one.contains("t5_a"));
		// one row (obj): written under its key
		list("s_sysProcess", "sysProcess.w_processId", "t5_a", "resultSetCacheKey", "[processId]", "obj");
		one = view("plateform_sysProcess_cache", "t5_a");
		assertTrue(one, one.contains("\\\"proName\\\":\\\"A\\\""));
	}

	private String view(String space, String key) throws Exception {
		// Reads a cache entry through the service's own /iusCache/view endpoint.
		return mvc.perform(get("/iusCache/view").param("cacheSpaceName", space).param("cachekey", key)).andReturn().getResponse().getContentAsString();
	}

	@Test
	public void logIfLogOpenWritesTheOperationLog() throws Exception {
		Logger logger = (Logger) LoggerFactory.getLogger(DefalutLogsPlugin.class);
		// The appender must be started before it collects events. It is attached only to
		// DefalutLogsPlugin's logger.
		ListAppender<ILoggingEvent> logs = new ListAppender<ILoggingEvent>();
		logs.start();
		logger.addAppender(logs);
		// Without logIfLogOpen this write must not log, so exactly one event proves that only the
		// second write did.
		run("i_sysProcess", "processSql", "sysProcess.processId", "t5_nolog", "logOperateType", "t5op");
		run("i_sysProcess", "processSql", "sysProcess.processId", "t5_log", "sysProcess.proName", "L", "logIfLogOpen", "T", "logOperateType", "t5op");
		// Detached before reading, so later logging cannot change the list.
		logger.detachAppender(logs);
		String line = logs.list.get(0).getFormattedMessage();
		assertTrue(line, logs.list.size() == 1 && line.contains("operateType = t5op; logType = save") && line.contains("objId = t5_log")
				&& line.contains("\"proName\":\"L\""));
	}

	@Test
	public void otherResultTypesRunTheNamedStatement() throws Exception {
		String exec = "insert into sys_process(process_id) values('t5_x')", sql = "select process_id from sys_process where process_id like 't5_%'";
		// execInsertSql builds an insert from modelTypes and its fields; execSql then builds an
		// update from the w_ condition.
		assertEquals("T", dymicSql(map("resultType", "execInsertSql", "sqlKeyId", "ByExecSql", "modelTypes", "sysProcess",
				"sysProcess.processId", "t5_x", "sysProcess.proName", "t5 built")).getEntity());
		assertEquals("T", dymicSql(map("resultType", "execSql", "sqlKeyId", "ByExecSql", "modelTypes", "sysProcess",
				"sysProcess.proName", "t5 changed", "sysProcess.w_processId", "t5_x")).getEntity());
		assertEquals("t5 changed", jdbc.queryForObject("select pro_name from sys_process where process_id='t5_x'", String.class));
		// A raw execSql with no modelTypes gets the failure message, not T.
		assertEquals("执行失败", dymicSql(map("resultType", "execInsertSql", "sqlKeyId", "ByExecSql", "execSql", exec)).getMessage());
		assertEquals("t5_x", ((Map) dymicSql(map("resultType", "info", "resultObjType", "obj", "sqlKeyId", "ByObjInfo", "dyncSql", sql)).getEntity()).get("processId"));
		// After cleanUp only t5_x matches, so count gives 1 as a Long.
		assertEquals(1L, dymicSql(map("resultType", "count", "sqlKeyId", "ByObjInfo", "dyncSql", sql)).getEntity());
		// With rows and page the list result is a Page, whose count is 1.
		assertEquals(1, ((Page) dymicSql(map("resultType", "list", "dyncSql", sql, "rows", "1", "page", "1")).getEntity()).getCount());
	}
}
