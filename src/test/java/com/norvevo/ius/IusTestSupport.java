/*
 * Base class for the integration tests. It starts the web application's root and MVC contexts, and
 * before each test it builds a MockMvc and a JdbcTemplate. Its helpers reach the service at three
 * depths: json goes through MockMvc, adapt runs the before-adapters on a mock request, and
 * dymicSql executes the plugin bean directly. interfaceRow writes a parameter row to both the
 * table and the parameter cache, so later calls find it without a reload. pastTheLicence registers
 * a bean and a cache entry for the length of one body, so that the service's calls to itself reach
 * the dymicSql plugin, then removes both.
 */
package com.norvevo.ius;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvevo.api.api.ApiService;
import com.norvevo.api.manager.PluginConnector;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.client.StringUtil;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.ius.able.CacheHelper;
import com.norvevo.ius.common.connectors.impl.AdapterFactory;
import com.norvevo.rpc.entity.InterfaceRegister;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;

/** The service's own two contexts (root and MVC) over the real MariaDB and Redis, with web.xml's encoding filter. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
		// The first location becomes the parent context and spring-mvc.xml the child;
		// pastTheLicence depends on this when it registers its bean in wac.getParent().
		@ContextConfiguration(locations = "classpath:applicationContext.xml"),
		@ContextConfiguration(locations = "classpath:spring-mvc.xml") })
public abstract class IusTestSupport {

	// The injected context is the child (MVC) level of the hierarchy.
	@Autowired
	protected WebApplicationContext wac;

	// Rebuilt before every test from wac.
	protected MockMvc mvc;

	protected JdbcTemplate jdbc;

	@Before
	public void setUpSupport() {
		// With forceEncoding true the filter sets UTF-8 on both request and response, which lets
		// json decode every body as UTF-8.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(new CharacterEncodingFilter("UTF-8", true)).build();
		// Bound to the data source named plateform, the same name interfaceRow writes as sysName.
		jdbc = new JdbcTemplate(DynamicDataSource.getInstance().getDataSource("plateform"));
	}

	/** The JSON answer of a request. */
	protected JSONObject json(RequestBuilder req) {
		try {
			// Any failure, whether in the request or in parsing a body that is not a JSON object,
			// is rethrown unchecked so tests need not declare it.
			return JSON.parseObject(mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An interface row in sys_param_manager, put into iusparamcache as the listener does. */
	protected Map<String, String> interfaceRow(String formName, String pageName, String modelTypes, String... more) {
		// Insertion order keeps the defaults first and the extras after them, and keySet and
		// values below follow that same order.
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("infoId", formName + "_" + pageName);
		row.put("formName", formName);
		row.put("pageName", pageName);
		row.put("modelTypes", modelTypes);
		row.put("sysName", "plateform");
		row.put("ifLogOpen", "F");
		// more is read as key/value pairs, and a trailing odd key is dropped:
		// {"ifLogOpen","T","x"} overrides the default F with T and ignores x.
		for (int i = 0; i + 1 < more.length; i += 2) {
			row.put(more[i], more[i + 1]);
		}
		// Deleting first means that calling twice for the same form and page leaves one row.
		jdbc.update("delete from sys_param_manager where form_name=? and page_name=?", formName, pageName);
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String key : row.keySet()) {
			// Each key, run through StringUtil.upperCharToUnderLine, names one column and gets one
			// placeholder, so cols and marks always hold the same count.
			cols.append(cols.length() == 0 ? "" : ",").append(StringUtil.upperCharToUnderLine(key));
			marks.append(marks.length() == 0 ? "?" : ",?");
		}
		jdbc.update("insert into sys_param_manager(" + cols + ") values(" + marks + ")", row.values().toArray());
		// The cache key is the same formName_pageName string as infoId.
		CacheHelper.getInstance().setIusParamCache(formName + "_" + pageName, row);
		return row;
	}

	/** What the named before-adapters make of a request, as the controllers hand it on. */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> adapt(String adapters, Map<String, String> params) {
		// params is copied, so the adapters' changes never reach the caller's map.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/trans/list/dymicSql");
		return AdapterFactory.getInstance().getReqParamForBefor(adapters, new HashMap<String, String>(params), request,
				new MockHttpServletResponse());
	}

	/** The dymicSql plugin with those parameters, as IusServiceImpl runs it behind the licence check. */
	protected ResultEntity dymicSql(Map<String, Object> params) throws Exception {
		ParamsVo vo = new ParamsVo();
		vo.setMethodKey("dymicSql");
		vo.setParams(params);
		// Calls the bean directly, so no controller, password or licence check runs.
		return (ResultEntity) ((PluginConnector) wac.getBean("resultPublicForSqlPlugin")).execute(vo);
	}

	/**
	 * Runs body with the service's loopback calls for datasource plateform (IusPluginUtil.select("plateform", ...)
	 * and the like ask bean "plateformService" when interfaceRegister_plateformService is cached) answered by the
	 * dymicSql plugin itself: the loopback as it works past the licence check.
	 */
	protected void pastTheLicence(Runnable body) {
		// The bean goes into the root context's factory, wac's parent, because the MVC context is
		// the child.
		DefaultListableBeanFactory beans = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) wac.getParent()).getBeanFactory();
		// Each call is answered by dymicSql with that call's params, and its checked exceptions
		// are rethrown unchecked.
		beans.registerSingleton("plateformService", (ApiService) vo -> {
			try {
				return dymicSql(vo.getParams());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		CacheManager cache = LoadCacheFactory.getInstance().getCacheManager("");
		// The list is empty, and the key is removed again in finally.
		cache.createCacheObject("interfaceRegister_plateformService", new ArrayList<InterfaceRegister>());
		try {
			body.run();
		} finally {
			cache.removeCacheObject("interfaceRegister_plateformService");
			beans.destroySingleton("plateformService");
		}
	}
}
