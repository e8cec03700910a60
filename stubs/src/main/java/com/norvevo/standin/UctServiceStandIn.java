/* Stand-in for the platform's user-centre server (bean "uctService"): organisations, departments, roles, users and acts
   answered from tables uct_org, uct_dept, uct_role, uct_user, uct_act, uct_user_act, uct_user_role of the default datasource. */
package com.norvevo.standin;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.norvevo.standin.StandInJdbc.USER_COLS;
import static com.norvevo.standin.StandInJdbc.answer;
import static com.norvevo.standin.StandInJdbc.args;
import static com.norvevo.standin.StandInJdbc.first;
import static com.norvevo.standin.StandInJdbc.query;
import static com.norvevo.standin.StandInJdbc.text;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UctServiceStandIn implements ApiService {
	public ResultEntity doService(ParamsVo vo) {
		Map p = vo.getParams();
		String m = String.valueOf(vo.getMethodKey());
		try {
			switch (m) {
				case "orgSave": return answer("true", "操作成功", saveNode("org", p));
				case "orgDel": return delete("org", p);
				case "deptAction":
					if (text(p, "deptEname") == null && text(p, "deptCname") == null) {
						return delete("dept", p);
					}
					return answer("true", "操作成功", saveNode("dept", p));
				case "orgList": return orgList(p);
				case "deptList": return deptList(p);
				case "roleList": return roleList(p);
				case "orgEntity": return orgEntity(p);
				case "orgAction": return orgAction(p);
				case "userList": return userList(p);
				case "userActsAction": return userActsAction(p);
				case "flowCore": return flowCore(p);
				default: return answer("false", "没有确要执行的方法：" + m, null);
			}
		} catch (SQLException e) {
			return answer("false", "操作失败：" + e.getMessage(), null);
		}
	}

	/** Inserts or updates an org or dept (x = "org"/"dept"); full names follow the father's; answers the id. */
	private String saveNode(String x, Map p) throws SQLException {
		String table = "uct_" + x, idCol = x + "_id";
		String id = text(p, x + "Id");
		DataMap old = id == null ? null : first("select * from " + table + " where " + idCol + " = ?", args(id));
		String ename = pick(p, old, x + "Ename"), cname = pick(p, old, x + "Cname");
		String father = StrUtil.doNull(pick(p, old, "fatherId"), "0");
		DataMap f = first("select full_ename, full_cname from " + table + " where " + idCol + " = ?", args(father));
		String fullE = StrUtil.doNull(text(p, "fullEname"), (f == null ? "" : StrUtil.doNull(text(f, "fullEname"), "")) + "/" + ename);
		String fullC = StrUtil.doNull(text(p, "fullCname"), (f == null ? "" : StrUtil.doNull(text(f, "fullCname"), "")) + "/" + cname);
		String extraCol = "org".equals(x) ? "sub_count" : "org_id";
		Object extra = "org".equals(x) ? (Object) 0 : pick(p, old, "orgId");
		long now = System.currentTimeMillis();
		if (old != null) {
			StandInJdbc.update("update " + table + " set " + x + "_ename = ?, " + x + "_cname = ?, father_id = ?, full_ename = ?,"
					+ " full_cname = ?, sys_ename = ?, update_time = ?, update_user = ?"
					+ ("dept".equals(x) ? ", org_id = ?" : "") + " where " + idCol + " = ?",
					"dept".equals(x) ? args(ename, cname, father, fullE, fullC, pick(p, old, "sysEname"), now, text(p, "updateUser"), extra, id)
							: args(ename, cname, father, fullE, fullC, pick(p, old, "sysEname"), now, text(p, "updateUser"), id));
		} else {
			id = StrUtil.doNull(id, UUIDUtil.generateId());
			StandInJdbc.update("insert into " + table + " (" + idCol + ", " + x + "_ename, " + x + "_cname, father_id, full_ename,"
					+ " full_cname, sys_ename, del_status, create_time, create_user, " + extraCol + ") values (?,?,?,?,?,?,?,?,?,?,?)",
					args(id, ename, cname, father, fullE, fullC, text(p, "sysEname"), "0", now, text(p, "createUser"), extra));
		}
		if ("org".equals(x)) {
			countChildren(father);
			if (old != null && !father.equals(text(old, "fatherId"))) {
				countChildren(text(old, "fatherId"));
			}
		}
		return id;
	}

	private void countChildren(String orgId) throws SQLException {
		long n = ((Number) first("select count(*) c from uct_org where father_id = ?", args(orgId)).get("c")).longValue();
		StandInJdbc.update("update uct_org set sub_count = ? where org_id = ?", args(n, orgId));
	}

	/** Deletes the orgs or depts named by orgId/deptId (a comma list). */
	private ResultEntity delete(String x, Map p) throws SQLException {
		String ids = text(p, x + "Id");
		if (ids == null) {
			return answer("false", "缺少必要的方法参数！", null);
		}
		int n = 0;
		for (String id : ids.split(",")) {
			DataMap old = first("select father_id from uct_" + x + " where " + x + "_id = ?", args(id.trim()));
			if (old != null) {
				n += StandInJdbc.update("delete from uct_" + x + " where " + x + "_id = ?", args(id.trim()));
				if ("org".equals(x)) {
					countChildren(text(old, "fatherId"));
				}
			}
		}
		return n > 0 ? answer("true", "删除成功", "T") : answer("false", "记录不存在", null);
	}

	/** Orgs the user userId may see (all for a super user), optionally under fatherId; paged by pageIndex/pageSize. */
	private ResultEntity orgList(Map p) throws SQLException {
		DataMap user = first("select org_id, sys_flag from uct_user where user_id = ?", args(text(p, "userId")));
		List<Object> a = new ArrayList<Object>();
		String sql = "select o.* from uct_org o" + orgScope(user == null ? null : text(user, "orgId"),
				user == null ? null : text(user, "sysFlag"), a);
		if (text(p, "fatherId") != null) {
			sql += " and o.father_id = ?";
			a.add(text(p, "fatherId"));
		}
		return answer("true", "查询成功", StandInJdbc.list(sql + " order by o.full_ename", a, p));
	}

	/** The org itself and the orgs below it; every org for sysFlag "1". */
	private String orgScope(String orgId, String sysFlag, List<Object> a) {
		if ("1".equals(sysFlag)) {
			return " where 1=1";
		}
		a.add(orgId);
		a.add(orgId);
		return " where (o.org_id = ? or o.full_ename like concat((select s.full_ename from uct_org s where s.org_id = ?), '/%'))";
	}

	private ResultEntity deptList(Map p) throws SQLException {
		List<Object> a = args(StrUtil.doNull(text(p, "fatherId"), "0"));
		String sql = "select d.* from uct_dept d where d.father_id = ?";
		if (text(p, "orgId") != null) {
			sql += " and d.org_id = ?";
			a.add(text(p, "orgId"));
		}
		return answer("true", "查询成功", StandInJdbc.list(sql + " order by d.full_ename", a, p));
	}

	/** Roles of org userOrgId, or all roles for sysUser "1". */
	private ResultEntity roleList(Map p) throws SQLException {
		List<Object> a = new ArrayList<Object>();
		String sql = "select r.* from uct_role r";
		if (!"1".equals(text(p, "sysUser"))) {
			sql += " where r.org_id = ?";
			a.add(text(p, "userOrgId"));
		}
		return answer("true", "查询成功", StandInJdbc.list(sql + " order by r.role_ename", a, p));
	}

	private ResultEntity orgEntity(Map p) throws SQLException {
		String col = "orgId".equals(text(p, "propertyName")) ? "org_id" : "orgEname".equals(text(p, "propertyName")) ? "org_ename" : null;
		DataMap org = col == null ? null : first("select * from uct_org where " + col + " = ?", args(text(p, "propertyValue")));
		return org == null ? answer("false", "机构不存在", null) : answer("true", "查询成功", org);
	}

	/** method orgActData: the orgs of nowOrgId and below (all for nowSysUser "1"). */
	private ResultEntity orgAction(Map p) throws SQLException {
		if (!"orgActData".equals(StrUtil.doNull(text(p, "method"), "orgActData"))) {
			return answer("false", "没有确要执行的方法：" + text(p, "method"), null);
		}
		List<Object> a = new ArrayList<Object>();
		String sql = "select o.* from uct_org o" + orgScope(text(p, "nowOrgId"), text(p, "nowSysUser"), a);
		return answer("true", "查询成功", query(sql + " order by o.full_ename", a));
	}

	/** Users by orgId, deptId, or the full name (fullEname) of their org or dept; paged. */
	private ResultEntity userList(Map p) throws SQLException {
		List<Object> a = new ArrayList<Object>();
		String sql = USER_COLS + " where 1=1";
		if (text(p, "orgId") != null) {
			sql += " and u.org_id = ?";
			a.add(text(p, "orgId"));
		}
		if (text(p, "deptId") != null) {
			sql += " and u.dept_id = ?";
			a.add(text(p, "deptId"));
		}
		String full = text(p, "fullEname");
		if (full != null) {
			sql += " and (u.org_id in (select org_id from uct_org where full_ename = ? or full_cname = ?)"
					+ " or u.dept_id in (select dept_id from uct_dept where full_ename = ? or full_cname = ?))";
			a.addAll(args(full, full, full, full));
		}
		return answer("true", "查询成功", StandInJdbc.list(sql + " order by u.user_ename", a, p));
	}

	/** Role, org, dept and act data of the signed-in user (by "method"), and authorizeAct (sets the acts of userId). */
	private ResultEntity userActsAction(Map p) throws SQLException {
		String method = String.valueOf(text(p, "method"));
		boolean sys = "1".equals(text(p, "sysFlag"));
		List<Object> a = new ArrayList<Object>();
		String sql;
		switch (method) {
			case "userRoleData":
			case "userRightRoleData":
				sql = "select r.* from uct_role r" + (sys ? "" : " where r.org_id = ?");
				if (!sys) {
					a.add(text(p, "userOrgId"));
				}
				sql += " order by r.role_ename";
				break;
			case "userRightOrgData":
				sql = "select o.* from uct_org o" + (sys ? "" : " where o.org_id in (" + marks(a, text(p, "nowOrgIds"), text(p, "userOrgId")) + ")")
						+ " order by o.full_ename";
				break;
			case "userRightDeptData":
				sql = "select d.* from uct_dept d" + (sys ? "" : " where d.dept_id in (" + marks(a, text(p, "nowDeptIds"), null) + ")")
						+ " order by d.full_ename";
				break;
			case "userRightAct":
				sql = sys ? "select t.* from uct_act t order by t.act_ename"
						: "select t.* from uct_act t join uct_user_act ua on ua.act_ename = t.act_ename"
								+ " join uct_user u on u.user_id = ua.user_id where u.user_ename = ? order by t.act_ename";
				if (!sys) {
					a.add(text(p, "createUser"));
				}
				break;
			case "authorizeAct":
				return authorizeAct(p);
			default:
				return answer("false", "没有确要执行的方法：" + method, null);
		}
		List<DataMap> rows = query(sql, a);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("total", rows.size());
		data.put("rows", rows);
		return answer("true", "查询成功", data);
	}

	/** Placeholders for the ids of a comma list (plus one more id); "''" when there are none. */
	private String marks(List<Object> a, String list, String more) {
		StringBuilder sb = new StringBuilder();
		for (String id : (StrUtil.doNull(list, "") + "," + StrUtil.doNull(more, "")).split(",")) {
			if (!id.trim().isEmpty()) {
				sb.append(sb.length() > 0 ? ",?" : "?");
				a.add(id.trim());
			}
		}
		return sb.length() > 0 ? sb.toString() : "''";
	}

	/** The acts of user userId become the comma list actEname (empty: none). */
	private ResultEntity authorizeAct(Map p) throws SQLException {
		String userId = text(p, "userId");
		if (userId == null) {
			return answer("false", "缺少必要的方法参数！", null);
		}
		StandInJdbc.update("delete from uct_user_act where user_id = ?", args(userId));
		for (String act : StrUtil.doNull(text(p, "actEname"), "").split(",")) {
			if (!act.trim().isEmpty()) {
				StandInJdbc.update("insert into uct_user_act (user_id, act_ename) values (?, ?)", args(userId, act.trim()));
			}
		}
		return answer("true", "操作成功", "true");
	}

	/** methodType getUsersStr: users holding role roleId or act actId, in dept deptId (deptcross "1": in its whole org). */
	private ResultEntity flowCore(Map p) throws SQLException {
		String roleId = text(p, "roleId"), actId = text(p, "actId"), deptId = text(p, "deptId");
		if (!"getUsersStr".equals(text(p, "methodType")) || (roleId == null && actId == null)) {
			return answer("false", "缺少必要的方法参数！", null);
		}
		List<Object> a = new ArrayList<Object>();
		String sql = USER_COLS + " where 1=1";
		if (roleId != null) {
			sql += " and u.user_id in (select user_id from uct_user_role where role_id = ?)";
			a.add(roleId);
		}
		if (actId != null) {
			sql += " and u.user_id in (select ua.user_id from uct_user_act ua join uct_act t on t.act_ename = ua.act_ename where t.act_id = ?)";
			a.add(actId);
		}
		if (deptId != null) {
			sql += "1".equals(text(p, "deptcross")) ? " and u.org_id = (select org_id from uct_dept where dept_id = ?)" : " and u.dept_id = ?";
			a.add(deptId);
		}
		return answer("true", "查询成功", query(sql + " order by u.user_ename", a));
	}

	private static String pick(Map p, Map old, String key) {
		return StrUtil.doNull(text(p, key), old == null ? null : text(old, key));
	}
}
