/* Stand-in for the platform's info (metadata) server, bean "infoService": sort infos (sys_sort_info) and
   their column metadata (sys_metadata), database creation, publish/stop, and loading the table
   metadata of a system into the default cache where DymicSqlSuper reads it. */
package com.norvevo.standin;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.client.StringUtil;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.info.util.MessageUtil;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norvevo.standin.StandInJdbc.answer;
import static com.norvevo.standin.StandInJdbc.args;
import static com.norvevo.standin.StandInJdbc.ds;
import static com.norvevo.standin.StandInJdbc.listTable;
import static com.norvevo.standin.StandInJdbc.param;
import static com.norvevo.standin.StandInJdbc.query;
import static com.norvevo.standin.StandInJdbc.save;
import static com.norvevo.standin.StandInJdbc.update;

@SuppressWarnings("rawtypes")
public class InfoServiceStandIn implements ApiService {
	private static final Logger log = LoggerFactory.getLogger(InfoServiceStandIn.class);
	static final String[] SORT_COLS = {"sort_id", "obj_name", "sort_code", "sort_name", "sys_name", "table_prefix", "sort_status", "create_time"};
	static final String[] META_COLS = {"metadata_id", "sort_id", "data_attr", "data_short_name", "data_full_name", "data_type", "data_restrict", "create_time"};

	@Override
	public ResultEntity doService(ParamsVo vo) {
		Map p = vo.getParams();
		String method = param(p, "method");
		try {
			if ("sortInfoAction".equals(vo.getMethodKey())) {
				return sortInfo(method, p);
			}
			if ("metadataAction".equals(vo.getMethodKey())) {
				return metadata(method, p);
			}
			return answer("false", "没有确要执行的方法", null);
		} catch (SQLException e) {
			log.error("infoService " + vo.getMethodKey() + "." + method + " failed", e);
			return answer("false", e.getMessage(), null);
		}
	}

	private ResultEntity sortInfo(String method, Map p) throws SQLException {
		String id = param(p, "sortId");
		if ("save".equals(method)) {
			return answer("true", "保存成功", save("sys_sort_info", SORT_COLS, p));
		} else if ("del".equals(method)) {
			update("delete from sys_metadata where sort_id=?", args(id));
			return changed(update("delete from sys_sort_info where sort_id=?", args(id)));
		} else if ("list".equals(method)) {
			return answer("true", "查询成功", listTable("sys_sort_info", SORT_COLS, p, "create_time,sort_id"));
		} else if ("publish".equals(method) || "stop".equals(method)) {
			String status = "publish".equals(method) ? "1" : "0";
			return changed(update("update sys_sort_info set sort_status=? where sort_id=?", args(status, id)));
		} else if ("createDatabase".equals(method)) {
			String name = param(p, "databaseName");
			if (name == null) {
				return answer("false", "数据库名不能为空！", null);
			}
			String dsName = StrUtil.doNull(param(p, "useDatasource"), ds());
			Connection conn = ConnctionData.getInstance().getConnection(dsName);
			Statement st = null;
			try {
				st = conn.createStatement();
				st.execute("create database if not exists `" + name.replace("`", "``") + "` default character set utf8mb4");
			} finally {
				ConnctionData.getInstance().close(conn, st, null);
			}
			return answer("true", "数据库创建成功", "T");
		}
		return answer("false", "没有确要执行的方法：" + method, null);
	}

	private ResultEntity metadata(String method, Map p) throws SQLException {
		if ("save".equals(method)) {
			return answer("true", "保存成功", save("sys_metadata", META_COLS, p));
		} else if ("del".equals(method)) {
			return changed(update("delete from sys_metadata where metadata_id=?", args(param(p, "metadataId"))));
		} else if ("list".equals(method)) {
			return answer("true", "查询成功", listTable("sys_metadata", META_COLS, p, "create_time,metadata_id"));
		} else if ("initCache".equals(method)) {
			return answer("true", "缓存加载完成", String.valueOf(initCache(param(p, "sysName"))));
		}
		return answer("false", "没有确要执行的方法：" + method, null);
	}

	private ResultEntity changed(int rows) {
		return rows > 0 ? answer("true", "操作成功", "T") : answer("false", "数据不存在", null);
	}

	/**
	 * For every published sort info of sysName (all systems when null), writes into the default cache
	 * "sortCode;attr,attr,...,;pk;table" under key "_tableAttr" and {attr: dataType} under "_tableMaps".
	 * Gives the number of tables loaded.
	 */
	private int initCache(String sysName) throws SQLException {
		String sql = "select s.sort_id, s.obj_name, s.sort_code, s.sys_name, m.data_attr, m.data_short_name, m.data_type, m.data_restrict"
				+ " from sys_sort_info s join sys_metadata m on m.sort_id=s.sort_id where s.sort_status='1'";
		List<DataMap> rows = sysName == null ? query(sql + " order by s.sort_id, m.create_time, m.metadata_id", args())
				: query(sql + " and s.sys_name=? order by s.sort_id, m.create_time, m.metadata_id", args(sysName));
		Map<String, List<DataMap>> bySort = new LinkedHashMap<String, List<DataMap>>();
		for (DataMap row : rows) {
			String sortId = String.valueOf(row.get("sortId"));
			if (!bySort.containsKey(sortId)) {
				bySort.put(sortId, new ArrayList<DataMap>());
			}
			bySort.get(sortId).add(row);
		}
		CacheManager cache = LoadCacheFactory.getInstance().getCacheManager("");
		for (List<DataMap> cols : bySort.values()) {
			DataMap first = cols.get(0);
			String sortCode = String.valueOf(first.get("sortCode"));
			String sys = String.valueOf(first.get("sysName"));
			StringBuilder attrs = new StringBuilder();
			String pk = "";
			String pks = "";
			Map<String, String> types = new HashMap<String, String>();
			for (DataMap c : cols) {
				String attr = String.valueOf(c.get("dataAttr"));
				attrs.append(attr).append(",");
				types.put(attr, (String) c.get("dataType"));
				if ("1".equals(c.get("dataRestrict"))) {
					pk = String.valueOf(c.get("dataShortName"));
				} else if ("4".equals(c.get("dataRestrict"))) {
					pks += "," + c.get("dataShortName");
				}
			}
			if (StrUtil.isNull(pk) && pks.length() > 0) {
				pk = pks.substring(1);
			}
			String table = StringUtil.upperCharToUnderLine(String.valueOf(first.get("objName")));
			cache.createCacheObject(MessageUtil.getTableCacheKey(sortCode, sys, "_tableAttr"), sortCode + ";" + attrs + ";" + pk + ";" + table);
			cache.createCacheObject(MessageUtil.getTableCacheKey(sortCode, sys, "_tableMaps"), types);
			log.info("table metadata cached: " + sys + "/" + sortCode + " -> " + table + " (" + cols.size() + " columns)");
		}
		return bySort.size();
	}
}
