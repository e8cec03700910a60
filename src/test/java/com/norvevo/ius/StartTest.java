/*
 * Boots the IUS web context and checks its start-up and page endpoints through MockMvc, plain JDBC
 * and the cache managers. The endpoints covered are the parameter listener filling iusparamcache
 * from sys_param_manager, the form-token endpoint, the error pages, page forwarding and the cache
 * viewer. Each test seeds its own t3-prefixed rows or cache entries and removes them in finally
 * blocks, so no test depends on another having run first. The listener test polls the cache
 * because it lets the load finish after contextInitialized returns.
 */
package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.alibaba.fastjson.JSONObject;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.JedisSsoUtil;
import com.norvevo.ius.listener.IusParamsListener;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import redis.clients.jedis.Jedis;

public class StartTest extends IusTestSupport {

	/** The service starts; the listener loads every sys_param_manager row into iusparamcache (local mode), after a failed load too. */
	@Test
	@SuppressWarnings("rawtypes")
	public void listenerLoadsParamRows() throws Exception {
		// The service bean is looked up through the parent of the web application context, and the
		// test fails if it isn't reachable there.
		assertNotNull(wac.getParent().getBean("iusService"));
		// Fails fast unless the SSO cache runs in local mode, which is the mode the in-process
		// cache reads below assume.
		assertFalse(JedisSsoUtil.getInstance().isRedisCache());
		CacheManager cache = LoadCacheFactory.getInstance().getCacheManager("iusparamcache");
		// Deleting first means a row left by an aborted run can't clash with the insert.
		jdbc.update("delete from sys_param_manager where info_id='t3_lsn'");
		jdbc.update("insert into sys_param_manager(info_id,form_name,page_name,model_types,sys_name) "
				+ "values('t3_lsn','t3form','t3page','s_sysParamManager','plateform')");
		// The cache key is form_name and page_name joined by an underscore: "t3form" + "_" +
		// "t3page" gives "t3form_t3page". Clearing it first means any value found later came from
		// this load.
		cache.removeCacheObject("t3form_t3page");
		try {
			// The listener is called with a null event, so it must run without a servlet context.
			new IusParamsListener().contextInitialized(null);
			Object row = null;
			// Polls every 100 ms for up to 100 tries, about 10 seconds, and stops as soon as the
			// row appears.
			for (int i = 0; i < 100 && row == null; i++) {
				Thread.sleep(100);
				row = cache.getCacheObjectByKey("t3form_t3page");
			}
			assertNotNull("row not loaded into iusparamcache", row);
			// The cached row is a map keyed by camel-case column names: model_types becomes
			// modelTypes and info_id becomes infoId.
			assertEquals("s_sysParamManager", ((Map) row).get("modelTypes"));
			assertEquals("t3_lsn", ((Map) row).get("infoId"));
			// a load that fails while the table is away is tried again (and the JVM goes on)
			cache.removeCacheObject("t3form_t3page");
			// Renaming the table makes the listener's select fail without losing the test row, so
			// the same row can load once the name is back.
			jdbc.execute("rename table sys_param_manager to t3_spm");
			try {
				new IusParamsListener().contextInitialized(null);
				// Gives the failing load 500 ms to run into the missing table before the finally
				// block restores it.
				Thread.sleep(500);
			} finally {
				// The name is restored in finally, so the shared table is back for other tests
				// even if the listener throws.
				jdbc.execute("rename table t3_spm to sys_param_manager");
			}
			row = null;
			// The row reaching the cache within another 10 seconds after the rename back shows the
			// failed load was tried again rather than dropped.
			for (int i = 0; i < 100 && row == null; i++) {
				Thread.sleep(100);
				row = cache.getCacheObjectByKey("t3form_t3page");
			}
			assertNotNull("row not loaded after the failed load", row);
		} finally {
			jdbc.update("delete from sys_param_manager where info_id='t3_lsn'");
			cache.removeCacheObject("t3form_t3page");
		}
	}

	/** /sendPage/token keeps a new token in the session; without token the body is empty. */
	@Test
	public void token() throws Exception {
		// Any token parameter makes the endpoint answer a new token; 36 characters is the length
		// of a UUID in its hyphenated text form.
		MvcResult r = mvc.perform(get("/sendPage/token").param("token", "1")).andReturn();
		String token = r.getResponse().getContentAsString();
		assertEquals(36, token.length());
		assertEquals(token, r.getRequest().getSession().getAttribute("formToken"));
		// Without the parameter the body is empty and no session is created, which is why
		// getSession(false) below returns null.
		r = mvc.perform(get("/sendPage/token")).andExpect(content().string("")).andReturn();
		assertNull(r.getRequest().getSession(false));
	}

	/** /errorPage renders the invalid page with the licence message; /error answers the error map. */
	@Test
	public void errorPages() throws Exception {
		mvc.perform(get("/errorPage").param("Errorcode", "invalid-00000001"))
				.andExpect(forwardedUrl("/WEB-INF/pages/plateform/error/invalid.jsp"))
				.andExpect(request().attribute("messageError", "产品许可已过期，请购买license！"));
		// Without a status-code attribute, /error answers the generic error code 100 message. With
		// javax.servlet.error.status_code 404 the message changes to the not-found text.
		JSONObject err = json(get("/error"));
		assertEquals("100", err.get("errorCode"));
		assertEquals("内部服务器错误,正在处理", err.get("messageError"));
		assertEquals("访问地址不存在", json(get("/error").requestAttr("javax.servlet.error.status_code", 404)).get("messageError"));
	}

	/** /sendPage/<page> renders /WEB-INF/pages/<page> with the request's parameters in its model. */
	@Test
	public void sendPage() throws Exception {
		// Request parameter names are copied into the model as they stand, dots included, next to
		// the config, formToken and ctx entries the controller adds.
		mvc.perform(get("/sendPage/plateform/error/invalid").param("t3a", "v1").param("t3.b", "v2"))
				.andExpect(forwardedUrl("/WEB-INF/pages/plateform/error/invalid.jsp"))
				.andExpect(model().attribute("t3a", "v1")).andExpect(model().attribute("t3.b", "v2"))
				.andExpect(model().attributeExists("config", "formToken", "ctx"));
		// A single-segment page name forwards to its bare .jsp name rather than to a path under
		// /WEB-INF/pages.
		mvc.perform(get("/sendPage/index-ius")).andExpect(forwardedUrl("index-ius.jsp"));
		// the view name is the normalised path
		mvc.perform(get("/sendPage/plateform/../plateform/error/invalid")).andExpect(forwardedUrl("/WEB-INF/pages/plateform/error/invalid.jsp"));
	}

	/** /iusCache/view: a cached value, the default space "" = "apachecache", unknown key, no key, sysMetadataBig. */
	@Test
	public void cacheView() throws Exception {
		// The test writes directly into named cache spaces and then reads them back through
		// /iusCache/view.
		CacheManager space = LoadCacheFactory.getInstance().getCacheManager("t3_space");
		space.createCacheObject("t3_k", Collections.singletonMap("t3a", "v1"));
		LoadCacheFactory.getInstance().getCacheManager("apachecache").createCacheObject("t3_def", "plain");
		// Redis database 6 on the local default port holds the sysMetadataBig hash. The viewer
		// reads that hash by field when the space name is sysMetadataBig.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.select(6);
			jedis.hset("sysMetadataBig", "t3_big", "{\"t3\":\"big\"}");
			// view joins flag and msg with a colon, so "T:{...}" means success with the cached map
			// serialised as JSON.
			assertEquals("T:{\"t3a\":\"v1\"}", view("t3_space", "t3_k"));
			// With no cacheSpaceName the default space is used, and t3_def was written there under
			// the apachecache name.
			assertEquals("T:plain", view(null, "t3_def"));
			// An unknown key still answers T with the no-data text; only a missing key answers F.
			assertEquals("T:暂无数据", view("t3_space", "t3_none"));
			assertEquals("F:缺少缓存参数", view("t3_space", null));
			assertEquals("T:{\"t3\":\"big\"}", view("sysMetadataBig", "t3_big"));
		} finally {
			space.removeCacheObject("t3_k");
			// Cleanup uses the empty space name, which reaches the same space t3_def was written
			// to under apachecache.
			LoadCacheFactory.getInstance().getCacheManager("").removeCacheObject("t3_def");
			try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
				jedis.select(6);
				jedis.hdel("sysMetadataBig", "t3_big");
			}
		}
	}

	/**
	 * Leaves null arguments out of the request entirely, so an absent parameter differs from an
	 * empty one. It reduces the JSON reply to "flag:msg" for one-line assertions.
	 */
	private String view(String space, String key) throws Exception {
		MockHttpServletRequestBuilder get = get("/iusCache/view");
		if (space != null) get.param("cacheSpaceName", space);
		if (key != null) get.param("cachekey", key);
		JSONObject r = json(get);
		return r.get("flag") + ":" + r.get("msg");
	}
}
