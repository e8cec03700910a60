/*
 * Drives the info controller through MockMvc and checks both its JSON replies and the rows left in
 * sys_sort_info and sys_metadata. Every id and the scratch database start with t7, so cleanUp can
 * remove them by prefix and the two tests never depend on each other. The msg helper folds a reply
 * into "flag:msg", so each check is a single string compare.
 */
package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** InfoAction over MockMvc, calling bean infoService (sort infos and metadata in sys_sort_info / sys_metadata). */
public class InfoActionTest extends IusTestSupport {

	/**
	 * Running before as well as after clears rows left by a run that failed midway, so the fixed
	 * ids can be saved again.
	 */
	@Before
	@After
	public void cleanUp() {
		jdbc.update("delete from sys_metadata where sort_id like 't7%'");
		jdbc.update("delete from sys_sort_info where sort_id like 't7%'");
		jdbc.execute("drop database if exists ius_t7_db");
	}

	/** Save, publish/stop, list (rows and page, also by the /info/ dispatch), metadata save/list/del, delete. */
	@Test
	public void sortInfoAndMetadata() throws Exception {
		assertEquals("T:t7i1", msg(post("/info/saveInfo").param("sortId", "t7i1").param("objName", "t7Info")
				.param("sortCode", "t7info").param("sysName", "t7isys")));
		assertEquals("T:T", msg(get("/info/publish").param("sortId", "t7i1")));
		// status reads sort_status straight from the table: publish must set it to "1" and stop
		// must set it back to "0".
		assertEquals("1", status());
		assertEquals("T:T", msg(get("/info/stop").param("sortId", "t7i1")));
		assertEquals("0", status());
		assertEquals("F:数据不存在", msg(get("/info/publish").param("sortId", "t7none")));

		JSONObject list = json(get("/info/listInfo").param("sysName", "t7isys"));
		assertEquals(1, list.get("total"));
		assertEquals("t7info", list.getJSONArray("rows").getJSONObject(0).get("sortCode"));
		// The bare /info/ path picks the action from doCode, here listInfo again with page and
		// rows, and must report the same total.
		JSONObject page = json(get("/info/").param("doCode", "listInfo").param("sysName", "t7isys").param("page", "1").param("rows", "5"));
		assertEquals(1, page.get("total"));
		// A list with no match reports total as the string "0", while the list above gives the
		// number 1, so the two compares use different types.
		assertEquals("0", json(get("/info/listInfo").param("sysName", "t7none")).get("total"));

		assertEquals("T:t7md1", msg(post("/info/saveMetadata").param("metadataId", "t7md1").param("sortId", "t7i1")
				.param("dataAttr", "infoId").param("dataShortName", "info_id")));
		JSONObject metas = json(get("/info/listMetadata").param("sortId", "t7i1"));
		assertEquals("info_id", metas.getJSONArray("rows").getJSONObject(0).get("dataShortName"));
		assertEquals("T:T", msg(get("/info/delMetadata").param("metadataId", "t7md1")));
		assertEquals("0", json(get("/info/listMetadata").param("sortId", "t7i1")).get("total"));
		assertEquals("T:T", msg(get("/info/delInfo").param("sortId", "t7i1")));
		// The delete is confirmed in the table itself, not only by the reply.
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from sys_sort_info where sort_id='t7i1'", Integer.class));
	}

	/** createDatabase creates the named database; without a name it answers the checked mistake. */
	@Test
	public void createDatabase() throws Exception {
		// With no databaseName the call must fail with its message and create nothing.
		assertEquals("F:数据库名不能为空！", msg(post("/info/createDatabase")));
		assertEquals("T:T", msg(post("/info/createDatabase").param("databaseName", "ius_t7_db")));
		assertEquals(1, (int) jdbc.queryForObject(
				"select count(*) from information_schema.schemata where schema_name='ius_t7_db'", Integer.class));
	}

	private String status() {
		return jdbc.queryForObject("select sort_status from sys_sort_info where sort_id='t7i1'", String.class);
	}

	private String msg(MockHttpServletRequestBuilder req) throws Exception {
		JSONObject r = json(req);
		// For example, flag T and msg t7i1 give "T:t7i1"; a missing key shows up as the text null.
		return r.get("flag") + ":" + r.get("msg");
	}
}
