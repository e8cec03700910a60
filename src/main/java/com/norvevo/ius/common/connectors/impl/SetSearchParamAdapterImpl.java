/*
 * Before-handler adapter registered as setSearchParam: for each entry in the comma-separated
 * modelTypes parameter that starts with s_, it adds one organisation or department filter taken
 * from the logged-in user, and it always returns true so the request continues.
 */
package com.norvevo.ius.common.connectors.impl;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.ius.common.annotion.AnntationBean;
import com.norvevo.ius.common.annotion.BeanFactory;
import com.norvevo.ius.common.connectors.BeforlerInterceptorAdapter;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.LoginUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AnntationBean(name = "setSearchParam")
//数据默认清洗过滤器
public class SetSearchParamAdapterImpl extends BeforlerInterceptorAdapter {

	@Override
	public boolean beforPreHandle(HttpServletRequest request, HttpServletResponse response, ParamsVo param) {
		Map<String, String> resultMap = param.getParams();
		// A missing modelTypes becomes the text "null", which has no s_ prefix, so nothing is
		// added.
		String modelTypes = String.valueOf(resultMap.get("modelTypes"));
		LoginUser loginUser = BeanFactory.getInstance().getLoginUser(request);
		String[] parts = modelTypes.split(",");
		if (null != loginUser) {
			for (int i = 0; i < parts.length; i++) {
				if (!parts[i].startsWith("s_")) {
					continue;
				}
				// For "s_user" the prefix is "user", so user.wi_orgId, user.w_orgId,
				// user.wi_deptId and user.w_deptId are checked in that order, and only the first
				// empty one is filled on each call.
				String prefix = parts[i].substring(2);
				if (StrUtil.isNull(resultMap.get(prefix + ".wi_orgId"))) {
					resultMap.put(prefix + ".wi_orgId", loginUser.getDataOrgIds() + loginUser.getOrgId());
				} else {
					if (StrUtil.isNull(resultMap.get(prefix + ".w_orgId"))) {
						resultMap.put(prefix + ".w_orgId", loginUser.getOrgId());
					} else {
						if (StrUtil.isNull(resultMap.get(prefix + ".wi_deptId"))) {
							resultMap.put(prefix + ".wi_deptId", loginUser.getDataDeptIds() + loginUser.getDeptId());
						} else {
							if (StrUtil.isNull(resultMap.get(prefix + ".w_deptId"))) {
								resultMap.put(prefix + ".w_deptId", loginUser.getDeptId());
							}
						}
					}
				}
			}
		}
		param.setParams(resultMap);
		return true;
	}

}
