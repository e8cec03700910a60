/* Shared helper of the stand-ins for the platform's servers (user centre, audit, info, task timer, sign-in):
   PreparedStatements on the default datasource, rows as DataMaps with camelCase keys, pages, list/save of a
   table's rows, rows copied into beans by setter name, call parameters and answers. */
package com.norvevo.standin;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.client.StringUtil;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.database.model.Page;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class StandInJdbc {
	/** The select of uct_user u's columns, the password left out. */
	public static final String USER_COLS = "select u.user_id, u.user_ename, u.user_cname, u.mobile, u.email, u.org_id, u.dept_id,"
			+ " u.sys_ename, u.user_status, u.sys_flag, u.del_status, u.create_time, u.create_user, u.update_time, u.update_user"
			+ " from uct_user u";

	private StandInJdbc() {
	}

	static String ds() {
		return DynamicDataSource.getInstance().getDefaultDataSourceKey();
	}

	private static Connection connection() throws SQLException {
		return ConnctionData.getInstance().getConnection(ds());
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> args) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.size(); i++) {
			ps.setObject(i + 1, args.get(i));
		}
		return ps;
	}

	/** The values as a list of ? parameters that may be added to. */
	public static List<Object> args(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	public static List<DataMap> query(String sql, List<Object> args) throws SQLException {
		try (Connection con = connection(); PreparedStatement ps = prepare(con, sql, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<DataMap> rows = new ArrayList<DataMap>();
			while (rs.next()) {
				DataMap row = new DataMap();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					ConnctionData.put(row, md.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/** The first row, or null. */
	public static DataMap first(String sql, List<Object> args) throws SQLException {
		List<DataMap> rows = query(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Runs an insert, update or delete; the number of rows changed. */
	public static int update(String sql, List<Object> args) throws SQLException {
		try (Connection con = connection(); PreparedStatement ps = prepare(con, sql, args)) {
			return ps.executeUpdate();
		}
	}

	/** A Page when params carry pageIndex/page and pageSize/rows (1-based), else the whole List. */
	public static Object list(String sql, List<Object> args, Map params) throws SQLException {
		int index = number(params, "pageIndex", "page");
		int size = number(params, "pageSize", "rows");
		if (index < 1 || size < 1) {
			return query(sql, args);
		}
		long count = ((Number) first("select count(*) c from (" + sql + ") t", args).get("c")).longValue();
		List<Object> pageArgs = new ArrayList<Object>(args);
		pageArgs.add((index - 1) * size);
		pageArgs.add(size);
		return new Page(count, size, query(sql + " limit ?, ?", pageArgs));
	}

	private static int number(Map params, String key, String other) {
		String v = StrUtil.doNull(text(params, key), text(params, other));
		try {
			return v == null ? 0 : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Rows of table whose given columns equal the params; a Page when page/rows are given, else a List. */
	static Object listTable(String table, String[] cols, Map p, String orderBy) throws SQLException {
		StringBuilder where = new StringBuilder(" where 1=1");
		List<Object> args = new ArrayList<Object>();
		for (String col : cols) {
			String v = param(p, StringUtil.toCamelNamed(col));
			if (v != null) {
				where.append(" and ").append(col).append("=?");
				args.add(v);
			}
		}
		return list("select * from " + table + where + " order by " + orderBy, args, p);
	}

	/** Updates the row of the given id (cols[0]) with the given columns, or inserts a new row; gives the id. */
	static String save(String table, String[] cols, Map p) throws SQLException {
		String idCol = cols[0];
		String id = param(p, StringUtil.toCamelNamed(idCol));
		List<String> set = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (int i = 1; i < cols.length; i++) {
			String v = param(p, StringUtil.toCamelNamed(cols[i]));
			if (v != null) {
				set.add(cols[i]);
				args.add(v);
			}
		}
		if (id != null && first("select " + idCol + " from " + table + " where " + idCol + "=?", args(id)) != null) {
			if (!set.isEmpty()) {
				args.add(id);
				update("update " + table + " set " + String.join("=?,", set) + "=? where " + idCol + "=?", args);
			}
			return id;
		}
		if (id == null) {
			id = UUIDUtil.generateId();
		}
		if (!set.contains("create_time")) {
			set.add("create_time");
			args.add(DateUtils.Now.fmt_yyyyMMdd_HHmmss());
		}
		set.add(0, idCol);
		args.add(0, id);
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < set.size(); i++) {
			marks.append(",?");
		}
		update("insert into " + table + " (" + String.join(",", set) + ") values (" + marks + ")", args);
		return id;
	}

	/** The parameter as text; null when missing or null-ish. */
	public static String text(Map params, String key) {
		Object v = params == null ? null : params.get(key);
		return v == null || StrUtil.isNull(String.valueOf(v)) ? null : String.valueOf(v);
	}

	/** Value of attr, or of any "obj.attr" key; null when null-ish. */
	static String param(Map p, String attr) {
		if (p.get(attr) == null) {
			for (Object k : p.keySet()) {
				if (String.valueOf(k).endsWith("." + attr)) {
					return text(p, String.valueOf(k));
				}
			}
		}
		return text(p, attr);
	}

	/** A new bean with each row value set through the setter of the same name (String or Long properties). */
	public static <T> T toBean(Class<T> type, Map<String, Object> row) {
		try {
			T bean = type.getDeclaredConstructor().newInstance();
			for (Method m : type.getMethods()) {
				if (!m.getName().startsWith("set") || m.getParameterTypes().length != 1) {
					continue;
				}
				Object v = row.get(Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4));
				if (v != null) {
					m.invoke(bean, m.getParameterTypes()[0] == Long.class ? Long.valueOf(String.valueOf(v)) : String.valueOf(v));
				}
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static ResultEntity answer(String result, String message, Object entity) {
		ResultEntity r = new ResultEntity();
		r.setResult(result);
		r.setMessage(message);
		r.setEntity(entity);
		return r;
	}
}
