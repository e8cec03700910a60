/* Stand-in for the info server's client: reads the column metadata of a table from the
   sys_sort_info / sys_metadata rows on the default datasource. */
package com.norvevo.client;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.norvevo.exception.BusinessException;
import com.norvevo.info.entity.PubMetadata;
import com.norvevo.standin.StandInJdbc;
import com.norvevo.tools.DataMap;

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
		try {
			List<PubMetadata> list = new ArrayList<PubMetadata>();
			for (DataMap row : StandInJdbc.query(SQL, StandInJdbc.args(sortCode, sysName))) {
				list.add(StandInJdbc.toBean(PubMetadata.class, row));
			}
			return list.isEmpty() ? null : list;
		} catch (SQLException e) {
			throw new BusinessException("读取表[" + sortCode + "]元数据失败：" + e.getMessage());
		}
	}
}
