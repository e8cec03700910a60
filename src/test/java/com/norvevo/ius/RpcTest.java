/*
 * Integration tests of the service entrances. They cover the /ius/service/doService and
 * /default/service/doService endpoints with XML bodies, params strings, separate fields, JSON,
 * JSONP, wrong passwords, unknown methods and unknown beans. They also cover the in-process
 * helpers that call the service by bean name, and one call to a second copy of the web application
 * that main starts in its own JVM. A request that gets through parsing, the password and the bean
 * lookup comes back with REFUSED, and assertRefused checks for it as proof that the call arrived.
 */
package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.controller.BaseAction;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.ius.plugin.UtilPlugin;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.WebApplicationContextUtils;

/** Issue 6: the service endpoints, the calls the code makes to itself, and one call across HTTP. */
public class RpcTest extends IusTestSupport {
	/**
	 * The answer every call that reaches dymicSql is expected to get here.
	 */
	static final String REFUSED = "功能已停用或已删除";

	/**
	 * Builds the request envelope: MethodCode and an optional BeanId in head, then sysPass and the
	 * extra pairs in body. For example, xml("m", null, "p", "a", "1") gives
	 * <request><head><MethodCode>m</MethodCode></head><body><sysPass>p</sysPass><a>1</a></body></request>.
	 */
	static String xml(String method, String bean, String pass, String... more) {
		StringBuilder b = new StringBuilder("<request><head><MethodCode>" + method + "</MethodCode>");
		b.append(bean == null ? "" : "<BeanId>" + bean + "</BeanId>").append("</head><body><sysPass>" + pass + "</sysPass>");
		for (int i = 0; i + 1 < more.length; i += 2) {
			b.append('<').append(more[i]).append('>').append(more[i + 1]).append("</").append(more[i]).append('>');
		}
		return b.append("</body></request>").toString();
	}

	/** The answer of a request. */
	String call(RequestBuilder req) throws Exception {
		// Decoded with the response's own charset, unlike json in the base class.
		return mvc.perform(req).andReturn().getResponse().getContentAsString();
	}

	@Test
	public void iusServiceEndpointReadsEveryFormAndAnswersInEveryFormat() throws Exception {
		String ok = xml("dymicSql", "iusService", "ius_pass");
		// An XML body with no ParamType gets an XML answer.
		String reply = call(post("/ius/service/doService").content(ok));
		assertTrue(reply, reply.contains("<result>false</result><message>" + REFUSED + "</message>"));
		// The same envelope sent as params with ParamType json gets an exact JSON answer whose
		// entity is null.
		assertEquals("{\"result\":\"false\",\"message\":\"" + REFUSED + "\",\"entity\":null}",
				call(get("/ius/service/doService").param("params", ok).param("ParamType", "json")));
		// The envelope fields may also come as separate request parameters.
		reply = call(get("/ius/service/doService").param("MethodCode", "dymicSql").param("BeanId", "iusService")
				.param("sysPass", "ius_pass").param("ParamType", "json"));
		assertTrue(reply, reply.contains(REFUSED));
		// The .action suffix reaches the same handler.
		reply = call(get("/ius/service/doService.action").param("params", ok).param("ParamType", "json"));
		assertTrue(reply, reply.contains(REFUSED));
		// A callback parameter wraps the answer as JSONP and switches to flag/msg fields.
		reply = call(get("/ius/service/doService").param("params", ok).param("callback", "cb"));
		assertEquals("cb({\"flag\":\"F\",\"msg\":\"操作失败\"})", reply); // JSONP answers a refusal (no entity) so
		// The remaining checks give each failure its own message: a wrong password, an unknown
		// MethodCode and an unknown BeanId.
		reply = call(post("/ius/service/doService").content(xml("dymicSql", "iusService", "wrong")));
		assertTrue(reply, reply.contains("<message>没有访问权限</message>"));
		reply = call(post("/ius/service/doService").content(xml("t6_none", "iusService", "ius_pass")));
		assertTrue(reply, reply.contains("<message>没有确要执行的方法</message>"));
		reply = call(get("/ius/service/doService").param("params", xml("dymicSql", "t6_noneService", "ius_pass")));
		assertTrue(reply, reply.contains("<message>接口调用失败！</message>"));
		// UTF-8 also without web.xml's encoding filter
		reply = MockMvcBuilders.webAppContextSetup(wac).build().perform(get("/ius/service/doService").param("params", ok))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		assertTrue(reply, reply.contains(REFUSED));
	}

	@Test
	public void defaultServiceEndpointReachesTheNamedBean() throws Exception {
		// On this endpoint the method element inside body is checked, and the reply names the
		// unknown method t6none.
		String reply = call(post("/default/service/doService").param("ParamType", "json")
				.content(xml("sortInfoAction", "infoService", "ius_pass", "method", "t6none")));
		assertTrue(reply, reply.contains("没有确要执行的方法：t6none"));
		reply = call(get("/default/service/doService").param("MethodCode", "dymicSql").param("BeanId", "iusService")
				.param("sysPass", "ius_pass"));
		assertTrue(reply, reply.contains("<message>" + REFUSED + "</message>"));
		reply = call(get("/default/service/doService.action").param("params", xml("dymicSql", "t6_noneService", "ius_pass")));
		assertTrue(reply, reply.contains("<message>接口调用失败！</message>"));
		// An existing bean name that is not a service fails like an unknown one.
		reply = call(get("/default/service/doService").param("params", xml("dymicSql", "iusPubDao", "ius_pass")));
		assertTrue(reply, reply.contains("<message>接口调用失败！</message>"));
		// With null the BeanId element is left out entirely, which gives the permission message.
		reply = call(get("/default/service/doService").param("params", xml("dymicSql", null, "ius_pass")));
		assertTrue(reply, reply.contains("<message>没有访问权限</message>"));
	}

	@Test
	public void callsToItselfReachTheServiceHere() throws Exception {
		// Each helper addresses datasource plateform, and the refusal shows that its call reached
		// this service's dymicSql.
		IusPluginUtil util = IusPluginUtil.getInstance();
		assertRefused(util.select("plateform", "obj", "t6_model", new HashMap<String, Object>()));
		assertRefused(util.saveInvoke("plateform", "t6_model", new HashMap<String, Object>()));
		assertRefused(UtilPlugin.getInstance().selectInfoForDatasource("plateform", "t6_model", "obj", new HashMap<String, Object>()));
		assertRefused(UtilPlugin.getInstance().saveInfoForDatasource("plateform", "t6_model", new HashMap<String, Object>()));
		// sendToIusService looks its interface up by form_page, so the row must be cached first;
		// note the argument order is page, then form.
		interfaceRow("t6_form", "t6_page", "t6_model");
		try {
			assertRefused(util.sendToIusService("t6_page", "t6_form", new HashMap<String, Object>()));
		} finally {
			jdbc.update("delete from sys_param_manager where form_name='t6_form'");
		}
		try {
			// With no cached interface the lookup throws, and its message carries the key in
			// form_page order.
			util.sendToIusService("t6_nopage", "t6_noform", null);
			fail("no exception for an unknown interface");
		} catch (BusinessException e) {
			assertEquals("缓存数据中未找到key->t6_noform_t6_nopage", e.getMessage());
		}
		// doService with an unknown bean answers false rather than throwing, and its message names
		// the bean.
		ResultEntity none = LoadRpcService.service().doService("t6_noneService", "dymicSql", "xml", null, null);
		assertEquals("false", none.getResult());
		assertTrue(none.getMessage(), none.getMessage().contains("t6_noneService"));
	}

	/** The service itself (web.xml) in a JVM of its own on port args[0]; it holds its iusService also as bean args[1]. */
	public static void main(String[] args) throws Exception {
		// Binds to the loopback address only, on the port the parent test passes in.
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Lets the web application load its classes through the test JVM's classpath first.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		((ConfigurableApplicationContext) WebApplicationContextUtils.getWebApplicationContext(app.getServletContext()))
				.getBeanFactory().registerAlias("iusService", args[1]);
		// The line the parent test polls for in the log file.
		System.out.println("T6 READY");
		server.join();
	}

	@Test
	public void callForAServiceRegisteredElsewhereCrossesHttp() throws Exception {
		int port;
		// Takes a free port from the OS and closes it at once, so the child JVM can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File log = new File(System.getProperty("java.io.tmpdir"), "t6-remote-" + port + ".log");
		// The child runs main with the same classpath, the port and the alias t6dsService. Its
		// output goes to log.
		Process remote = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), RpcTest.class.getName(), String.valueOf(port), "t6dsService")
				.redirectErrorStream(true).redirectOutput(log).start();
		InterfaceRegister reg = new InterfaceRegister();
		reg.setBeanId("t6dsService");
		reg.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
		reg.setPort(String.valueOf(port));
		// Registers t6dsService at loopback:port, so a call for datasource t6ds leaves this JVM
		// over HTTP. This follows the datasource-plus-Service naming that pastTheLicence also
		// uses.
		LoadCacheFactory.getInstance().getCacheManager("").createCacheObject("interfaceRegister_t6dsService",
				Collections.singletonList(reg));
		try {
			// Polls every 500 ms, up to 240 times (about two minutes), and fails at once if the
			// child exits.
			for (int i = 0; !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("T6 READY"); i++) {
				assertTrue("remote service did not start, see " + log, i < 240 && remote.isAlive());
				Thread.sleep(500);
			}
			ParamsVo vo = new ParamsVo();
			vo.setMethodKey("dymicSql");
			vo.setParams("datasource", "t6ds");
			// Action only exposes BaseAction's protected doIusService.
			assertRefused(new Action().doIusService(vo));
			Map<String, Object> where = new HashMap<String, Object>();
			where.put("ParamType", "json");
			assertRefused(UtilPlugin.getInstance().selectInfoForDatasource("t6ds", "t6_model", "obj", where));
			// Sends directly to the registered address for a bean the child does not have.
			ResultEntity none = LoadRpcService.service().doServiceClient("t6_noneService", "dymicSql", null, reg);
			assertEquals("false", none.getResult());
		} finally {
			// Runs even on failure: the register entry is removed, the child stopped and its log
			// deleted.
			LoadCacheFactory.getInstance().getCacheManager("").removeCacheObject("interfaceRegister_t6dsService");
			remote.destroy();
			log.delete();
		}
	}

	/**
	 * Checks both result and message, so a different failure does not pass as the expected
	 * refusal.
	 */
	static void assertRefused(ResultEntity r) {
		assertEquals("false", r.getResult());
		assertEquals(REFUSED, r.getMessage());
	}

	static class Action extends BaseAction {
		@Override
		protected ResultEntity doIusService(ParamsVo vo) {
			return super.doIusService(vo);
		}
	}
}
