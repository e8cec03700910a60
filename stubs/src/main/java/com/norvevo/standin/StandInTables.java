/* Shared by the stand-ins for the platform's info and task-timer servers: the params of a call
   ("attr" or "obj.attr"), and list/save of a table's rows through StandInJdbc (values as ? parameters). */
package com.norvevo.standin;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("rawtypes")
class StandInTables {

	/** Value of attr, or of any "obj.attr" key; null when null-ish. */
	static String param(Map p, String attr) {
		Object v = p.get(attr);
		if (v == null) {
			for (Object k : p.keySet()) {
				if (String.valueOf(k).endsWith("." + attr)) {
					v = p.get(k);
					break;
				}
			}
		}
		String s = v == null ? null : String.valueOf(v);
		return StrUtil.isNull(s) ? null : s;
	}

	static List<DataMap> query(String sql, Object... args) throws SQLException {
		return StandInJdbc.query(sql, new ArrayList<Object>(Arrays.asList(args)));
	}

	static int update(String sql, Object... args) throws SQLException {
		return StandInJdbc.update(sql, new ArrayList<Object>(Arrays.asList(args)));
	}

	/** Rows whose given columns equal the params; a Page when page/rows are given, else a List. */
	static Object list(String table, String[] cols, Map p, String orderBy) throws SQLException {
		StringBuilder where = new StringBuilder(" where 1=1");
		List<Object> args = new ArrayList<Object>();
		for (String col : cols) {
			String v = param(p, StandInJdbc.camel(col));
			if (v != null) {
				where.append(" and ").append(col).append("=?");
				args.add(v);
			}
		}
		return StandInJdbc.list("select * from " + table + where + " order by " + orderBy, args, p);
	}

	/** Updates the row of the given id (cols[0]) with the given columns, or inserts a new row; gives the id. */
	static String save(String table, String[] cols, Map p) throws SQLException {
		String idCol = cols[0];
		String id = param(p, StandInJdbc.camel(idCol));
		List<String> set = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (int i = 1; i < cols.length; i++) {
			String v = param(p, StandInJdbc.camel(cols[i]));
			if (v != null) {
				set.add(cols[i]);
				args.add(v);
			}
		}
		if (id != null && !query("select " + idCol + " from " + table + " where " + idCol + "=?", id).isEmpty()) {
			if (!set.isEmpty()) {
				args.add(id);
				StandInJdbc.update("update " + table + " set " + String.join("=?,", set) + "=? where " + idCol + "=?", args);
			}
			return id;
		}
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
		}
		if (!set.contains("create_time")) {
			set.add("create_time");
			args.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		}
		set.add(0, idCol);
		args.add(0, id);
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < set.size(); i++) {
			marks.append(",?");
		}
		StandInJdbc.update("insert into " + table + " (" + String.join(",", set) + ") values (" + marks + ")", args);
		return id;
	}

	static ResultEntity answer(Object entity, String message) {
		ResultEntity re = new ResultEntity();
		re.setResult(entity == null ? "false" : "true");
		re.setEntity(entity);
		re.setMessage(message);
		return re;
	}

	static String ds() {
		return DynamicDataSource.getInstance().getDefaultDataSourceKey();
	}
}
