/* Stand-in for the platform's sign-in (passport) helper: the sign-in token "tokenId" from a cookie, a header or a parameter. */
package com.norvevo.passport.common;

import com.norvevo.tools.StrUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class PassportHelper {
	private static final String TOKEN = "tokenId";
	private static final PassportHelper INSTANCE = new PassportHelper();

	public static PassportHelper getInstance() {
		return INSTANCE;
	}

	/** The token from the cookie, else the header, else the parameter named tokenId; null when none is given. */
	public String getTokenId(HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie c : request.getCookies()) {
				if (TOKEN.equals(c.getName()) && StrUtil.isNotNull(c.getValue())) {
					return c.getValue();
				}
			}
		}
		String t = request.getHeader(TOKEN);
		if (StrUtil.isNull(t)) {
			t = request.getParameter(TOKEN);
		}
		return StrUtil.isNull(t) ? null : t;
	}
}
