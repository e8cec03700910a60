/* Stand-in for the framework's Excel import: reads the first sheet of an .xlsx/.xls file through
   Apache POI into batch-insert params ("obj.attr" -> values joined with "-#-", "obj.splitAttr" -> attr). */
package com.norvevo.excp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ImportExcelComply {
	private String errorMessage;

	/**
	 * titles: "obj.attr" -> header text of its column. The first row of the sheet is the header; each
	 * later non-empty row adds one value per matched column ("_" for an empty cell). expandBean is not used.
	 */
	public Map<String, String> customAnalyzeByExcel(InputStream in, String fileName, Map<String, String> titles, String expandBean) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		List<String> errors = new ArrayList<String>();
		Workbook wb = null;
		try {
			wb = WorkbookFactory.create(in);
			Sheet sheet = wb.getSheetAt(0);
			Row head = sheet.getRow(sheet.getFirstRowNum());
			DataFormatter fmt = new DataFormatter();
			FormulaEvaluator eval = wb.getCreationHelper().createFormulaEvaluator();
			Map<Integer, String> cols = new LinkedHashMap<Integer, String>();
			for (Map.Entry<String, String> t : titles.entrySet()) {
				int found = -1;
				for (int c = 0; head != null && c < head.getLastCellNum(); c++) {
					String text = fmt.formatCellValue(head.getCell(c), eval).trim();
					if (text.equals(t.getValue().trim()) || text.equals(t.getKey())) {
						found = c;
						break;
					}
				}
				if (found < 0) {
					errors.add("表头[" + t.getValue() + "]未在文件中找到");
				} else {
					cols.put(found, t.getKey());
				}
			}
			StringBuilder[] values = new StringBuilder[cols.size()];
			int rows = 0;
			for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum() && !cols.isEmpty(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				String[] line = new String[cols.size()];
				boolean empty = true;
				int i = 0;
				for (Integer c : cols.keySet()) {
					line[i] = fmt.formatCellValue(row.getCell(c), eval).trim();
					empty &= line[i].isEmpty();
					i++;
				}
				if (empty) {
					continue;
				}
				for (i = 0; i < line.length; i++) {
					values[i] = rows == 0 ? new StringBuilder() : values[i].append("-#-");
					values[i].append(line[i].isEmpty() ? "_" : line[i]);
				}
				rows++;
			}
			if (rows == 0) {
				errors.add("文件[" + fileName + "]中没有可导入的数据");
				return result;
			}
			int i = 0;
			for (String key : cols.values()) {
				result.put(key, values[i++].toString());
				int dot = key.indexOf('.');
				if (dot > 0 && !result.containsKey(key.substring(0, dot) + ".splitAttr")) {
					result.put(key.substring(0, dot) + ".splitAttr", key.substring(dot + 1));
				}
			}
		} catch (IOException | RuntimeException e) {
			errors.add("文件[" + fileName + "]读取失败：" + e.getMessage());
		} finally {
			errorMessage = errors.isEmpty() ? null : String.join("；", errors);
			try {
				if (wb != null) {
					wb.close();
				}
			} catch (IOException e) {
				// nothing was written, nothing to save
			}
		}
		return result;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
