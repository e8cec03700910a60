/*
 * Calls IusPluginUtil and UtilPlugin directly, first against a second MariaDB database reached
 * only through a cached RpcDatasource entry, then against the default database. Ids begin with t5
 * and the scratch database is ius_t5, so cleanUp, run before and after each test, drops them
 * together with the cached datasource entries and the audit rows. The last step registers a plugin
 * row in sys_plugin_manager and uses await to poll until its delete has taken effect.
 */
package com.norvevo.ius;

import static com.norvevo.ius.PluginsTest.await;
import static com.norvevo.ius.PluginsTest.map;
import static org.junit.Assert.*;

import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.database.model.Page;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.ius.plugin.UtilPlugin;
import com.norvevo.rpc.entity.RpcDatasource;
import java.util.*;
import org.junit.*;

/** Issue 5: the in-process methods of IusPluginUtil and UtilPlugin, on the default and on a second database. */
public class IusPluginUtilTest extends IusTestSupport {

	@Before
	@After
	public void cleanUp() {
		jdbc.update("delete from sys_module where module_id like 't5_%'");
		jdbc.update("delete from sys_plugin_manager where info_id like 't5_%'");
		jdbc.execute("drop database if exists ius_t5");
		jdbc.update("delete from sys_log_operation where log_data like '%\"t5%'"); // the audit rows of the writes
		// The cached datasources are removed so that no later test reaches the dropped database
		// through a leftover entry.
		LoadCacheFactory.getInstance().getCacheManager("").removeCacheObject("rpc_datasource_t5ds");
		LoadCacheFactory.getInstance().getCacheManager("").removeCacheObject("rpc_datasource_t5ds2");
	}

	/** Database ius_t5, known to the service only by its cached rpc_datasource_<name> entry. */
	private void secondDatabase(String name) {
		// The cache key is rpc_datasource_ plus the name the methods are given, e.g.
		// rpc_datasource_t5ds for "t5ds".
		RpcDatasource rds = new RpcDatasource();
		rds.setDataName("T5 second database");
		rds.setSysEname(name);
		rds.setDriverClassName("org.mariadb.jdbc.Driver");
		rds.setJdbcUrl("jdbc:mariadb://127.0.0.1:3306/ius_t5");
		rds.setJdbcUsername("root");
		LoadCacheFactory.getInstance().getCacheManager("").createCacheObject("rpc_datasource_" + name, rds);
	}

	private static List<String> keys(Object row) {
		// The keys are kept in the map's own order, which is what the selectLinked column-order
		// checks compare.
		return new ArrayList<String>(((Map) row).keySet());
	}

	@Test
	public void datasourceNamedMethodsUseTheSecondDatabase() throws Exception {
		IusPluginUtil util = IusPluginUtil.getInstance();
		jdbc.execute("create database ius_t5");
		jdbc.execute("create table ius_t5.t5_item (item_id varchar(64) primary key, item_name varchar(100))");
		secondDatabase("t5ds");
		assertTrue(util.saveInvoke("t5ds", "insert into t5_item values('a','A')"));
		// One string holds two statements separated by ';', which brings the table to three rows.
		assertTrue(util.saveBatchInvoke("t5ds", "insert into t5_item values('b','B');insert into t5_item values('c','C')"));
		assertEquals("A", util.selectInfo("t5ds", "select item_name from t5_item where item_id='a'").get("itemName"));
		assertEquals(3, util.countInfo("t5ds", "select count(*) from t5_item"));
		// With 0, 0 the result is a plain List of all rows; with positive numbers it is a Page.
		assertEquals(3, ((List) util.select("t5ds", "select * from t5_item", 0, 0)).size());
		Page page = (Page) util.select("t5ds", "select * from t5_item order by item_id", 2, 2);
		assertEquals("c", ((Map) page.getPageObjects().get(0)).get("itemId"));
		page = (Page) util.selectLinked("t5ds", "select item_name, item_id from t5_item order by item_id", 1, 1);
		// selectLinked keeps the select's column order, so item_name comes before item_id.
		assertEquals(Arrays.asList("itemName", "itemId"), keys(page.getPageObjects().get(0)));
		// UtilPlugin registers an unknown datasource the same way
		secondDatabase("t5ds2");
		UtilPlugin plugin = UtilPlugin.getInstance();
		assertTrue(plugin.saveOrUpdateBySql("t5ds2", "insert into t5_item values('d','D')"));
		assertEquals("D", ((Map) ((List) plugin.selectObjectForDatasource("select * from t5_item where item_id='d'", "t5ds2")).get(0)).get("itemName"));
		// getCount is the total of 4 rows, whichever page is asked for.
		assertEquals(4, ((Page) plugin.selectObjectForSqlByPage("select * from t5_item", "t5ds2", 2, 3)).getCount());
	}

	@Test
	public void defaultDatasourceMethods() throws Exception {
		IusPluginUtil util = IusPluginUtil.getInstance();
		assertTrue(util.saveInvoke("insert into sys_module(module_id,father_id,module_name) values('t5_u1','0','U1')"));
		assertEquals("T", util.saveInvoke("i_sysModule", map("sysModule.moduleId", "t5_u2", "sysModule.fatherId", "t5_u1",
				"sysModule.moduleName", "U2"), true).getResult());
		assertEquals("U2", ((Map) ((List) util.select("list", "s_sysModule", map("sysModule.w_fatherId", "t5_u1")).getEntity()).get(0)).get("moduleName"));
		String sql = "select module_name, order_no, father_id, module_id from sys_module where module_id like 't5_u%' order by module_id";
		// The sql matches only t5_u1 and t5_u2, ordered by module_id.
		assertEquals(2, ((List) util.select(sql, 0, 0)).size());
		// The result t5_u2 is the second row, which fits page 2 at one row per page.
		assertEquals("t5_u2", ((Map) ((Page) util.select(sql, 2, 1)).getPageObjects().get(0)).get("moduleId"));
		assertEquals(Arrays.asList("moduleName", "orderNo", "fatherId", "moduleId"), keys(((List) util.selectLinked(sql, 0, 0)).get(0)));
		// selectInfo gives the first row of the sql, U1.
		assertEquals("U1", util.selectInfo(sql).get("moduleName"));
		assertEquals(2, util.countInfo(sql));
		UtilPlugin plugin = UtilPlugin.getInstance();
		assertEquals("T", plugin.saveByParams("plateform", "i_sysModule", map("sysModule.moduleId", "t5_u3", "sysModule.fatherId", "t5_u1")).getResult());
		// Two rows now have father t5_u1: t5_u2 and t5_u3.
		assertEquals(2, plugin.countByParams("plateform", "s_sysModule", map("sysModule.w_fatherId", "t5_u1")));
		assertEquals(2, plugin.getListByParams("plateform", "s_sysModule", map("sysModule.w_fatherId", "t5_u1")).size());
		// The same sql now matches three rows, since t5_u3 was added.
		assertEquals(3, ((List) plugin.selectBySql(sql, 0, 0)).size());
		// without sqlKeyId, beforMethodKey names the plugin itself
		jdbc.update("insert into sys_plugin_manager(info_id,plugin_short_name,plugin_full_name) values('t5_pmd','t5DelDirect',?)",
				com.norvevo.ius.method.DelSysModuleCasCadeImpl.class.getName());
		util.saveInvoke("d_sysModule", map("sysModule.w_moduleId", "t5_u1", "beforMethodKey", "t5DelDirect"), false);
		// The check waits until no t5_u row is left, not only t5_u1, so the delete must also reach
		// the rows under it.
		await(() -> jdbc.queryForObject("select count(*) from sys_module where module_id like 't5_u%'", Integer.class) == 0);
	}
}
