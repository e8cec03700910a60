/*
 * Tests DAO behaviour through the iusPubDao bean and statements in the DymicMapper namespace.
 * Before each test it rebuilds table t3_dao with five rows, t3_1 to t3_5 with order_no 1 to 5, and
 * drops the table afterwards. Every test builds a MethodParam that carries raw SQL under one
 * parameter, then checks the rows, the page or the table contents that result.
 */
package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.database.model.Page;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The DAO rules the jobs rest on, through bean iusPubDao and the DymicMapper statements, on a table of its own. */
@SuppressWarnings("rawtypes")
public class DaoTest extends IusTestSupport {
	private static final String NS = "com.norvevo.ius.sql.DymicMapper";
	private IDao dao;

	@Before
	public void table() {
		dao = (IDao) wac.getBean("iusPubDao");
		jdbc.execute("create table if not exists t3_dao (info_id varchar(16) primary key, form_name varchar(32), order_no int)");
		jdbc.execute("delete from t3_dao");
		for (int i = 1; i <= 5; i++) {
			jdbc.update("insert into t3_dao values(?,?,?)", "t3_" + i, "f" + i, i);
		}
	}

	@After
	public void drop() {
		jdbc.execute("drop table if exists t3_dao");
	}

	/**
	 * A MethodParam for statement key in the DymicMapper namespace, with its SQL given as the
	 * single named parameter.
	 */
	private MethodParam sql(String key, String name, String value) {
		MethodParam p = new MethodParam(key, "", "", NS);
		p.setParams(name, value);
		return p;
	}

	@Test
	public void selectCamelCaseAndNested() {
		List rows = dao.select(sql("ByObjInfo", "dyncSql",
				"select info_id, form_name, order_no as `sub@order_no` from t3_dao where info_id='t3_2'"));
		assertEquals(1, rows.size());
		Map row = (Map) rows.get(0);
		assertEquals("t3_2", row.get("infoId"));
		assertEquals("f2", row.get("formName"));
		// A column aliased sub@order_no comes back nested, as map sub with key orderNo. Plain
		// columns are renamed in camel case: info_id becomes infoId.
		assertEquals(2, ((Number) ((Map) row.get("sub")).get("orderNo")).intValue());
		assertEquals(5L, dao.count(sql("ByObjInfo", "dyncSql", "select * from t3_dao")));
	}

	@Test
	public void pageSelectIsOneBased() {
		MethodParam p = sql("ByObjInfo", "dyncSql", "select info_id from t3_dao order by order_no");
		p.setPageSize(2);
		p.setPageIndex(1);
		Page page = (Page) dao.pageSelect(p);
		assertEquals(5, page.getCount());
		// Five rows at two per page make three pages. Page 1 starts with t3_1, and page 3 holds
		// only t3_5.
		assertEquals(3, page.getPageCount());
		assertEquals("t3_1", ((Map) page.getPageObjects().get(0)).get("infoId"));
		p.setPageIndex(3);
		page = (Page) dao.pageSelect(p);
		assertEquals(1, page.getPageObjects().size());
		assertEquals("t3_5", ((Map) page.getPageObjects().get(0)).get("infoId"));
	}

	@Test
	public void editRunsJoinedStatements() {
		// Three statements joined with semicolons run in one edit call. Each of them is checked on
		// its own below.
		MethodParam p = sql("ByDymicSql", "execSql",
				"insert into t3_dao values('t3_6','f6',6);update t3_dao set form_name='g' where info_id='t3_1';delete from t3_dao where info_id='t3_2'");
		p.setParams("dyncSql", "");
		assertTrue(dao.edit(p));
		assertEquals("f6", jdbc.queryForObject("select form_name from t3_dao where info_id='t3_6'", String.class));
		assertEquals("g", jdbc.queryForObject("select form_name from t3_dao where info_id='t3_1'", String.class));
		assertEquals(0, jdbc.queryForObject("select count(*) from t3_dao where info_id='t3_2'", Integer.class).intValue());
	}
}
