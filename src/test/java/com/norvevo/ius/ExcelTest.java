/*
 * Tests Excel export from /trans/export/data and import through /trans/import/data. Exported files
 * are written to the export folder under UPLOAD_DIRECTORY, and lines reads them back with POI.
 * Setup creates three t9 tables with sort and metadata rows for system plateform, three rows in
 * t9_xlsexp and the user t9_user. cleanUp runs at the start of setup and after each test, and
 * removes the tables, the t9_ rows and the t9_ files. Export is tested over HTTP and by running
 * ExportDataTask directly with a service function. Import is tested over HTTP and by passing the
 * parsed sheet to dymicSql.
 */
package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSONObject;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.database.datasource.DynamicDataSourceHolder;
import com.norvevo.excp.ImportExcelComply;
import com.norvevo.ius.able.ExportDataTask;
import com.norvevo.ius.able.ScheduledExecutor;
import com.norvevo.ius.able.SelectDatasourceCall;
import com.norvevo.tools.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Issue 9: Excel export (whole table, interface) and import. */
public class ExcelTest extends IusTestSupport {
	/**
	 * The folder where every exported file is expected. It is also the folder cleanUp empties of
	 * t9_ files.
	 */
	private static final String DIR = ConfigUtil.getInstance().getLocalByKey("config.properties", "UPLOAD_DIRECTORY") + "/export";

	@Before
	public void tables() {
		// Clearing first removes tables left by an aborted run, which would otherwise make the
		// create table statements fail.
		cleanUp();
		for (String t : new String[] {"xlsexp", "xlsimp", "xlsnone"}) {
			jdbc.execute("create table t9_" + t + " (id varchar(64) primary key, name varchar(64), state varchar(8))");
			// the table's metadata, as the info server keeps it
			jdbc.update("insert into sys_sort_info(sort_id,obj_name,sort_code,sys_name) values(?,?,?,'plateform')", "t9_" + t, "t9X" + t.substring(1), t);
			for (String c : new String[] {"id", "name", "state"}) {
				// Metadata ids join the table and the column, for example t9_xlsexpid. Only the id
				// column gets data_restrict '1'.
				jdbc.update("insert into sys_metadata(metadata_id,sort_id,data_attr,data_short_name,data_type,data_restrict) values(?,?,?,?,'4',?)",
						"t9_" + t + c, "t9_" + t, c, c, "id".equals(c) ? "1" : "0");
			}
		}
		jdbc.update("insert into t9_xlsexp values ('t9_1','甲','1'),('t9_2','乙','0'),('t9_3','丙','1')");
		jdbc.update("insert into uct_user(user_id,user_ename) values('t9_user','t9_user')");
	}

	@After
	public void cleanUp() {
		// Also drops the tables that exportWholeTable creates. Backticks are needed for the name
		// with a dash.
		for (String t : new String[] {"xlsexp", "xlsimp", "xlsnone", "xlsbig", "xls-dash"}) {
			jdbc.execute("drop table if exists `t9_" + t + "`");
		}
		for (String t : new String[] {"sys_sort_info where sort_id", "sys_metadata where metadata_id", "sys_export_conf where info_id",
				"sys_data_item where info_id", "sys_param_manager where form_name", "uct_user where user_id"}) {
			// The backslash makes the underscore literal, so only ids that begin with the exact
			// text t9_ are deleted.
			jdbc.update("delete from " + t + " like 't9\\_%'");
		}
		// listFiles returns null when the folder does not exist, which is why the loop also checks
		// for null.
		File[] files = new File(DIR).listFiles((d, n) -> n.startsWith("t9_"));
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/** The rows of the first sheet, cells of the given header columns (all when none) joined with "|". */
	private List<String> lines(File file, String... columns) throws Exception {
		List<String> lines = new ArrayList<String>();
		try (Workbook wb = WorkbookFactory.create(file)) {
			List<String> head = null;
			// Only the first sheet is read, even when the workbook has more.
			for (int s = 0; s < wb.getNumberOfSheets() && s < 1; s++) {
				for (Row row : wb.getSheetAt(s)) {
					List<String> cells = new ArrayList<String>();
					// getLastCellNum is one past the last cell index, so each cell up to the end
					// of the row is formatted as text.
					for (int c = 0; c < row.getLastCellNum(); c++) {
						cells.add(new DataFormatter().formatCellValue(row.getCell(c)));
					}
					// The first row becomes the header, and it is also added to the result as a
					// line of its own.
					head = head == null ? cells : head;
					StringBuilder sb = new StringBuilder();
					for (String col : columns.length == 0 ? head : Arrays.asList(columns)) {
						// Columns are found by header position. Asking for "id", "name" and
						// "state" on the first data row gives "t9_1|甲|1". A name that is not in
						// the header makes indexOf return -1, and get then throws.
						sb.append(sb.length() == 0 ? "" : "|").append(cells.get(head.indexOf(col)));
					}
					lines.add(sb.toString());
				}
			}
		}
		return lines;
	}

	private static List<String> sorted(List<String> list) {
		// Works on a copy, so the caller's list keeps its order. Export order is never assumed.
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}

	@Test
	public void exportWholeTable() throws Exception {
		// more rows than one page of 5000
		List<Object[]> args = new ArrayList<Object[]>();
		List<String> expected = new ArrayList<String>();
		// 5002 rows with state i % 2 is two more than one page of 5000, so the export needs at
		// least two pages.
		for (int i = 1; i <= 5002; i++) {
			args.add(new Object[] {"t9_b" + i, "名" + i, String.valueOf(i % 2)});
			expected.add("t9_b" + i + "|名" + i + "|" + i % 2);
		}
		// Copies the structure of the empty t9_xlsnone table, whose metadata columns are id, name
		// and state.
		jdbc.execute("create table t9_xlsbig like t9_xlsnone");
		jdbc.batchUpdate("insert into t9_xlsbig values (?,?,?)", args);
		JSONObject res = json(get("/trans/export/data").param("exportType", "unius").param("tableName", "t9_xlsbig")
				.param("sysName", "plateform").param("fileName", "t9_whole"));
		String name = res.getString("fileName");
		// The file name is the given fileName, an underscore, 14 digits and .xlsx.
		assertTrue(name, name.matches("t9_whole_\\d{14}\\.xlsx"));
		assertEquals(ConfigUtil.getInstance().getLocalByKey("config.properties", "DOWNLOAD_URL") + "/export/" + name, res.getString("downUrl"));
		List<String> lines = lines(new File(DIR, name), "id", "name", "state");
		assertEquals("id|name|state", lines.get(0));
		// Sorting both sides lets the pages be written in any order.
		assertEquals(sorted(expected), sorted(lines.subList(1, lines.size())));

		// .xls: the plain workbook
		res = json(get("/trans/export/data").param("exportType", "unius").param("tableName", "t9_xlsexp").param("sysName", "plateform")
				.param("fileType", "xls"));
		lines = lines(new File(DIR, res.getString("fileName")), "id", "name", "state");
		assertEquals(Arrays.asList("id|name|state", "t9_1|甲|1", "t9_2|乙|0", "t9_3|丙|1"), sorted(lines));
		// a file name with a slash: the file is still written in the export folder
		res = json(get("/trans/export/data").param("exportType", "unius").param("tableName", "t9_xlsexp").param("sysName", "plateform")
				.param("fileName", "t9_a/b"));
		// The slash in t9_a/b becomes an underscore, giving t9_a_b_<14 digits>.xlsx.
		assertTrue(res.toString(), String.valueOf(res.getString("fileName")).matches("t9_a_b_\\d{14}\\.xlsx"));
		assertTrue(new File(DIR, res.getString("fileName")).isFile());

		// An empty table gives the no-data message instead of a file.
		res = json(get("/trans/export/data").param("exportType", "unius").param("tableName", "t9_xlsnone").param("sysName", "plateform"));
		assertEquals("查询结果无数据，暂不进行导出处理！", res.getString("msg"));
		// a table whose name holds a dash
		jdbc.execute("create table `t9_xls-dash` as select * from t9_xlsexp");
		res = json(get("/trans/export/data").param("exportType", "unius").param("tableName", "t9_xls-dash").param("sysName", "plateform"));
		assertEquals("导出完成", res.getString("msg"));
		// A header and three data rows make four lines.
		assertEquals(4, lines(new File(DIR, res.getString("fileName"))).size());

		// the query run on the caller's own thread (pool full) leaves that thread's datasource as it found it
		DynamicDataSourceHolder.clearDataSource();
		new SelectDatasourceCall("select * from t9_xlsexp", "plateform", 1, 1).call();
		assertEquals(null, DynamicDataSourceHolder.getDataSource());
		// after a shutdown the pool runs tasks again
		ScheduledExecutor.instance().shutdown();
		assertEquals(1, (int) ScheduledExecutor.instance().submit(() -> 1).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void exportInterface() throws Exception {
		// Registers interface t9_ef_t9_ep for model s_t9Xlsexp with a title parameter.
		interfaceRow("t9_ef", "t9_ep", "s_t9Xlsexp", "title", "t9_list");
		// Export columns belong to p_id t9_ef_t9_ep. The first, with if_title_cap 'T', is headed
		// NAME. The second translates state through dictionary t9_state.
		jdbc.update("insert into sys_export_conf(info_id,p_id,order_no,attr_type,dict_cof,table_name,attr_title,exp_title_type,attr_name,attr_field,if_title_cap)"
				+ " values('t9_c1','t9_ef_t9_ep','1','1',null,'t9_xlsexp','Name','CN','name','name','T'),"
				+ " ('t9_c2','t9_ef_t9_ep','2','2','{\"dict\":\"t9_state\"}','t9_xlsexp','状态','CN','state','state','F')");
		// The dictionary rows turn state 1 and 0 into the two texts expected in the sheet.
		jdbc.update("insert into sys_data_item(info_id,cate_ename,item_value,item_text) values('t9_d1','t9_state','1','启用'),('t9_d0','t9_state','0','停用')");

		JSONObject res = json(get("/trans/export/data").param("pageName", "t9_ep").param("formName", "t9_ef").param("fileName", "t9_http"));
		// the service refuses (licence): no rows come back, the file holds nothing
		assertEquals("T", res.getString("flag"));
		assertTrue(lines(new File(DIR, res.getString("fileName"))).isEmpty());
		// an interface that has no row: the adapter's message
		res = json(get("/trans/export/data").param("pageName", "t9_none").param("formName", "t9_ef"));
		assertEquals("F", res.getString("flag"));
		assertEquals("未检测到相应的参数设置，代码号：【t9_none:t9_ef】", res.getString("msg"));

		// the same task with the dymicSql plugin as its service
		Map<String, String> req = new HashMap<String, String>();
		req.put("pageName", "t9_ep");
		req.put("formName", "t9_ef");
		ParamsVo vo = new ParamsVo();
		vo.setMethodKey("dymicSql");
		vo.setParams(adapt("setReqParam", req));
		vo.setParams("resultType", "objInfo");
		vo.setParams("resultObjType", "list");
		vo.setParams("exportFileName", "t9_sheet");
		ExportDataTask task = new ExportDataTask();
		// exportConfig reads the column setup for the page and form. The test then adds the file
		// folder, name and type the task writes.
		Map<String, Object> resq = task.exportConfig("t9_ep", "t9_ef");
		resq.put("filePath", DIR);
		resq.put("fileName", "t9_plugin.xlsx");
		resq.put("fileType", ".xlsx");
		// The service function runs dymicSql with the vo's parameters, and wraps any checked
		// exception because the lambda cannot throw one.
		task.setParams(vo, v -> {
			try {
				return dymicSql(v.getParams());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, resq);
		assertEquals(1, (int) task.call());
		List<String> lines = lines(new File(DIR, "t9_plugin.xlsx"));
		assertEquals("NAME|状态", lines.get(0));
		// Each of the three rows has its state translated, for example t9_2 with state 0 becomes
		// 乙|停用.
		assertEquals(Arrays.asList("丙|启用", "乙|停用", "甲|启用"), sorted(lines.subList(1, lines.size())));

		// a service that answers a plain list, not a page: asked once, its rows written
		resq = task.exportConfig("t9_ep", "t9_ef");
		resq.put("filePath", DIR);
		resq.put("fileName", "t9_list.xlsx");
		resq.put("fileType", ".xlsx");
		// A one-element array, because the lambda cannot assign to a local variable. A second call
		// to the service throws.
		int[] asked = {0};
		task.setParams(vo, v -> {
			if (asked[0]++ > 0) throw new IllegalStateException("asked again");
			ResultEntity r = new ResultEntity();
			// A plain list of one row with state 0, written as 丁|停用 under the same header.
			r.setEntity(new ArrayList<Map>(Collections.singletonList(PluginsTest.map("name", "丁", "state", "0"))));
			return r;
		}, resq);
		assertEquals(1, (int) task.call());
		assertEquals(Arrays.asList("NAME|状态", "丁|停用"), lines(new File(DIR, "t9_list.xlsx")));
		// a conf row without a title type: its title
		jdbc.update("insert into sys_export_conf(info_id,p_id,order_no,table_name,attr_title,attr_name,if_title_cap) values('t9_c3','t9_nf_t9_np','1','t9_xlsexp','Name','name','F')");
		assertEquals("name", ((List<Map>) task.exportConfig("t9_np", "t9_nf").get("data_titles")).get(0).get("title"));
	}

	private JSONObject importFile(String fileName, byte[] file, String... titles) throws Exception {
		// Sends the file as part upfile with no content type, as user t9_user. Each title is given
		// as "attribute,header", and without titles excelTitel is not sent.
		MockHttpServletRequestBuilder req = multipart("/trans/import/data").file(new MockMultipartFile("upfile", fileName, null, file))
				.param("pageName", "t9_ip").param("formName", "t9_if").param("tokenId", "t9_user");
		return json(titles.length == 0 ? req : req.param("excelTitel", titles));
	}

	@Test
	public void importRows() throws Exception {
		// ib_t9Xlsimp is the model of the import interface t9_if_t9_ip.
		interfaceRow("t9_if", "t9_ip", "ib_t9Xlsimp");
		byte[] file;
		// Builds the .xlsx in memory: a header row naming the two columns and two data rows.
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			String[][] rows = {{"名称", "状态"}, {"丁", "1"}, {"戊", "0"}};
			wb.createSheet("t9");
			for (int r = 0; r < rows.length; r++) {
				Row row = wb.getSheetAt(0).createRow(r);
				row.createCell(0).setCellValue(rows[r][0]);
				row.createCell(1).setCellValue(rows[r][1]);
			}
			wb.write(out);
			file = out.toByteArray();
		}
		assertEquals("功能已停用或已删除", importFile("t9.xlsx", file, "t9Xlsimp.name,名称", "t9Xlsimp.state,状态").getString("msg"));
		// The bytes are the same as in the call before, so only the .xls name leads to the
		// unsupported-format answer.
		assertEquals("上传文件格式不支持", importFile("t9.xls", file, "t9Xlsimp.name,名称").getString("msg"));
		assertEquals("表头匹配数据不能为空", importFile("t9.xlsx", file).getString("msg"));

		// behind the licence check: the batch parameters the controller builds, run by the plugin
		Map<String, String> params = new HashMap<String, String>();
		params.put("pageName", "t9_ip");
		params.put("formName", "t9_if");
		params.put("loginUser_userEname", "t9_user");
		params.put("loginUser_userId", "t9_user");
		params.put("resultType", "processSql");
		// The adapter steps setReqParam and createInfo turn these request parameters into the
		// batch map the controller would build.
		Map<String, Object> batch = adapt("setReqParam,createInfo", params);
		Map<String, String> titles = new HashMap<String, String>();
		titles.put("t9Xlsimp.name", "名称");
		titles.put("t9Xlsimp.state", "状态");
		// Maps each attribute to its header text, and joins that column's values with -#-: 丁 and 戊
		// become 丁-#-戊.
		Map<String, String> excel = new ImportExcelComply().customAnalyzeByExcel(new ByteArrayInputStream(file), "t9.xlsx", titles, "");
		assertEquals("丁-#-戊", excel.get("t9Xlsimp.name"));
		batch.putAll(excel);
		batch.put("sysPass", "ius_pass");
		// The batch inserts one row for each joined value, which the ordered query then checks.
		assertEquals("T", dymicSql(batch).getResult());
		assertEquals(Arrays.asList("丁|1", "戊|0"), jdbc.queryForList("select concat(name,'|',state) from t9_xlsimp order by name", String.class));
	}
}
