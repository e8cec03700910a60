/*
 * Exercises interface requests in two ways: over the HTTP routes under /trans and /api, where each
 * call here must stop at the refusal text or at a parameter or key error, and in process through
 * dymicSql, where the SQL really runs against sys_module and other tables. Interface rows are
 * registered under page name P with interfaceRow; req builds the parameter map with pageName,
 * formName and a resultType, and select and submit send it through a chain of named steps into
 * dymicSql. Test rows carry t4 prefixes so cleanUp can remove them, and the signature test changes
 * the loaded settings in place and restores them in finally.
 */
package com.norvevo.ius;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.database.model.Page;
import com.norvevo.info.util.MessageUtil;
import com.norvevo.ius.able.CacheHelper;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.MD5Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Interface requests (issue 4): the routes up to the licence check, and the SQL the dymicSql plugin runs behind it. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class InterfaceRequestTest extends IusTestSupport {

	// The reply expected from every route that gets past the parameter and key checks.
	private static final String REFUSED = "功能已停用或已删除";
	// Page name shared by every interface row and request here; cleanUp deletes sys_param_manager
	// rows by it.
	private static final String P = "t4p";

	@Before
	public void rows() {
		// Called first so rows left by an aborted run cannot collide with the fixed ids inserted
		// next.
		cleanUp();
		// order_no is stored as 2, 1, 3 against ids m1, m2, m3, so ordering by order_no gives a
		// different sequence from ordering by id.
		jdbc.update("insert into sys_module(module_id,father_id,module_name,order_no,sys_name) values ('t4_m1','0','t4_alpha',"
				+ "'2','t4'),('t4_m2','0','t4_beta','1','t4'),('t4_m3','0','t4_gamma','3','t4')");
		interfaceRow("t4sel", P, "s_sysModule");
	}

	@After
	public void cleanUp() {
		jdbc.update("delete from sys_module where sys_name='t4'");
		jdbc.update("delete from sys_process where pro_name='t4_proc'");
		jdbc.update("delete from uct_org where org_ename='t4_org'");
		jdbc.update("delete from sys_cate_process where cate_id='t4_cate'");
		jdbc.update("delete from sys_param_manager where page_name=?", P);
		// The underscore is escaped so that like matches a literal underscore after t4 instead of
		// any single character.
		jdbc.update("delete from sys_metadata where metadata_id like 't4\\_%'");
		jdbc.update("delete from sys_sort_info where sort_id like 't4\\_%'");
		jdbc.execute("drop table if exists t4_ireq");
		// the audit rows the writes queue (written up to 10 s later: a late one goes at the next clean-up)
		jdbc.update("delete from sys_log_operation where log_data like '%\"t4%' or log_class_name like 't4%'");
	}

	private Map<String, String> req(String form, String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("pageName", P);
		m.put("formName", form);
		m.put("resultType", "objInfo");
		// Reads kv as key, value pairs; a trailing key without a value is dropped by the i + 1
		// bound, and later pairs can overwrite the defaults above, such as resultType.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private ResultEntity select(String form, String... kv) throws Exception {
		// A select runs only the cacheReqParam and setReqParam steps, named in order and separated
		// by commas.
		return dymicSql(adapt("cacheReqParam,setReqParam", req(form, kv)));
	}

	private ResultEntity submit(String form, String... kv) throws Exception {
		Map<String, String> m = req(form, kv);
		// A write switches resultType to processSql and adds the createInfo step after the same
		// two.
		m.put("resultType", "processSql");
		return dymicSql(adapt("cacheReqParam,setReqParam,createInfo", m));
	}

	/** The ids of my sys_module rows that a list select with this one condition gives, sorted. */
	private List<String> ids(String key, String value) throws Exception {
		// Every lookup is limited to sysName t4, so only rows of this test class can match.
		Object rows = select("t4sel", "resultObjType", "list", "sysModule.w_sysName", "t4", key, value).getEntity();
		List<String> ids = new ArrayList<String>();
		// When the entity is not a List (null when nothing matches), the loop walks the empty ids
		// list itself, so the result is an empty list instead of an exception.
		for (Object r : rows instanceof List ? (List) rows : ids) {
			ids.add((String) ((Map) r).get("moduleId"));
		}
		// Sorted so the compares do not depend on the row order the SQL returns.
		Collections.sort(ids);
		return ids;
	}

	private String name(String id) {
		List<String> l = jdbc.queryForList("select module_name from sys_module where module_id=?", String.class, id);
		// Gives null once the row is gone, which the delete checks rely on.
		return l.isEmpty() ? null : l.get(0);
	}

	private MockHttpServletRequestBuilder sel(MockHttpServletRequestBuilder b) {
		// The parameters a select on t4sel needs, narrowed to the fixture row t4_m1.
		return b.param("pageName", P).param("formName", "t4sel").param("sysModule.w_moduleId", "t4_m1");
	}

	private String msg(MockHttpServletRequestBuilder b) throws Exception {
		return (String) json(b).get("msg");
	}

	@Test
	public void transRoutesReachTheLicenceCheck() throws Exception {
		// Each route, whether direct or dispatched by doCode, must reach the same refusal; the url
		// is the assertion message so a failure names the route.
		for (String url : new String[] { "/trans/info/dymicSql", "/trans/view/dymicSql", "/trans/list/dymicSql",
				"/trans/info/", "/trans/view/", "/trans/list/" }) {
			assertEquals(url, REFUSED, msg(sel(get(url)).param("doCode", "dymicSql")));
		}
		// These paths carry the page and form name in the URL instead of as parameters.
		assertEquals(REFUSED, msg(get("/trans/info/" + P + "/t4sel/").param("sysModule.w_moduleId", "t4_m1")));
		assertEquals(REFUSED, msg(post("/trans/view/" + P + "/t4sel/").param("sysModule.w_moduleId", "t4_m1")));
		// checked mistakes: an unknown interface, too few parameters
		assertEquals("未检测到相应的参数设置，代码号：【t4p:t4none】",
				msg(get("/trans/list/dymicSql").param("pageName", P).param("formName", "t4none")));
		// With no pageName or formName at all, the missing-parameter message comes instead of any
		// interface lookup.
		assertEquals("缺少方法请求参数", msg(get("/trans/info/dymicSql")));
	}

	@Test
	public void apiRoutesCheckKeysAndReachTheLicenceCheck() throws Exception {
		assertEquals(REFUSED, msg(sel(get("/api/info/")).param("doCode", "dymicSql").param("userKeys", "ius")));
		// A wrong userKeys gives the server-side key failure instead of the refusal.
		assertEquals("服务端userKeys身份验证失败", msg(sel(get("/api/info/")).param("userKeys", "bad")));
		// the direct dymicSql routes check the key too
		assertEquals("身份验证失败", msg(sel(get("/api/api/info/dymicSql"))));
		assertEquals("身份验证失败", msg(sel(get("/api/api/list/dymicSql"))));
		String list = "/api/api/list/" + P + "/t4sel/";
		// this list route answers {} when the service gives no entity (the refusal)
		assertTrue(json(get(list).param("userKeys", "ius").param("sysModule.w_moduleId", "t4_m1")).isEmpty());
		assertEquals("身份验证失败", msg(get(list).param("userKeys", "bad").param("sysModule.w_moduleId", "t4_m1")));
		// A right key with no field parameter still counts as missing parameters.
		assertEquals("缺少方法请求参数", msg(get(list).param("userKeys", "ius")));
		interfaceRow("t4ins", P, "i_sysModule");
		String submit = "/api/submit/" + P + "/t4ins/";
		String body = "{\"sysModule\":{\"moduleName\":\"t4_api\",\"sysName\":\"t4\"}}";
		// A submit with a JSON body also stops at the refusal, and the count below shows that no
		// row was inserted.
		assertEquals(REFUSED, msg(post(submit).param("userKeys", "ius").contentType(MediaType.APPLICATION_JSON).content(body)));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from sys_module where module_name='t4_api'", Integer.class));
	}

	/**
	 * api_security_enable=T: header user-string must be MD5(pageName+formName+user-timestamp+key of user-appid), unless
	 * header source_web holds request_header_key. Without the settings request_header_key and client_to_pass no built-in
	 * value passes.
	 */
	@Test
	public void apiSignatureIsCheckedWhenSecurityIsOn() throws Exception {
		// files is private, so it is opened by reflection; the map it holds is changed in place,
		// which every later lookup then sees.
		Field f = ConfigUtil.class.getDeclaredField("files"); // the loaded settings, changed for this test only
		f.setAccessible(true);
		// Read once first so that the map holds an entry for api-sign.properties to change below.
		ConfigUtil.getInstance().getValueByKey("api-sign.properties", "t4app");
		Map<String, Properties> files = (Map<String, Properties>) f.get(ConfigUtil.getInstance());
		files.get("config.properties").setProperty("api_security_enable", "T");
		files.get("api-sign.properties").setProperty("t4app", "t4secret");
		try {
			// The signature is the MD5 of pageName, formName, timestamp and the app's secret
			// joined in that order, here "t4p" + "t4sel" + "1700000000" + "t4secret".
			String sig = MD5Utils.MD5(P + "t4sel" + "1700000000" + "t4secret");
			assertEquals(REFUSED, msg(signed("1700000000", sig)));
			// The same signature with a different timestamp must fail, because the timestamp is
			// part of the hashed text.
			assertEquals("身份验证失败", msg(signed("1700000001", sig)));
			// A source_web header holding the configured request_header_key passes even with an
			// empty signature.
			assertEquals(REFUSED, msg(signed("0", "").header("source_web", "taste-king")));
			files.get("config.properties").remove("request_header_key");
			// Once request_header_key is removed, the same header no longer passes.
			assertEquals("身份验证失败", msg(signed("0", "").header("source_web", "taste-king")));
			files.get("config.properties").remove("client_to_pass");
			// Once client_to_pass is removed, even a correct signature fails, now at the userKeys
			// check.
			assertEquals("服务端userKeys身份验证失败", msg(signed("1700000000", sig)));
		} finally {
			// The finally block puts the settings back to the values the other tests rely on, with
			// security off again, even when an assertion above fails.
			files.get("config.properties").setProperty("request_header_key", "taste-king");
			files.get("config.properties").setProperty("client_to_pass", "ius");
			files.get("config.properties").setProperty("api_security_enable", "F");
			files.get("api-sign.properties").remove("t4app");
		}
	}

	private MockHttpServletRequestBuilder signed(String time, String sig) {
		// A signed /api/info/ select; the caller picks the timestamp and the signature.
		return sel(get("/api/info/")).param("userKeys", "ius").header("user-appid", "t4app").header("user-timestamp", time)
				.header("user-string", sig);
	}

	@Test
	public void oneTableSelectsAsRowListPageAndCount() throws Exception {
		// resultObjType obj gives one row as a map, list gives a List (or a Page when rows and
		// page are given), and count gives a number.
		ResultEntity one = select("t4sel", "resultObjType", "obj", "sysModule.w_moduleId", "t4_m1");
		assertEquals("t4_alpha", ((Map) one.getEntity()).get("moduleName"));
		// An obj select with no match gives a null entity.
		assertNull(select("t4sel", "resultObjType", "obj", "sysModule.w_moduleId", "t4_none").getEntity());

		List list = (List) select("t4sel", "resultObjType", "list", "sysModule.w_sysName", "t4", "orderBy",
				"sysModule.order_no desc").getEntity();
		assertEquals("t4_gamma", ((Map) list.get(0)).get("moduleName"));

		Page page = (Page) select("t4sel", "resultObjType", "list", "sysModule.w_sysName", "t4", "orderBy",
				"sysModule.order_no", "rows", "2", "page", "2").getEntity();
		assertEquals(3, page.getCount());
		assertEquals("t4_gamma", ((Map) page.getPageObjects().get(0)).get("moduleName"));

		// The count comes back as a Long, hence 3L.
		assertEquals(3L, select("t4sel", "resultObjType", "count", "sysModule.w_sysName", "t4").getEntity());
	}

	@Test
	public void whereForms() throws Exception {
		// The where prefixes tested here are w! (not equal), wl (like), wi (in a comma list), wgt
		// and wlt, wb and wb! (between two values or not), and isn and isnn (null or not null, the
		// value unused).
		assertEquals(asList("t4_m1", "t4_m3"), ids("sysModule.w!_moduleId", "t4_m2"));
		assertEquals(asList("t4_m2"), ids("sysModule.wl_moduleName", "bet"));
		assertEquals(asList("t4_m1", "t4_m2"), ids("sysModule.wi_moduleId", "t4_m1,t4_m2"));
		// wgt_orderNo 2 matches only order_no 3 and wlt only order_no 1, so both compares are
		// strict.
		assertEquals(asList("t4_m3"), ids("sysModule.wgt_orderNo", "2"));
		assertEquals(asList("t4_m2"), ids("sysModule.wlt_orderNo", "2"));
		// wb 1,2 includes both ends: t4_m2 (1) and t4_m1 (2).
		assertEquals(asList("t4_m1", "t4_m2"), ids("sysModule.wb_orderNo", "1,2"));
		assertEquals(asList("t4_m3"), ids("sysModule.wb!_orderNo", "1,2"));
		// No fixture row has a null module_name, so isn gives an empty list.
		assertEquals(asList(), ids("sysModule.isn_moduleName", "x"));
		// m1 gets a url and m2 an empty string; the expected result, only m1, shows that isnn does
		// not count the empty string as present.
		jdbc.update("update sys_module set module_url=if(module_id='t4_m1','t4_url','') where module_id in ('t4_m1','t4_m2')");
		assertEquals(asList("t4_m1"), ids("sysModule.isnn_moduleUrl", "x"));
		// a name that starts with a bracket and holds a dot is a value, not a column
		jdbc.update("update sys_module set module_name='[t4] v1.0' where module_id='t4_m3'");
		assertEquals(asList("t4_m3"), ids("sysModule.moduleName", "[t4] v1.0"));
	}

	/** A sys_sort_info row and its sys_metadata rows (attr, column, data_type, data_restrict). */
	private void described(String sortId, String objName, String sortCode, String... meta) {
		jdbc.update("insert into sys_sort_info(sort_id,obj_name,sort_code,sys_name) values(?,?,?,'plateform')", sortId,
				objName, sortCode);
		// Metadata comes in groups of four and an incomplete last group is skipped; each
		// metadata_id is sortId plus the group's start index, e.g. t4_s10 and t4_s14, which keeps
		// them inside cleanUp's t4_ pattern.
		for (int i = 0; i + 3 < meta.length; i += 4) {
			jdbc.update("insert into sys_metadata(metadata_id,sort_id,data_attr,data_short_name,data_type,data_restrict)"
					+ " values(?,?,?,?,?,?)", sortId + i, sortId, meta[i], meta[i + 1], meta[i + 2], meta[i + 3]);
		}
	}

	@Test
	public void twoModelsWithResultColumnAndLeftJoin() throws Exception {
		described("t4_s1", "t4Two", "t4two", "twoId", "two_id", "4", "1", "twoName", "two_name", "4", "0");
		// t4_s2 gets no metadata rows, which gives the unmatched side of the left join below.
		described("t4_s2", "t4Lone", "t4lone");
		// resultColumn limits the output to the listed fields, so sysSortInfo comes back holding
		// only objName.
		interfaceRow("t4two", P, "s_sysSortInfo,s_sysMetadata", "resultColumn",
				"sysSortInfo.objName,sysMetadata.dataAttr,sysMetadata.dataShortName");
		// A value in brackets names another model's field, which joins sysMetadata.sortId to
		// sysSortInfo.sortId.
		List rows = (List) select("t4two", "resultObjType", "list", "sysSortInfo.w_sortId", "t4_s1", "sysMetadata.sortId",
				"[sysSortInfo.sortId]", "orderBy", "sysMetadata.data_attr").getEntity();
		assertEquals(2, rows.size());
		Map first = (Map) rows.get(0);
		assertEquals("t4Two", ((Map) first.get("sysSortInfo")).get("objName"));
		assertEquals("twoId", ((Map) first.get("sysMetadata")).get("dataAttr"));
		assertEquals("two_id", ((Map) first.get("sysMetadata")).get("dataShortName"));
		// Each row is nested by model name, and the single key confirms that resultColumn trimmed
		// the sysSortInfo part.
		assertEquals(1, ((Map) first.get("sysSortInfo")).size());

		// The sl_ models are joined with a left join; the wj_ key takes a raw column as the join
		// target.
		interfaceRow("t4join", P, "sl_sysSortInfo,sl_sysMetadata");
		rows = (List) select("t4join", "resultObjType", "list", "sysMetadata.wj_sortId", "sysSortInfo.sort_id",
				"sysSortInfo.wi_sortId", "t4_s1,t4_s2", "orderBy", "sysSortInfo.sort_id,sysMetadata.data_attr").getEntity();
		// There are three rows: two metadata rows for t4_s1 and one for t4_s2 with nothing to
		// join; ordered by sort_id then data_attr, they come as twoId, twoName, then the lone row.
		assertEquals(3, rows.size());
		assertEquals("twoName", ((Map) ((Map) rows.get(1)).get("sysMetadata")).get("dataAttr"));
		Map lone = (Map) rows.get(2);
		assertEquals("t4Lone", ((Map) lone.get("sysSortInfo")).get("objName"));
		// The unmatched side still comes back as a map, with null fields.
		assertNull(((Map) lone.get("sysMetadata")).get("dataAttr"));
	}

	@Test
	public void writesChangeTheRowsAndGiveTheIds() throws Exception {
		interfaceRow("t4ins", P, "i_sysModule");
		ResultEntity ins = submit("t4ins", "sysModule.moduleName", "t4_new", "sysModule.sysName", "t4", "sysModule.fatherId", "0");
		assertEquals("T", ins.getResult());
		// The generated id comes back under the key model_field, here sysModule_moduleId.
		String id = (String) ((Map) ins.getEntity()).get("sysModule_moduleId");
		Map<String, Object> row = jdbc.queryForMap("select * from sys_module where module_id=?", id);
		assertEquals("t4_new", row.get("module_name"));
		// del_status and create_time were not passed, so the insert fills them in.
		assertEquals("F", row.get("del_status"));
		assertTrue(row.get("create_time") != null);

		interfaceRow("t4upd", P, "u_sysModule");
		ResultEntity upd = submit("t4upd", "sysModule.w_moduleId", "t4_m1", "sysModule.moduleName", "t4_renamed");
		assertEquals("t4_m1", ((Map) upd.getEntity()).get("sysModule_moduleId"));
		assertEquals("t4_renamed", name("t4_m1"));
		// t4_m2 is unchanged, which shows the where condition limited the update to one row.
		assertEquals("t4_beta", name("t4_m2"));
		// a where field without a value is left out
		submit("t4upd", "sysModule.w_moduleUrl", "", "sysModule.w_moduleId", "t4_m2", "sysModule.moduleName", "t4_beta2");
		assertEquals("t4_beta2", name("t4_m2"));
		// an update without a where condition makes no SQL
		ResultEntity none = submit("t4upd", "sysModule.moduleName", "t4_all");
		assertEquals("缺少方法执行参数", none.getMessage());
		assertNull(none.getEntity());

		interfaceRow("t4del", P, "d_sysModule");
		ResultEntity del = submit("t4del", "sysModule.w_moduleId", "t4_m3");
		assertEquals("T", del.getResult());
		assertNull(name("t4_m3"));

		interfaceRow("t4copy", P, "c_sysModule");
		ResultEntity copy = submit("t4copy", "sysModule.w_moduleId", "t4_m2", "sysModule.moduleName", "t4_copy");
		String copyId = (String) ((Map) copy.getEntity()).get("sysModule_moduleId");
		row = jdbc.queryForMap("select * from sys_module where module_id=?", copyId);
		assertEquals("t4_copy", row.get("module_name"));
		// The copy keeps the source row's columns that were not passed, such as order_no 1 from
		// t4_m2, and takes the new name.
		assertEquals("1", row.get("order_no"));

		interfaceRow("t4ib", P, "ib_sysModule");
		// splitAttr names the field whose -#- separated values decide how many rows are written,
		// here two, with orderNo split in step.
		ResultEntity ib = submit("t4ib", "sysModule.splitAttr", "moduleName", "sysModule.moduleName", "t4_b1-#-t4_b2",
				"sysModule.orderNo", "7-#-8", "sysModule.sysName", "t4");
		// The new ids come back joined by commas, in input order.
		String[] bids = ((String) ((Map) ib.getEntity()).get("sysModule_moduleId")).split(",");
		assertEquals("t4_b1", name(bids[0]));
		assertEquals("t4_b2", name(bids[1]));

		interfaceRow("t4ub", P, "ub_sysModule");
		// The ub update splits w_moduleId and s_moduleName the same way, pairing each id with its
		// new name; the s_ prefix marks the value that is set.
		ResultEntity ub = submit("t4ub", "sysModule.splitAttr", "w_moduleId", "sysModule.w_moduleId", bids[0] + "-#-" + bids[1],
				"sysModule.s_moduleName", "t4_x-#-t4_y");
		assertEquals(bids[0] + "," + bids[1], ((Map) ub.getEntity()).get("sysModule_moduleId"));
		assertEquals("t4_x", name(bids[0]));
		assertEquals("t4_y", name(bids[1]));

		// rules_name: the second insert takes the id the first one made
		interfaceRow("t4rule", P, "i_sysProcess,i_sysCateProcess", "rulesName", "sysCateProcess.processId:[sysProcess.processId]");
		// rulesName maps sysCateProcess.processId to the id the sysProcess insert made, so the
		// "[p]" passed here is replaced by that id.
		ResultEntity rule = submit("t4rule", "sysProcess.proName", "t4_proc", "sysCateProcess.cateId", "t4_cate",
				"sysCateProcess.processId", "[p]");
		String pid = (String) ((Map) rule.getEntity()).get("sysProcess_processId");
		assertEquals(pid, jdbc.queryForObject("select process_id from sys_cate_process where cate_id='t4_cate'", String.class));

		// an interface row whose id holds a quote, renamed: its row is read and cached under the new names
		interfaceRow("t4pm", P, "u_sysParamManager");
		interfaceRow("t4'q", P, "s_sysModule");
		// The cache entry under the new name is removed first, so the check below sees what the
		// update cached and not a leftover.
		CacheHelper.getInstance().getCache("iusparamcache").removeCacheObject("t4q2_" + P);
		// The info_id is formName_pageName, here "t4'q_t4p"; the update renames its form to t4q2.
		submit("t4pm", "sysParamManager.w_infoId", "t4'q_" + P, "sysParamManager.formName", "t4q2", "sysParamManager.pageName", P);
		assertEquals("t4q2", jdbc.queryForObject("select form_name from sys_param_manager where info_id=?", String.class, "t4'q_" + P));
		// After the rename, the row is cached under the key t4q2_t4p with its model types
		// unchanged.
		assertEquals("s_sysModule", ((Map) CacheHelper.getInstance().getIusParamCache("t4q2_" + P)).get("modelTypes"));

		// no metadata for uctOrg: IusSqlTools.uctOrgSql builds its SQL
		interfaceRow("t4org", P, "i_uctOrg");
		String org = (String) ((Map) submit("t4org", "uctOrg.orgEname", "t4_org").getEntity()).get("uctOrg_orgId");
		assertEquals("t4_org", jdbc.queryForObject("select org_ename from uct_org where org_id=?", String.class, org));
	}

	/** A table of its own, known only through sys_sort_info/sys_metadata rows (numeric columns unquoted). */
	@Test
	public void tableDescribedByMetadata() throws Exception {
		// No model exists for this table except the sys_sort_info and sys_metadata rows inserted
		// next.
		jdbc.execute("create table t4_ireq (req_id varchar(64) not null primary key, req_name varchar(100),"
				+ " qty int not null default 0, fs_id varchar(200))");
		described("t4_s3", "t4Ireq", "ireq", "reqId", "req_id", "4", "1", "reqName", "req_name", "4", "0", "qty", "qty", "1", "0",
				"fsId", "fs_id", "4", "0");
		interfaceRow("t4mi", P, "i_t4Ireq");
		interfaceRow("t4ms", P, "s_t4Ireq");
		// The two rows have qty 3 and qty 12, so wgt_qty 5 below keeps only the one with 12.
		submit("t4mi", "t4Ireq.reqName", "small", "t4Ireq.qty", "3");
		submit("t4mi", "t4Ireq.reqName", "large", "t4Ireq.qty", "12");
		List rows = (List) select("t4ms", "resultObjType", "list", "t4Ireq.wgt_qty", "5").getEntity();
		assertEquals(1, rows.size());
		assertEquals("large", ((Map) rows.get(0)).get("reqName"));
		// an obj read of a row whose fs_id is empty gives the row
		ResultEntity one = select("t4ms", "resultObjType", "obj", "t4Ireq.w_reqId", (String) ((Map) rows.get(0)).get("reqId"));
		assertEquals("large", ((Map) one.getEntity()).get("reqName"));
		// a number's text is a value, not SQL: no row has qty '1+2'; an insert or update of it is refused
		assertNull(select("t4ms", "resultObjType", "list", "t4Ireq.w_qty", "1+2").getEntity());
		submit("t4mi", "t4Ireq.reqName", "sum", "t4Ireq.qty", "1+2");
		// The insert of "1+2" is refused, so no row named sum exists and the query gives an empty
		// list.
		assertEquals(asList(), jdbc.queryForList("select qty from t4_ireq where req_name='sum'", Integer.class));
		interfaceRow("t4mu", P, "u_t4Ireq");
		// qty+1 is not evaluated as SQL: the update is refused and small keeps its qty of 3.
		submit("t4mu", "t4Ireq.w_reqName", "small", "t4Ireq.qty", "qty+1");
		assertEquals(3, (int) jdbc.queryForObject("select qty from t4_ireq where req_name='small'", Integer.class));
		// a write naming its sort code (the table still comes from the model name)
		LoadCacheFactory.getInstance().getCacheManager("").removeCacheObject(MessageUtil.getTableCacheKey("ireq", "plateform", "_tableAttr"));
		// ireq is the sort_code given to t4_s3 in the described call above.
		submit("t4mi", "sortCode", "ireq", "t4Ireq.reqName", "coded", "t4Ireq.qty", "4");
		assertEquals(4, (int) jdbc.queryForObject("select qty from t4_ireq where req_name='coded'", Integer.class));
	}

}
