/* JDBC helper of the stand-in servers (user centre, audit, sign-in): PreparedStatements on the default datasource,
   rows as DataMaps with camelCase keys, pages, and rows copied into beans by setter name. */
package com.norvevo.standin;

import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.database.model.Page;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class StandInJdbc {
	private StandInJdbc() {
	}

	private static Connection connection() throws SQLException {
		return ConnctionData.getInstance().getConnection(DynamicDataSource.getInstance().getDefaultDataSourceKey());
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> args) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.size(); i++) {
			ps.setObject(i + 1, args.get(i));
		}
		return ps;
	}

	public static List<DataMap> query(String sql, List<Object> args) throws SQLException {
		try (Connection con = connection(); PreparedStatement ps = prepare(con, sql, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<DataMap> rows = new ArrayList<DataMap>();
			while (rs.next()) {
				DataMap row = new DataMap();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(camel(md.getColumnLabel(i)), rs.getObject(i));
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

	/** The parameter as text; null when missing or null-ish. */
	public static String text(Map params, String key) {
		Object v = params == null ? null : params.get(key);
		return v == null || StrUtil.isNull(String.valueOf(v)) ? null : String.valueOf(v);
	}

	/** "user_ename" -> "userEname". */
	public static String camel(String col) {
		StringBuilder sb = new StringBuilder();
		boolean up = false;
		for (char c : col.toLowerCase().toCharArray()) {
			if (c == '_') {
				up = sb.length() > 0;
			} else {
				sb.append(up ? Character.toUpperCase(c) : c);
				up = false;
			}
		}
		return sb.toString();
	}

	/** A new bean with each row value set through the setter of the same name (String, Long or Integer properties). */
	public static <T> T toBean(Class<T> type, Map<String, Object> row) {
		try {
			T bean = type.getDeclaredConstructor().newInstance();
			for (Method m : type.getMethods()) {
				if (!m.getName().startsWith("set") || m.getParameterTypes().length != 1 || m.getName().length() < 4) {
					continue;
				}
				String prop = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
				Object v = row.get(prop);
				if (v == null) {
					continue;
				}
				Class<?> p = m.getParameterTypes()[0];
				if (p == String.class) {
					m.invoke(bean, String.valueOf(v));
				} else if (p == Long.class || p == long.class) {
					m.invoke(bean, Long.valueOf(String.valueOf(v)));
				} else if (p == Integer.class || p == int.class) {
					m.invoke(bean, Integer.valueOf(String.valueOf(v)));
				} else if (p.isInstance(v)) {
					m.invoke(bean, v);
				}
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
