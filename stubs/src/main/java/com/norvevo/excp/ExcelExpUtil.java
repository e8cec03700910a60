/* Stand-in for the framework's Excel export helper: writes rows into .xlsx (streaming) or .xls
   workbooks through Apache POI. */
package com.norvevo.excp;

import com.norvevo.client.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

@SuppressWarnings("rawtypes")
public class ExcelExpUtil {

	/** Streaming .xlsx workbook keeping `window` rows in memory. */
	public static Workbook getSXSSFWorkbook(int window) {
		return new SXSSFWorkbook(window);
	}

	public static Workbook getHSSFWorkbook() {
		return new HSSFWorkbook();
	}

	/**
	 * Writes rows into sheet sheetName from row startRow; startRow 0 first writes the header row.
	 * titles: {title, attrName: conf row (attrName, attrField, table_name), data_dict?: value -> text};
	 * when null, the columns and the header are the keys of the first row.
	 */
	public static void doInvoke(Workbook wb, String sheetName, List<Map> titles, List<Map> rows, int startRow) {
		String name = WorkbookUtil.createSafeSheetName(sheetName == null || sheetName.isEmpty() ? "Sheet1" : sheetName);
		Sheet sheet = wb.getSheet(name) != null ? wb.getSheet(name) : wb.createSheet(name);
		List<Object> keys = new ArrayList<Object>();
		if (titles == null) {
			if (rows.isEmpty()) {
				return;
			}
			keys.addAll(rows.get(0).keySet());
		}
		int r = startRow;
		if (startRow == 0) {
			Row head = sheet.createRow(r++);
			int n = titles == null ? keys.size() : titles.size();
			for (int c = 0; c < n; c++) {
				head.createCell(c).setCellValue(String.valueOf(titles == null ? keys.get(c) : titles.get(c).get("title")));
			}
		}
		for (Map row : rows) {
			Row line = sheet.createRow(r++);
			int n = titles == null ? keys.size() : titles.size();
			for (int c = 0; c < n; c++) {
				Object v = titles == null ? row.get(keys.get(c)) : value(titles.get(c), row);
				if (v == null) {
					continue;
				}
				Cell cell = line.createCell(c);
				if (v instanceof Number) {
					cell.setCellValue(((Number) v).doubleValue());
				} else {
					cell.setCellValue(String.valueOf(v));
				}
			}
		}
	}

	/** The row's value of a configured column (plain, nested under the object, or by field name), through its dictionary. */
	private static Object value(Map title, Map row) {
		Map conf = (Map) title.get("attrName");
		Object attr = conf.get("attrName");
		Object v = row.get(attr);
		Object obj = row.get(conf.get("table_name"));
		if (v == null && obj instanceof Map) {
			v = ((Map) obj).get(attr);
		}
		if (v == null && conf.get("attrField") != null) {
			v = row.get(StringUtil.toCamelNamed(String.valueOf(conf.get("attrField"))));
		}
		Map dict = (Map) title.get("data_dict");
		if (v != null && dict != null && dict.containsKey(String.valueOf(v))) {
			v = dict.get(String.valueOf(v));
		}
		return v;
	}

	/** Saves the workbook as filePath/fileName and releases it. */
	public static void writeXlsx(Workbook wb, String filePath, String fileName) throws IOException {
		File dir = new File(filePath);
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			wb.write(out);
		} finally {
			out.close();
			if (wb instanceof SXSSFWorkbook) {
				((SXSSFWorkbook) wb).dispose();
			}
			wb.close();
		}
	}
}
