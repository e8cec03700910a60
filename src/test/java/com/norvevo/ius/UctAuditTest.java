/*
 * Exercises the user-centre /trans jobs over MockMvc: orgs, departments, roles, users, the DB
 * connection test and the operation log. It also calls the request adapters directly through
 * AdapterFactory. A user t8_user1 with id t8_u1, in org t8_org1 and dept t8_dept1 with role
 * t8_role1, is seeded before each test. The tokenId header carries that same id, which the tests
 * treat as signed in. All t8-prefixed rows are deleted before and after each test. Some writes add
 * their audit row later than their reply, and the test waits for it by polling.
 */
package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.ius.common.connectors.impl.AdapterFactory;
import com.norvevo.ius.common.connectors.impl.SendCodeAdapterImpl;
import com.norvevo.oscache.OsCacheOtherManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** Sign-in, the user centre and the audit log behind the /trans jobs (issue 8). */
public class UctAuditTest extends IusTestSupport {
	/**
	 * Used both as user_id in uct_user and as the tokenId header, so a request carrying it
	 * resolves to t8_user1.
	 */
	private static final String TOKEN = "t8_u1";

	@Before
	public void users() {
		// Cleaning first means rows left by an aborted run don't clash with these inserts.
		clean();
		// The org's full_ename /t8o1 is the prefix a child org's path is built on, checked later
		// as /t8o1/t8o2.
		jdbc.update("insert into uct_org(org_id,org_ename,org_cname,father_id,full_ename,full_cname) values('t8_org1','t8o1','机构1','0','/t8o1','/机构1')");
		jdbc.update("insert into uct_dept(dept_id,dept_ename,dept_cname,org_id,father_id) values('t8_dept1','t8d1','部门1','t8_org1','0')");
		jdbc.update("insert into uct_user(user_id,user_ename,org_id,dept_id,sys_flag,del_status) values(?,'t8_user1','t8_org1','t8_dept1','0','0')", TOKEN);
		jdbc.update("insert into uct_role(role_id,role_ename,org_id) values('t8_role1','t8r1','t8_org1')");
		jdbc.update("insert into uct_user_role(user_id,role_id) values(?,'t8_role1')", TOKEN);
		jdbc.update("insert into uct_act(act_id,act_ename) values('t8_act1','t8_act1')");
	}

	@After
	public void clean() {
		// Each entry is table:column, and every value starting with t8 in that column is deleted.
		// This also catches rows the endpoints create: t8_org2, t8_dept2, t8_-named interface
		// forms and audit rows for t8_user1.
		for (String t : new String[] { "uct_org:org_id", "uct_dept:dept_id", "uct_user:user_id", "uct_role:role_id",
				"uct_user_role:user_id", "uct_act:act_id", "uct_user_act:user_id", "sys_data_item:info_id",
				"sys_param_manager:form_name", "sys_rpc_datasource:info_id", "sys_log_operation:log_user_ename" }) {
			String[] tc = t.split(":");
			jdbc.update("delete from " + tc[0] + " where " + tc[1] + " like 't8%'");
		}
	}

	/**
	 * kv is read as name/value pairs, and an odd trailing name is ignored because the loop needs i
	 * + 1 < kv.length. Without signedIn no tokenId header is sent at all.
	 */
	private JSONObject call(MockHttpServletRequestBuilder rb, boolean signedIn, String... kv) throws Exception {
		if (signedIn) {
			rb.header("tokenId", TOKEN);
		}
		for (int i = 0; i + 1 < kv.length; i += 2) {
			rb.param(kv[i], kv[i + 1]);
		}
		return json(rb);
	}

	private JSONObject get(String url, String... kv) throws Exception {
		return call(MockMvcRequestBuilders.get(url), true, kv);
	}

	private JSONObject post(String url, String... kv) throws Exception {
		return call(MockMvcRequestBuilders.post(url), true, kv);
	}

	/**
	 * Scans the reply's rows array for a map whose key equals value. A reply without rows makes
	 * the loop throw rather than return false.
	 */
	private static boolean rowsHave(JSONObject r, String key, String value) {
		for (Object o : r.getJSONArray("rows")) {
			if (value.equals(((Map<?, ?>) o).get(key))) {
				return true;
			}
		}
		return false;
	}

	/** adapt(...) with the sign-in token on the request. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> adaptAs(String token, String adapters, String... kv) {
		// Runs the named adapters without MockMvc on a plain parameter map, where adapters is a
		// comma-separated list of adapter names. The returned map carries their results, such as
		// sys-cache-data or execptionMsg. Only the header and parameters vary between calls; the
		// URL is fixed.
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/trans/list/dymicSql");
		if (token != null) {
			req.addHeader("tokenId", token);
		}
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return AdapterFactory.getInstance().getReqParamForBefor(adapters, p, req, new MockHttpServletResponse());
	}

	@Test
	public void signedOutAnswersNotLoggedIn() throws Exception {
		// Each job, GET or POST and otherwise given valid parameters, must answer the
		// not-signed-in message when no tokenId is sent.
		String[][] jobs = { { "POST", "/trans/info/testDbConnection" }, { "POST", "/trans/submit/orgSave" },
				{ "POST", "/trans/submit/orgDel" }, { "POST", "/trans/submit/deptSave" }, { "POST", "/trans/submit/deptDel" },
				{ "GET", "/trans/list/orgList" }, { "GET", "/trans/list/deptList" }, { "GET", "/trans/list/roleList" },
				{ "GET", "/trans/info/orgInfo" }, { "GET", "/trans/list/orgActData" } };
		for (String[] j : jobs) {
			MockHttpServletRequestBuilder rb = "GET".equals(j[0]) ? MockMvcRequestBuilders.get(j[1]) : MockMvcRequestBuilders.post(j[1]);
			// The job URL is the assertion message, so a failure names the job.
			assertEquals(j[1], "未登录！", call(rb, false, "sysEname", "plateform", "orgId", "t8_org1").getString("msg"));
		}
	}

	@Test
	public void testDbConnection() throws Exception {
		// The URL of this datasource names database t8_nodb, which the test expects to be missing.
		// The connection fails, and its error text must quote that name.
		jdbc.update("insert into sys_rpc_datasource(info_id,sys_ename,driver_class_name,jdbc_url,jdbc_username,jdbc_password)"
				+ " values('t8_ds','t8_bad','org.mariadb.jdbc.Driver','jdbc:mariadb://127.0.0.1:3306/t8_nodb','root','')");
		// plateform is the system's own datasource and connects; leaving sysEname out answers the
		// required-field message.
		assertEquals("连接成功！", post("/trans/info/testDbConnection", "sysEname", "plateform").getString("msg"));
		assertEquals("系统标识不能可为空！", post("/trans/info/testDbConnection").getString("msg"));
		JSONObject bad = post("/trans/info/testDbConnection", "sysEname", "t8_bad");
		assertEquals("F", bad.getString("flag"));
		assertTrue(bad.getString("msg"), bad.getString("msg").contains("t8_nodb"));
	}

	@Test
	public void orgsSavedListedShownAndDeleted() throws Exception {
		// orgSave answers flag T and the saved org id in msg.
		JSONObject saved = post("/trans/submit/orgSave", "orgId", "t8_org2", "orgEname", "t8o2", "orgCname", "机构2", "fatherId", "t8_org1");
		assertEquals("T", saved.getString("flag"));
		assertEquals("t8_org2", saved.getString("msg"));
		assertTrue(rowsHave(get("/trans/list/orgList"), "orgId", "t8_org2"));
		// orgActData shows the full path built from the parent's full_ename: "/t8o1" + "/t8o2".
		assertTrue(rowsHave(get("/trans/list/orgActData"), "fullEname", "/t8o1/t8o2"));
		assertEquals("机构2", get("/trans/info/orgInfo", "orgId", "t8_org2").getString("orgCname"));
		assertEquals("T", post("/trans/submit/orgDel", "orgId", "t8_org2").getString("flag"));
		// The table is counted directly, so the delete is checked beyond its returned flag.
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from uct_org where org_id='t8_org2'", Integer.class));
	}

	@Test
	public void deptsSavedListedAndDeleted() throws Exception {
		assertEquals("T", post("/trans/submit/deptSave", "deptId", "t8_dept2", "deptEname", "t8d2", "deptCname", "部门2",
				"orgId", "t8_org1", "fatherId", "0").getString("flag"));
		assertTrue(rowsHave(get("/trans/list/deptList", "orgId", "t8_org1"), "deptCname", "部门2"));
		assertEquals("T", post("/trans/submit/deptDel", "deptId", "t8_dept2").getString("flag"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from uct_dept where dept_id='t8_dept2'", Integer.class));
	}

	@Test
	public void rolesAndUsers() throws Exception {
		assertTrue(rowsHave(get("/trans/list/roleList"), "roleId", "t8_role1"));
		// actRoles lists roles by ename, and actUsers lists the users holding a given role.
		assertTrue(rowsHave(get("/trans/list/actRoles"), "roleEname", "t8r1"));
		assertTrue(rowsHave(get("/trans/list/userList", "orgId", "t8_org1"), "userEname", "t8_user1"));
		assertTrue(rowsHave(get("/trans/list/actUsers", "roleId", "t8_role1"), "userId", TOKEN));
		// userInfo finds the same user by either userEname or userId.
		assertEquals(TOKEN, get("/trans/info/userInfo", "userEname", "t8_user1").getString("userId"));
		assertEquals("t8_dept1", get("/trans/info/userInfo", "userId", TOKEN).getString("deptId"));
	}

	@Test
	public void logExecuteListsAndDetail() throws Exception {
		// The save answers the new log's id in msg. Its logType t8_type is then what the keyword
		// filter finds in each list mode.
		JSONObject saved = get("/trans/info/logExecute", "exeType", "save", "logType", "t8_type", "logClassName", "t8Log",
				"log_userEname", "t8_user1");
		assertEquals("T", saved.getString("flag"));
		String id = saved.getString("msg");
		// Each of the three exeType list modes must find the saved log by class name plus keyword.
		for (String exe : new String[] { "logOperationList", "modelDetailList", "searchData" }) {
			JSONObject list = get("/trans/info/logExecute", "exeType", exe, "logClassName", "t8Log", "keyword", "t8_type");
			assertTrue(exe, rowsHave(list, "logId", id));
		}
		// viewLogDetail answers the log itself in item and its attributes as rows, among which
		// t8_type appears as an attrValue.
		JSONObject detail = get("/trans/info/logExecute", "exeType", "viewLogDetail", "logId", id);
		assertEquals(id, detail.getJSONObject("item").getString("logId"));
		assertTrue(rowsHave(detail, "attrValue", "t8_type"));
		assertTrue(rowsHave(get("/trans/list/logOperationList", "logClassName", "t8Log"), "logId", id));
		// without exeType: the default (save)
		assertEquals("T", get("/trans/info/logExecute", "logClassName", "t8Log", "log_userEname", "t8_user1").getString("flag"));
		// The separate /trans/info/viewLogDetail job answers the same detail shape as the exeType
		// mode.
		assertEquals("t8Log", get("/trans/info/viewLogDetail", "logId", id).getJSONObject("item").getString("logClassName"));
	}

	@Test
	public void dymicSqlWriteQueuesItsAuditRow() throws Exception {
		interfaceRow("t8_itemF", "t8_itemP", "i_sysDataItem");
		// createInfo fills create_user from the signed-in user, checked below as t8_user1. The
		// sysDataItem.-prefixed names carry the row's fields.
		Map<String, Object> p = adaptAs(TOKEN, "cacheReqParam,setReqParam,createInfo", "pageName", "t8_itemP", "formName",
				"t8_itemF", "resultType", "processSql", "sysDataItem.infoId", "t8_item1", "sysDataItem.cateEname", "t8_cate");
		dymicSql(p);
		assertEquals("t8_user1", jdbc.queryForObject("select create_user from sys_data_item where info_id='t8_item1'", String.class));
		String logId = null;
		// The audit row may appear after dymicSql returns, so the query is retried up to 50 times
		// with 500 ms waits, about 25 seconds. A found id ends the loop without sleeping.
		for (int i = 0; i < 50 && logId == null; i++) {
			List<String> ids = jdbc.queryForList("select log_id from sys_log_operation where log_user_ename='t8_user1'"
					+ " and log_class_name='sysDataItem' and log_data like '%t8_item1%'", String.class);
			logId = ids.isEmpty() ? null : ids.get(0);
			Thread.sleep(logId == null ? 500 : 0);
		}
		assertNotNull("audit row written", logId);
		// The log list filtered by class and logUserEname must include the same row.
		assertTrue(rowsHave(get("/trans/list/logOperationList", "logClassName", "sysDataItem", "logUserEname", "t8_user1"), "logId", logId));
	}

	@Test
	public void uctLogInterfaceGoesToAuditService() throws Exception {
		// With an s_uctLog interface, a dymicSql list request is answered from the operation log,
		// here filtered by log class name.
		interfaceRow("t8_logF", "t8_logP", "s_uctLog");
		String id = get("/trans/info/logExecute", "exeType", "save", "logClassName", "t8Log", "log_userEname", "t8_user1").getString("msg");
		assertTrue(rowsHave(get("/trans/list/dymicSql", "pageName", "t8_logP", "formName", "t8_logF", "logClassName", "t8Log"), "logId", id));
	}

	@Test
	public void submitsReachTheLicenceRefusal() throws Exception {
		interfaceRow("t8_subF", "t8_subP", "i_sysDataItem");
		// The named dymicSql form and the path form /trans/submit/<page>/<form>/ both reach the
		// same refusal, and neither writes the row.
		JSONObject a = post("/trans/submit/dymicSql", "pageName", "t8_subP", "formName", "t8_subF", "sysDataItem.infoId", "t8_item2");
		JSONObject b = post("/trans/submit/t8_subP/t8_subF/", "sysDataItem.infoId", "t8_item2");
		for (JSONObject r : new JSONObject[] { a, b }) {
			assertEquals("F", r.getString("flag"));
			assertEquals("功能已停用或已删除", r.getString("msg"));
		}
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from sys_data_item where info_id='t8_item2'", Integer.class));
		// the dispatch writes its failure (here: signed out)
		assertEquals("请求失败，请重试", call(MockMvcRequestBuilders.post("/trans/submit/"), false, "doCode", "dymicSql", "pageName",
				"t8_subP", "formName", "t8_subF").getString("msg"));
	}

	@Test
	public void userActRequestsGrantListAndClearThePermissionCache() throws Exception {
		// interfaceRow answers the row's values, and its infoId builds the permission cache key
		// act_ius_<infoId>.
		Map<String, String> iface = interfaceRow("t8_actF", "t8_actP", "i_iusUserAct");
		String cacheKey = "act_ius_" + iface.get("infoId");
		// Running setReqParam as the signed-in user leaves the permission check's result in the
		// act_ius_ports cache under that key.
		adaptAs(TOKEN, "setReqParam", "pageName", "t8_actP", "formName", "t8_actF");
		assertNotNull("act check cached", OsCacheOtherManager.getInstance().getBaseOsCache("act_ius_ports", 300).get(cacheKey));
		// Granting act t8_act1 to the user for this interface answers a ResultMsg with flag T and
		// writes one uct_user_act row. It also drops the cached check, so the next request checks
		// the grant afresh.
		Map<String, Object> p = adaptAs(TOKEN, "cacheReqParam", "pageName", "t8_actP", "formName", "t8_actF", "userId", TOKEN,
				"actEname", "t8_act1", "ifIus", "true", "objType", "ius", "uctActIus.iusId", iface.get("infoId"));
		assertEquals("T", ((ResultMsg) p.get("sys-cache-data")).getFlag());
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from uct_user_act where user_id=? and act_ename='t8_act1'", Integer.class, TOKEN));
		assertNull("act check cache cleared", OsCacheOtherManager.getInstance().getBaseOsCache("act_ius_ports", 300).get(cacheKey));

		// Registering the same form and page again with s_iusUserAct turns the same request into a
		// list. With methodCall userRightAct it lists the user's acts; without it, the user's
		// roles.
		interfaceRow("t8_actF", "t8_actP", "s_iusUserAct");
		Map<?, ?> acts = (Map<?, ?>) adaptAs(TOKEN, "cacheReqParam", "pageName", "t8_actP", "formName", "t8_actF",
				"methodCall", "userRightAct").get("sys-cache-data");
		assertEquals(1, acts.get("total"));
		assertEquals("t8_act1", ((Map<?, ?>) ((List<?>) acts.get("rows")).get(0)).get("actEname"));
		Map<?, ?> roles = (Map<?, ?>) adaptAs(TOKEN, "cacheReqParam", "pageName", "t8_actP", "formName", "t8_actF").get("sys-cache-data");
		assertEquals("t8_role1", ((Map<?, ?>) ((List<?>) roles.get("rows")).get(0)).get("roleId"));
		// Signed out, the adapter puts the not-signed-in message in sys-cache-data instead of
		// throwing.
		ResultMsg signedOut = (ResultMsg) adaptAs(null, "cacheReqParam", "pageName", "t8_actP", "formName", "t8_actF").get("sys-cache-data");
		assertEquals("未登录！", signedOut.getMsg());
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void userOwnerLimitsASelectToTheUsersOrgAndDept() throws Exception {
		// userOwner T makes setReqParam add the user's org and dept as wi_ filters.
		interfaceRow("t8_scopeF", "t8_scopeP", "s_sysDataItem", "userOwner", "T");
		// One row lies in the user's org and one in another org, t8_orgZ; both share category
		// t8_cate, so only the scope tells them apart.
		jdbc.update("insert into sys_data_item(info_id,cate_ename,org_id,dept_id) values('t8_in','t8_cate','t8_org1','t8_dept1'),"
				+ "('t8_out','t8_cate','t8_orgZ','t8_dept1')");
		String[] req = { "pageName", "t8_scopeP", "formName", "t8_scopeF", "resultType", "objInfo", "resultObjType", "list",
				"sysDataItem.w_cateEname", "t8_cate" };
		Map<String, Object> in = adaptAs(TOKEN, "cacheReqParam,setReqParam", req);
		// wi_orgId and wi_deptId now hold the user's org and dept, so the select below returns
		// only t8_in.
		assertTrue(String.valueOf(in.get("sysDataItem.wi_orgId")).contains("t8_org1"));
		assertTrue(String.valueOf(in.get("sysDataItem.wi_deptId")).contains("t8_dept1"));
		ResultEntity mine = dymicSql(in);
		assertEquals(1, ((List) mine.getEntity()).size());
		assertEquals("t8_in", ((Map) ((List) mine.getEntity()).get(0)).get("infoId"));
		// an org list of the request's own that leaves the user's scope is refused
		assertEquals("您暂时还没有被授予此项操作权限", adaptAs(TOKEN, "cacheReqParam,setReqParam", "pageName", "t8_scopeP",
				"formName", "t8_scopeF", "sysDataItem.wi_orgId", "t8_orgZ").get("execptionMsg"));
		// Without a token no scope is added, and both rows come back.
		Map<String, Object> out = adaptAs(null, "cacheReqParam,setReqParam", req);
		assertNull(out.get("sysDataItem.wi_orgId"));
		assertEquals(2, ((List) dymicSql(out).getEntity()).size());
	}

	/** setSearchParam: the user's org scope on every s_ model; nothing without a signed-in user. */
	@Test
	public void searchParamAdapterScopesEachSelectedModel() {
		Map<String, Object> p = adaptAs(TOKEN, "setSearchParam", "modelTypes", "i_t8Log,s_sysDataItem");
		assertTrue(String.valueOf(p.get("sysDataItem.wi_orgId")).contains("t8_org1"));
		// Signed out, this adapter adds no scope and records no exception message.
		assertFalse(adaptAs(null, "setSearchParam", "modelTypes", "s_sysDataItem").containsKey("execptionMsg"));
	}

	/** sendCodeAdapter: the e-mail code that matches the session's passes. */
	@Test
	public void sendCodeAdapterPassesTheRightCode() {
		// The adapter compares the session attribute mailCode with the request parameter
		// emailCode; equal values make beforPreHandle return true.
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.getSession().setAttribute("mailCode", "t8code");
		req.setParameter("emailCode", "t8code");
		assertTrue(new SendCodeAdapterImpl().beforPreHandle(req, new MockHttpServletResponse(), new ParamsVo()));
	}
}
