/*
 * Stamps audit fields into the request parameters before insert or update. beforPreHandle reads
 * the comma-separated modelTypes entry. For each insert-style or update-style model prefix, it
 * fills creation or modification time, user and ownership keys named "<prefix>.<field>", then adds
 * the caller's IP and operator. The login user comes from BeanFactory only when a passport token
 * is present, so anonymous requests get timestamps but no user fields. The private helpers derive
 * a client IP from proxy headers and map a camel-case prefix to a cached table description.
 */
package com.norvevo.ius.common.connectors.impl;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.info.util.MessageUtil;
import com.norvevo.ius.common.annotion.AnntationBean;
import com.norvevo.ius.common.annotion.BeanFactory;
import com.norvevo.ius.common.connectors.BeforlerInterceptorAdapter;
import com.norvevo.passport.common.PassportHelper;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.RequestTools;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.LoginUser;
import com.norvevo.uct.common.ToolsUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AnntationBean(name="createInfo")
public class SetCreateInfoAdapterImpl extends BeforlerInterceptorAdapter {
	@Override
	public boolean beforPreHandle(HttpServletRequest request,
			HttpServletResponse response, ParamsVo param) {
		Map<String, Object> resultMap = param.getParams();
		String modelTypes = String.valueOf(resultMap.get("modelTypes"));
		String tokenCookie = PassportHelper.getInstance().getTokenId(request);

		// No token means no user lookup; every user-dependent field below is then skipped.
		LoginUser loginUser =StrUtil.isNull(tokenCookie)? null: BeanFactory.getInstance().getLoginUser(request);
		String[] str = modelTypes.split(",");
		for (int i = 0; i < str.length; ++i) {
			// Only entries starting with i_, u_, ib_ or ub_ are handled; for example, "s_uctUser"
			// is ignored.
			if ((str[i].startsWith("i_")) || (str[i].startsWith("u_")) || (str[i].startsWith("ib_")) || (str[i].startsWith("ub_"))) {
				String prefix = str[i].substring(2);
				// ib_ and ub_ are three characters long, so "ib_order" yields prefix "order", the
				// same prefix substring(2) gives for "i_order".
				if( str[i].startsWith("ib_") || str[i].startsWith("ub_")){
					prefix = str[i].substring(3);
				}

				if ((str[i].startsWith("i_")) || (str[i].startsWith("ib_"))) {
					if (ToolsUtil.isNull(String.valueOf(resultMap.get(prefix + ".createTime")))) {
						// Models whose prefix starts with uct store createTime as a long from
						// DateUtils.toLong; others get a formatted yyyyMMdd HHmmss string. An
						// existing value is kept.
						if (prefix.startsWith("uct"))
							resultMap.put(prefix + ".createTime", DateUtils.toLong(new Date()));
						else {
							resultMap.put(prefix + ".createTime", DateUtils.Now.fmt_yyyyMMdd_HHmmss());
						}
					}
					if (ToolsUtil.isNull(String.valueOf(resultMap.get(prefix + ".delStatus")))) {
						// Only uctUser uses "0" as the default delete status; every other model
						// gets "F".
						if ("uctUser".equals(prefix))
							resultMap.put(prefix + ".delStatus", "0");
						else {
							resultMap.put(prefix + ".delStatus", "F");
						}
					}
					if ((ToolsUtil.isNull(String.valueOf(resultMap.get(prefix + ".createUser")))) && (null != loginUser)) {
						// uctOrg and uctDept skip createUser, orgId and deptId; the continue moves
						// straight to the next model type.
						if( ("uctOrg".equals(prefix) || "uctDept".equals(prefix)))
							continue;


						// orgId and deptId default to the login user's own values only when the
						// request left them empty.
						resultMap.put(prefix + ".createUser", loginUser.getUserEname());

						if (StrUtil.isNull(String.valueOf(resultMap.get(prefix + ".orgId")))) {
							resultMap.put(prefix + ".orgId", loginUser.getOrgId());
						}
						if (StrUtil.isNull(String.valueOf(resultMap.get(prefix + ".deptId")))) {
							resultMap.put(prefix + ".deptId", loginUser.getDeptId());
						}
					}

				}
				else if ((str[i].startsWith("u_")) || (str[i].startsWith("ub_"))) {
					// Update fields are overwritten rather than defaulted: uct models use
					// updateUser and a long updateTime, others modifyUser and a formatted
					// modifyTime.
					if (prefix.startsWith("uct")) {
						if (null != loginUser) {
							resultMap.put(prefix + ".updateUser", loginUser.getUserEname());
						}
						resultMap.put(prefix + ".updateTime", DateUtils.toLong(new Date()));
					} else {
						if (null != loginUser) {
							resultMap.put(prefix + ".modifyUser", loginUser.getUserEname());
						}
						resultMap.put(prefix + ".modifyTime", DateUtils.Now.fmt_yyyyMMdd_HHmmss());
					}
				}
			}
		}

		// These two keys are set once per call, not per model type.
		resultMap.put("logReqIp",RequestTools.getIp(request));

		if (null != loginUser) {
			resultMap.put("logOperatorUser", loginUser.getUserEname());
		}
		param.setParams(resultMap);
		return true;
	}

	/**
	 * Tries x-forwarded-for, then Proxy-Client-IP, then WL-Proxy-Client-IP, then the socket
	 * address, moving on whenever a value is empty or "unknown". The result is cut to 32
	 * characters, and an exception leaves the last value found.
	 */
	private String getUserIp(HttpServletRequest request)
	{
		String ip = "";
		try {
			ip = request.getHeader("x-forwarded-for");

			if (ToolsUtil.isNull(ip) || "unknown".equalsIgnoreCase(ip)) {
				ip = request.getHeader("Proxy-Client-IP");

			}

			if (ToolsUtil.isNull(ip) || "unknown".equalsIgnoreCase(ip)) {
				ip = request.getHeader("WL-Proxy-Client-IP");

			}

			if (ToolsUtil.isNull(ip) || "unknown".equalsIgnoreCase(ip)) {
				ip = request.getRemoteAddr();
			}

			if ((ToolsUtil.isNotNull(ip)) && (ip.length() > 32))
				ip = ip.substring(0, 32);
		}
		catch (Exception localException) {
		}
		return ip;
	}

	/**
	 * Converts the prefix to underscore form and uses the text after the first underscore as the
	 * sort code; for example, "uctUser" becomes "uct_user" with sort code "user". A prefix with no
	 * underscore, or a cache miss, returns an empty map. sysName defaults to "plateform".
	 */
	private Map<String, String> getTableMap(String prefix, String sysName)
	{
		sysName = StrUtil.doNull(sysName, "plateform");
		String tab = upperCharToUnderLine(prefix);
		if (tab.indexOf('_') == -1) {
			return new HashMap(1);
		}
		String sortCode = tab.substring(tab.indexOf('_') + 1);
		Map resultMap = (Map)LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey(MessageUtil.getTableCacheKey(sortCode, sysName, "_tableMaps"));

		if (null == resultMap) {
			resultMap = new HashMap(1);
		}
		return resultMap;
	}

	/**
	 * Inserts an underscore before each upper-case letter and lower-cases it; i counts how far
	 * earlier insertions shifted positions. Trace "UctUser": the "U" at 0 gives "_uctUser", the
	 * second "U", found at 3, now sits at 4 and gives "_uct_user", and dropping the leading
	 * underscore leaves "uct_user".
	 */
	private String upperCharToUnderLine(String param)
	{
		Pattern p = Pattern.compile("[A-Z]");
		if ((param == null) || (param.equals(""))) {
			return "";
		}
		StringBuilder builder = new StringBuilder(param);
		Matcher mc = p.matcher(param);
		int i = 0;
		while (mc.find()) {
			builder.replace(mc.start() + i, mc.end() + i, "_" + mc.group().toLowerCase());
			i++;
		}

		if ('_' == builder.charAt(0)) {
			builder.deleteCharAt(0);
		}
		return builder.toString();
	}
}
