/* Stand-in for the framework's RPC client: runs the call on this process's ApiService bean of that id, otherwise POSTs
   the call XML to http://address:port/ius/service/doService of the bean's register and reads the reply back. */
package com.norvevo.rpc.common;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class LoadRpcService {
	private static final LoadRpcService INSTANCE = new LoadRpcService();

	public static LoadRpcService service() {
		return INSTANCE;
	}

	/** Calls bean beanId at its cached register; format "json" asks the far side for a JSON reply, anything else XML.
	    reserved is not used (callers pass null). */
	public ResultEntity doService(String beanId, String methodKey, String format, Map params, Object reserved) {
		return call(beanId, methodKey, format, params, null);
	}

	/** Calls bean beanId at endpoint (or its cached register); the reply format follows params "ParamType" (default xml). */
	public ResultEntity doServiceClient(String beanId, String methodKey, Map<String, Object> params, InterfaceRegister endpoint) {
		Object type = params == null ? null : params.get("ParamType");
		return call(beanId, methodKey, type == null ? "xml" : String.valueOf(type), params, endpoint);
	}

	private ResultEntity call(String beanId, String methodKey, String format, Map params, InterfaceRegister endpoint) {
		Map<String, Object> body = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
		try {
			Object bean = StrUtil.isNull(beanId) ? null : SpringContextLoader.getBean(beanId);
			if (bean instanceof ApiService) {
				ParamsVo vo = new ParamsVo();
				vo.setMethodKey(methodKey);
				vo.setParams(body);
				ResultEntity r = ((ApiService) bean).doService(vo);
				return r != null ? r : fail("接口调用失败！");
			}
			InterfaceRegister reg = register(beanId, endpoint);
			if (reg == null) {
				return fail("没有可用的服务：" + beanId);
			}
			if (!body.containsKey("sysPass") && ConfigUtil.getInstance().interfacePass() != null) {
				body.put("sysPass", ConfigUtil.getInstance().interfacePass());
			}
			return post(reg, beanId, methodKey, "json".equalsIgnoreCase(format), body);
		} catch (Exception e) {
			return fail("服务调用失败：" + e.getMessage());
		}
	}

	/** The endpoint when it names an address and port, else the first cached register of the bean. */
	private InterfaceRegister register(String beanId, InterfaceRegister endpoint) {
		if (usable(endpoint)) {
			return endpoint;
		}
		Object cached = LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey("interfaceRegister_" + beanId);
		if (cached instanceof List) {
			for (Object o : (List) cached) {
				if (o instanceof InterfaceRegister && usable((InterfaceRegister) o)) {
					return (InterfaceRegister) o;
				}
			}
		}
		return null;
	}

	private boolean usable(InterfaceRegister r) {
		return r != null && StrUtil.isNotNull(r.getAddress()) && StrUtil.isNotNull(r.getPort());
	}

	private ResultEntity post(InterfaceRegister reg, String beanId, String methodKey, boolean json, Map<String, Object> body)
			throws Exception {
		Map<String, Object> head = new HashMap<String, Object>();
		head.put("MethodCode", methodKey);
		head.put("BeanId", beanId);
		byte[] xml = XMLMapParse.instance().toXml(head, body).getBytes(StandardCharsets.UTF_8);
		URL url = new URL("http://" + reg.getAddress().trim() + ":" + reg.getPort().trim()
				+ "/ius/service/doService?ParamType=" + (json ? "json" : "xml"));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(120000);
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(xml);
			}
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return fail("服务调用失败：HTTP " + code);
			}
			String reply;
			try (InputStream in = con.getInputStream()) {
				reply = IOUtils.toString(in, StandardCharsets.UTF_8).trim();
			}
			if (reply.isEmpty()) {
				return fail("服务没有应答：" + beanId);
			}
			return json ? JsonEntityParese.instance().jsonToBean(reply) : JsonEntityParese.instance().xmlToBean(reply);
		} finally {
			con.disconnect();
		}
	}

	private ResultEntity fail(String message) {
		ResultEntity r = new ResultEntity();
		r.setResult("false");
		r.setMessage(message);
		return r;
	}
}
