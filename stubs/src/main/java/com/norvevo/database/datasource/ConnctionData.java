/* Stand-in for the framework's ConnctionData: plain-JDBC helper over the DynamicDataSource pools
   (rows as DataMaps with camelCase keys; closes what it is given). */
package com.norvevo.database.datasource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.druid.pool.DruidDataSource;
import com.norvevo.client.StringUtil;
import com.norvevo.tools.DataMap;

public class ConnctionData {
	private static final Logger log = LoggerFactory.getLogger(ConnctionData.class);
	private static final ConnctionData instance = new ConnctionData();

	private ConnctionData() {}

	public static ConnctionData getInstance() {
		return instance;
	}

	/** A connection from the named pool, registering the datasource first if it is unknown. */
	public Connection getConnection(String dsName) throws SQLException {
		DynamicDataSource dds = DynamicDataSource.getInstance();
		if (!dds.checkDataSource(dsName) && !dds.addDataSource(dsName)) {
			String why = dds.failure(dsName);
			throw new SQLException(why != null ? why : "获取数据源[" + dsName + "]失败！");
		}
		try {
			return dds.getDataSource(dsName).getConnection();
		} catch (SQLException e) {
			Throwable root = rootCause(e);
			throw root == e ? e : new SQLException(root.getMessage(), e);
		}
	}

	/** The innermost cause of e (e itself when it has none). */
	public static Throwable rootCause(Throwable e) {
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}

	public void close(Connection con, Statement st, ResultSet rs) {
		try { if (rs != null) rs.close(); } catch (SQLException e) { /* closing */ }
		try { if (st != null) st.close(); } catch (SQLException e) { /* closing */ }
		try { if (con != null) con.close(); } catch (SQLException e) { /* closing */ }
	}

	/** First row (String values) or null; closes the connection. */
	public DataMap selectInfo(Connection con, String sql) throws SQLException {
		List<DataMap> rows = query(con, sql, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public List<DataMap> selectListInfo(String dsName, String sql) throws SQLException {
		return query(getConnection(dsName), sql, Integer.MAX_VALUE);
	}

	/** The first column of the first row as a number; closes the connection. */
	public long selectCount(Connection con, String sql) throws SQLException {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(sql);
			return rs.next() ? rs.getLong(1) : 0L;
		} finally {
			close(con, st, rs);
		}
	}

	public boolean execute(Connection con, String sql) throws SQLException {
		Statement st = null;
		try {
			st = con.createStatement();
			st.execute(sql);
			return true;
		} finally {
			close(con, st, null);
		}
	}

	/** Runs the statements in one transaction (blank ones skipped); closes the connection. */
	public boolean execute(Connection con, List<String> sqls) throws SQLException {
		Statement st = null;
		boolean auto = con.getAutoCommit();
		try {
			con.setAutoCommit(false);
			st = con.createStatement();
			for (String sql : sqls) {
				if (sql != null && sql.trim().length() > 0) {
					st.execute(sql);
				}
			}
			con.commit();
			return true;
		} catch (SQLException e) {
			con.rollback();
			throw e;
		} finally {
			try { con.setAutoCommit(auto); } catch (SQLException e) { /* closing */ }
			close(con, st, null);
		}
	}

	public boolean execute(String dsName, String sql) {
		try {
			return execute(getConnection(dsName), sql);
		} catch (SQLException e) {
			log.error("数据源[" + dsName + "]执行sql失败：" + e.getMessage());
			return false;
		}
	}

	/** "oracle" when the named pool's driver or url says so, else "mysql" (callers pass no connection and no jdbcInfo). */
	public String getDataBaseType(Connection con, String jdbcInfo, String dsName) {
		DruidDataSource ds = DynamicDataSource.getInstance().getDataSource(dsName);
		return (ds.getDriverClassName() + ds.getUrl()).toLowerCase().contains("oracle") ? "oracle" : "mysql";
	}

	private List<DataMap> query(Connection con, String sql, int max) throws SQLException {
		Statement st = null;
		ResultSet rs = null;
		List<DataMap> rows = new ArrayList<DataMap>();
		try {
			st = con.createStatement();
			rs = st.executeQuery(sql);
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			while (rows.size() < max && rs.next()) {
				DataMap row = new DataMap();
				for (int i = 1; i <= n; i++) {
					put(row, md.getColumnLabel(i), rs.getString(i));
				}
				rows.add(row);
			}
			return rows;
		} finally {
			close(con, st, rs);
		}
	}

	/** Puts a value under the camelCase label; "obj@col" goes to row.obj.col. */
	public static void put(DataMap row, String label, Object value) {
		int at = label.indexOf('@');
		if (at < 0) {
			row.put(camel(label), value);
			return;
		}
		String obj = label.substring(0, at);
		Object inner = row.get(obj);
		if (!(inner instanceof DataMap)) {
			inner = new DataMap();
			row.put(obj, inner);
		}
		((DataMap) inner).put(camel(label.substring(at + 1)), value);
	}

	/** "form_name" -> "formName"; labels without "_" stay as they are. */
	private static String camel(String label) {
		return label.indexOf('_') < 0 ? label : StringUtil.toCamelNamed(label);
	}
}
