/* Stand-in for the framework's request helper: the client IP behind proxies. */
package com.norvevo.tools;

import javax.servlet.http.HttpServletRequest;

public class RequestTools {

	/** First usable of x-forwarded-for, Proxy-Client-IP, WL-Proxy-Client-IP, else the remote address. */
	public static String getIp(HttpServletRequest request) {
		String[] headers = {"x-forwarded-for", "Proxy-Client-IP", "WL-Proxy-Client-IP"};
		for (String h : headers) {
			String ip = request.getHeader(h);
			if (ip != null && !ip.trim().isEmpty() && !"unknown".equalsIgnoreCase(ip.trim())) {
				return ip.split(",")[0].trim();
			}
		}
		return request.getRemoteAddr();
	}
}
