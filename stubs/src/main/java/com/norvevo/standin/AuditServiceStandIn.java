/* Stand-in for the platform's audit-log server (bean "auditService"): keeps the operation logs it is sent in table
   sys_log_operation of the default datasource (the fields sent are kept as JSON in log_data) and lists them
   (also for dymicSql, which BaseAction sends here for interfaces whose modelTypes hold _uctLog). */
package com.norvevo.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.norvevo.standin.StandInJdbc.answer;
import static com.norvevo.standin.StandInJdbc.args;
import static com.norvevo.standin.StandInJdbc.text;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AuditServiceStandIn implements ApiService {
	/** Filters of the lists: parameter (the row key) and column. */
	private static final String[][] FILTERS = {{"logType", "log_type"}, {"logClassName", "log_class_name"},
			{"logUserEname", "log_user_ename"}, {"logIp", "log_ip"}};

	public ResultEntity doService(ParamsVo vo) {
		Map p = vo.getParams();
		String m = String.valueOf(vo.getMethodKey());
		try {
			switch (m) {
				case "logOperationSave":
				case "logExecute":
					return answer("true", "操作成功", save(p));
				case "logOperationList":
				case "dymicSql":
					return answer("true", "查询成功", list(p, false));
				case "logModelDetailList":
					if (text(p, "logClassName") == null) {
						return answer("false", "缺少必要的方法参数！", null);
					}
					return answer("true", "查询成功", list(p, false));
				case "searchData":
					return answer("true", "查询成功", list(p, true));
				case "viewLogDetail":
					return viewLogDetail(p);
				default:
					return answer("false", "没有确要执行的方法：" + m, null);
			}
		} catch (SQLException e) {
			return answer("false", "操作失败：" + e.getMessage(), null);
		}
	}

	/** Stores one log (type, model, ip, user, return value and every field sent); answers its log id. */
	private String save(Map p) throws SQLException {
		Map<String, Object> data = new LinkedHashMap<String, Object>(p);
		data.remove("sysPass");
		String id = UUIDUtil.generateId();
		StandInJdbc.update("insert into sys_log_operation (log_id, log_type, log_class_name, log_ip, log_user_ename,"
				+ " log_return_value, log_data, create_time) values (?,?,?,?,?,?,?,?)",
				args(id, text(p, "logType"), text(p, "logClassName"), StrUtil.doNull(text(p, "logIp"), text(p, "logReqIp")),
						StrUtil.doNull(text(p, "log_userEname"), text(p, "logOperatorUser")),
						text(p, "log_returnValue"), JSON.toJSONString(data), System.currentTimeMillis()));
		return id;
	}

	/** Logs matching the filters given (and keyword within the fields sent, for search), newest first; paged. */
	private Object list(Map p, boolean search) throws SQLException {
		List<Object> a = new ArrayList<Object>();
		String sql = "select * from sys_log_operation where 1=1";
		for (String[] f : FILTERS) {
			if (text(p, f[0]) != null) {
				sql += " and " + f[1] + " = ?";
				a.add(text(p, f[0]));
			}
		}
		if (search && text(p, "keyword") != null) {
			sql += " and log_data like concat('%', ?, '%')";
			a.add(text(p, "keyword"));
		}
		return StandInJdbc.list(sql + " order by create_time desc, log_id", a, p);
	}

	/** item: the log of logId; rows: its fields as {attrName, attrValue}; total: their number. */
	private ResultEntity viewLogDetail(Map p) throws SQLException {
		DataMap item = StandInJdbc.first("select * from sys_log_operation where log_id = ?", args(text(p, "logId")));
		if (item == null) {
			return answer("false", "日志不存在", null);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		JSONObject data = JSON.parseObject(StrUtil.doNull(text(item, "logData"), "{}"));
		for (Map.Entry<String, Object> e : data.entrySet()) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("attrName", e.getKey());
			row.put("attrValue", e.getValue());
			rows.add(row);
		}
		Map<String, Object> detail = new HashMap<String, Object>();
		detail.put("item", item);
		detail.put("rows", rows);
		detail.put("total", rows.size());
		return answer("true", "查询成功", detail);
	}
}
