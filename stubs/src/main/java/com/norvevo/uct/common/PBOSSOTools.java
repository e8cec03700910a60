/* Stand-in for the platform's single sign-on lookup: the sign-in token is the user id; the signed-in user is read
   from the user-centre tables (uct_user, uct_user_act) of the default datasource. */
package com.norvevo.uct.common;

import com.norvevo.passport.common.PassportHelper;
import com.norvevo.standin.StandInJdbc;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.entity.Act;
import com.norvevo.uct.common.entity.User;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PBOSSOTools {

	/** The user signed in with the request's token, or null. */
	public static LoginUser getLoginUser(HttpServletRequest request) {
		return getLoginUserFromUserCenterSso(PassportHelper.getInstance().getTokenId(request));
	}

	/** The user whose user_id is the token, with org, dept, flags, data scopes and acts; null when there is none. */
	public static LoginUser getLoginUserFromUserCenterSso(String token) {
		if (StrUtil.isNull(token)) {
			return null;
		}
		try {
			List<Object> id = StandInJdbc.args(token);
			DataMap row = StandInJdbc.first(StandInJdbc.USER_COLS + " where u.user_id = ?", id);
			if (row == null) {
				return null;
			}
			LoginUser u = new LoginUser();
			u.setUserId(token);
			u.setUserEname(StandInJdbc.text(row, "userEname"));
			u.setOrgId(StandInJdbc.text(row, "orgId"));
			u.setDeptId(StandInJdbc.text(row, "deptId"));
			u.setSysFlag(StrUtil.doNull(StandInJdbc.text(row, "sysFlag"), "0"));
			u.setDelStatus(StandInJdbc.text(row, "delStatus"));
			u.setDataOrgIds(u.getOrgId() == null ? "" : u.getOrgId() + ",");
			u.setDataDeptIds(u.getDeptId() == null ? "" : u.getDeptId() + ",");
			u.setUser(StandInJdbc.toBean(User.class, row));
			Map<String, Act> acts = new HashMap<String, Act>();
			for (DataMap a : StandInJdbc.query("select act_ename from uct_user_act where user_id = ?", id)) {
				acts.put(StandInJdbc.text(a, "actEname"), new Act());
			}
			u.setActMap(acts);
			return u;
		} catch (SQLException e) {
			throw new IllegalStateException("读取登录用户失败：" + e.getMessage(), e);
		}
	}
}
