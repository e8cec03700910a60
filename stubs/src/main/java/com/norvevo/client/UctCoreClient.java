/* Stand-in for the platform's user-centre client: roles and users read from the user-centre tables
   (uct_role, uct_user_role, uct_user) of the default datasource. */
package com.norvevo.client;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.standin.StandInJdbc;
import com.norvevo.tools.DataMap;
import com.norvevo.uct.common.entity.Role;
import com.norvevo.uct.common.entity.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.norvevo.standin.StandInJdbc.answer;

public class UctCoreClient {

	/** Roles of user userEname; else of org orgId; else (no org) all roles when sysUser is "1", none otherwise. */
	public static ResultEntity searchRoleByReflect(Map<String, Object> params) {
		String sql = "select r.role_id, r.role_ename, r.role_cname, r.org_id, r.sys_ename from uct_role r";
		List<Object> args = new ArrayList<Object>();
		String userEname = StandInJdbc.text(params, "userEname");
		String orgId = StandInJdbc.text(params, "orgId");
		if (userEname != null) {
			sql += " join uct_user_role ur on ur.role_id = r.role_id join uct_user u on u.user_id = ur.user_id where u.user_ename = ?";
			args.add(userEname);
		} else if (orgId != null || !"1".equals(StandInJdbc.text(params, "sysUser"))) {
			sql += " where r.org_id = ?";
			args.add(orgId);
		}
		try {
			List<Role> roles = new ArrayList<Role>();
			for (DataMap row : StandInJdbc.query(sql + " order by r.role_ename", args)) {
				roles.add(StandInJdbc.toBean(Role.class, row));
			}
			return answer("true", "查询成功", roles);
		} catch (SQLException e) {
			return answer("false", e.getMessage(), null);
		}
	}

	/** The user (without password) whose userId (prop "userId") or else userEname is value. */
	public static ResultEntity getUserByProperty(String prop, String value) {
		String col = "userId".equals(prop) ? "user_id" : "user_ename";
		try {
			DataMap row = StandInJdbc.first(StandInJdbc.USER_COLS + " where u." + col + " = ?", StandInJdbc.args(value));
			if (row == null) {
				return answer("false", "用户不存在", null);
			}
			return answer("true", "查询成功", StandInJdbc.toBean(User.class, row));
		} catch (SQLException e) {
			return answer("false", e.getMessage(), null);
		}
	}
}
