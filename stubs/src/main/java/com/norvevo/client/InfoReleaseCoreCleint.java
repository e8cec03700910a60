/* Stand-in for the info server's client: reads the column metadata of a table from the
   sys_sort_info / sys_metadata rows on the default datasource. */
package com.norvevo.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.exception.BusinessException;
import com.norvevo.info.entity.PubMetadata;

public class InfoReleaseCoreCleint {

	private static final InfoReleaseCoreCleint INSTANCE = new InfoReleaseCoreCleint();

	private static final String SQL = "select m.data_attr, m.data_short_name, m.data_type, m.data_restrict"
			+ " from sys_metadata m join sys_sort_info s on s.sort_id = m.sort_id"
			+ " where s.sort_code = ? and s.sys_name = ?";

	public static InfoReleaseCoreCleint getInstance() {
		return INSTANCE;
	}

	/** The columns recorded for the table with this sort code in this system, or null when none are. */
	public List<PubMetadata> getMetadatas(String sortCode, String sysName) {
		ConnctionData cd = ConnctionData.getInstance();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = cd.getConnection(DynamicDataSource.getInstance().getDefaultDataSourceKey());
			ps = conn.prepareStatement(SQL);
			ps.setString(1, sortCode);
			ps.setString(2, sysName);
			rs = ps.executeQuery();
			List<PubMetadata> list = new ArrayList<PubMetadata>();
			while (rs.next()) {
				PubMetadata pm = new PubMetadata();
				pm.setDataAttr(rs.getString(1));
				pm.setDataShortName(rs.getString(2));
				pm.setDataType(rs.getString(3));
				pm.setDataRestrict(rs.getString(4));
				list.add(pm);
			}
			return list.isEmpty() ? null : list;
		} catch (SQLException e) {
			throw new BusinessException("读取表[" + sortCode + "]元数据失败：" + e.getMessage());
		} finally {
			cd.close(conn, ps, rs);
		}
	}
}
