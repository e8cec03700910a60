/*
 * Integration tests of the sys_rules_prod rules applied when a sysProcess row is written. These
 * include calculations and text or date settings chosen by cateNo, validations chosen by cateNo or
 * auditType, and a rule that runs a custom class. Each write goes the way a request does: the
 * three before-adapters turn flat parameters into the plugin's input. This happens inside
 * pastTheLicence, so the service calls made on the way back to datasource plateform reach the
 * dymicSql plugin. Rows carry r5_ ids and the r5p page, which cleanUp removes before and after
 * each test.
 */
package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.ius.method.DelSysModuleCasCadeImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue 5 item 2: the sys_rules_prod rules FelToolsUtil.evl applies before a write (cateNo or auditType). */
public class RulesTest extends IusTestSupport {

	@Before
	@After
	public void cleanUp() {
		// The escaped underscore matches a literal _, so only ids beginning with r5_ go.
		jdbc.update("delete from sys_rules_prod where info_id like 'r5\\_%'");
		jdbc.update("delete from sys_process where process_id like 'r5\\_%'");
		jdbc.update("delete from sys_module where module_id like 'r5\\_%'");
		jdbc.update("delete from sys_param_manager where page_name='r5p'");
		jdbc.update("delete from sys_log_operation where log_data like '%\"r5%'"); // the audit rows of the writes
	}

	/**
	 * rules_no repeats cate_no. formula_name and param_no become f and p plus the order, and both
	 * show up in validation failure messages.
	 */
	private void rule(String id, String proId, String cateNo, String order, String dealType, String formula) {
		jdbc.update("insert into sys_rules_prod(info_id,pro_id,cate_no,rules_no,order_no,deal_type,formula_cal,formula_name,param_no) "
				+ "values(?,?,?,?,?,?,?,?,?)", id, proId, cateNo, cateNo, order, dealType, formula, "f" + order, "p" + order);
	}

	/** A sysProcess insert through the adapters and the dymicSql plugin, its rules read past the licence. */
	private ResultEntity write(String id, String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("formName", "r5f");
		m.put("pageName", "r5p");
		m.put("resultType", "processSql");
		m.put("sysProcess.processId", id);
		for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		// A one-slot array lets the lambda hand its result back out.
		ResultEntity[] r = new ResultEntity[1];
		pastTheLicence(() -> {
			try {
				// Runs the three adapters named in this string, in this order, then the plugin.
				r[0] = dymicSql(adapt("cacheReqParam,setReqParam,createInfo", m));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return r[0];
	}

	private Map<String, Object> row(String id) {
		return jdbc.queryForMap("select * from sys_process where process_id=?", id);
	}

	private int count(String table, String id) {
		// id is a raw SQL condition such as "module_id='r5_m'".
		return jdbc.queryForObject("select count(*) from " + table + " where " + id, Integer.class);
	}

	/** numCalculate, datetext, dateCalculate, customFun (FelFunction's dateCalculate) and custom, in order_no order. */
	@Test
	public void rulesSetTheWrittenValues() throws Exception {
		interfaceRow("r5f", "r5p", "i_sysProcess");
		// ids in the reverse of order_no, so that the rows' own order would put customFun before dateCalculate
		rule("r5_e", "r5pro", "r5calc", "1", "numCalculate", "sysProcess.typeName=sysProcess.orderNum*2+1");
		rule("r5_d", "r5pro", "r5calc", "2", "datetext", "sysProcess.proName=r5 text");
		// startDay 2015-11-21 plus 3 gives 2015-11-24.
		rule("r5_c", "r5pro", "r5calc", "9", "dateCalculate", "sumDate:sysProcess.proType=startDay+3");
		// +-1 from the same startDay gives 2015-11-20.
		rule("r5_b", "r5pro", "r5calc", "10", "customFun", "sysProcess.modifyTime=dateCalculate('sumDate',startDay+'+-1')");
		// This rule is under another cateNo, so its text never replaces "r5 text".
		rule("r5_a", "r5pro", "r5other", "1", "datetext", "sysProcess.proName=other cate");
		// The custom class gets sysModule.w_moduleId r5_m. It deletes the child r5_m1 and keeps
		// r5_m.
		rule("r5_f", "r5pro", "r5calc", "11", "custom", DelSysModuleCasCadeImpl.class.getName());
		jdbc.update("insert into sys_module(module_id,father_id) values('r5_m','0'),('r5_m1','r5_m')");
		ResultEntity r = write("r5_1", "sysProcess.orderNum", "5", "startDay", "2015-11-21", "cateNo", "r5calc",
				"proId", "r5pro", "sysModule.w_moduleId", "r5_m");
		assertEquals(r.getMessage(), "T", r.getResult());
		Map<String, Object> row = row("r5_1");
		assertEquals("11.00", row.get("type_name"));
		assertEquals("r5 text", row.get("pro_name"));
		assertEquals("2015-11-24", row.get("pro_type"));
		assertEquals("2015-11-20", row.get("modify_time"));
		PluginsTest.await(() -> count("sys_module", "module_id='r5_m1'") == 0);
		assertEquals(1, count("sys_module", "module_id='r5_m'"));
		// without cateNo or auditType no rule runs
		write("r5_2", "sysProcess.orderNum", "5", "proId", "r5pro");
		assertEquals(null, row("r5_2").get("type_name"));
	}

	/** A failing numValidate (cateNo) or dateValidate (auditType) stops the write with its message. */
	@Test
	public void failedValidationStopsTheWrite() throws Exception {
		interfaceRow("r5f", "r5p", "i_sysProcess");
		// orderNum 20 passes this check and 5 fails it.
		rule("r5_v", "r5pro", "r5val", "1", "numValidate", "sysProcess.orderNum>10");
		// Found through proId r5aud when auditType is T, even though no cateNo is passed.
		rule("r5_w", "r5aud", "r5any", "1", "dateValidate", "dateCompare:certEndTime>=6");
		assertEquals("T", write("r5_ok", "sysProcess.orderNum", "20", "cateNo", "r5val", "proId", "r5pro").getResult());
		assertEquals(1, count("sys_process", "process_id='r5_ok'"));
		ResultEntity r = write("r5_no", "sysProcess.orderNum", "5", "cateNo", "r5val", "proId", "r5pro");
		// The message reads cate_no|formula_name|text|param_no, and the failed row is not written.
		assertEquals("r5val|f1|数据验证失败！|p1", r.getMessage());
		assertEquals(0, count("sys_process", "process_id='r5_no'"));
		// certEndTime at least 6 months ahead
		assertEquals("T", write("r5_late", "certEndTime", "2999-01-01", "auditType", "T", "proId", "r5aud").getResult());
		r = write("r5_early", "certEndTime", "2015-01-01", "auditType", "T", "proId", "r5aud");
		// The dateValidate message has the form cate_no|formula_name, followed by a comma and the
		// text.
		assertEquals("r5any|f1,数据验证失败！", r.getMessage());
		assertEquals(0, count("sys_process", "process_id='r5_early'"));
	}

	/** numCalculateForFel: each caller's own variables, a time value, a text result. */
	@Test
	public void numCalculateForFelValues() {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("n", "5");
		p.put("t", "12:30");
		// Both come from getInstance, but each call is given its own variable map.
		FelToolsUtil one = FelToolsUtil.getInstance(), two = FelToolsUtil.getInstance();
		assertEquals("10.00", one.numCalculateForFel("r5", "x=n*2", p));
		// The empty map leaves n undefined, so the result is "".
		assertEquals("", two.numCalculateForFel("r5", "x=n*2", new HashMap<String, Object>()));
		// [[12:30]] is a literal time compared with t, which gives 1, formatted as "1.00".
		assertEquals("1.00", one.numCalculateForFel("r5", "x=(t==[[12:30]])?1:2", p));
		// A text result is returned as it is, without decimals.
		assertEquals("big", one.numCalculateForFel("r5", "x=(n>1)?[[big]]:[[small]]", p));
	}
}
