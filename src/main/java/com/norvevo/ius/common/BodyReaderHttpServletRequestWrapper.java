/*
 * Keeps a request's body in memory so it can be read more than once. The constructor stores the
 * parameter map and the body bytes, and each getInputStream call returns a new stream that starts
 * at the first of those bytes, so an earlier read never exhausts a later one.
 */
package com.norvevo.ius.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * <p>保存请求体，使请求体可重复读取，表单与地址栏参数在读取请求体后仍可获取</p>
 */
public class BodyReaderHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameterMap;

	private final byte[] body;

	public BodyReaderHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		// 先取参数：表单提交的参数在读取请求体之前解析
		parameterMap = request.getParameterMap();
		body = IOUtils.toByteArray(request.getInputStream());
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return parameterMap;
	}

	@Override
	public ServletInputStream getInputStream() {
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				// Finished once the in-memory stream has no bytes left; reading from memory never
				// blocks, so isReady is constantly true and no listener is kept.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
			}
		};
	}
}
