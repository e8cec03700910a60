/*
 * Drives the WeChat, SMS-code, password-reset, sign-in-session and task-timer endpoints, against
 * the local HTTP server on port 8091 that WxApiStandIn opens for the whole class. Redis and the
 * app config cache are the state shared between tests. cleanUp runs before and after each test and
 * removes the t10_-prefixed config, timer and interface rows, the cached app config, the SMS code,
 * the cached WeChat entry and the Redis keys the tests write. Most tests register an interface for
 * form t10_f and page t10_p and call /trans/list/dymicSql with it. The model-type prefix i_, u_,
 * s_ or d_ makes that call insert, update, select or delete.
 */
package com.norvevo.ius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.ius.common.CommonUtils;
import com.norvevo.ius.impl.WxAbutmentService;
import com.norvevo.ius.plugin.InitCacheDataUtil;
import com.norvevo.oscache.OsCacheOtherManager;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.standin.WxApiStandIn;
import com.norvevo.tools.MD5Utils;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import redis.clients.jedis.Jedis;

/** Issue 10: WeChat, SMS codes and password reset, the sign-in session list, the task timer. */
public class WxSmsTaskTest extends IusTestSupport {
	/**
	 * The SMS code for this number is cached under mobile_obj_ followed by the number.
	 */
	private static final String MOBILE = "13900000010";
	/**
	 * Not final, because sessionKeyWithTheAppConfig stops the server and assigns a restarted one.
	 */
	private static HttpServer wx;

	@BeforeClass
	public static void startWx() throws Exception {
		wx = WxApiStandIn.start(8091);
	}

	@AfterClass
	public static void stopWx() {
		wx.stop(0);
	}

	@Before
	@After
	public void cleanUp() {
		// The backslash escapes the underscore for LIKE, so only values starting with the literal
		// t10_ match, not t10 followed by any character.
		jdbc.update("delete from sys_app_config where info_id like 't10\\_%'");
		jdbc.update("delete from sys_task_timer where timer_name like 't10\\_%'");
		jdbc.update("delete from sys_param_manager where form_name like 't10\\_%'");
		// Dropping the cached app_config keeps config loaded by one test from reaching the next.
		LoadCacheFactory.getInstance().getCacheManager("plateform_app_config").removeCacheObject("app_config");
		CommonUtils.removeCache("mobile_obj_" + MOBILE);
		OsCacheOtherManager.getInstance().getBaseOsCache("wechat_xcx", 300).remove("sq_t10");
		// Database 10 holds WeChat access tokens under wx_<appId>. The default database holds the
		// loginToken list and its loginToken_<id> entries.
		try (Jedis j = RedisCoreFactory.getInstance().getJedis(10)) {
			j.del("wx_t10_app");
		}
		try (Jedis j = RedisCoreFactory.getInstance().getJedis()) {
			j.del("loginToken", "loginToken_t10_a", "loginToken_t10_b", "loginToken_t10_me");
		}
	}

	/**
	 * Sends body as a JSON request body rather than as form parameters.
	 */
	private JSONObject postJson(String url, Object body) throws Exception {
		return json(post(url).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
	}

	/**
	 * Registers t10_f/t10_p with the given model types on every call, so one test can switch the
	 * same form between insert, update, select and delete.
	 */
	private JSONObject request(String modelTypes, String... params) throws Exception {
		interfaceRow("t10_f", "t10_p", modelTypes);
		MockHttpServletRequestBuilder req = get("/trans/list/dymicSql").param("pageName", "t10_p").param("formName", "t10_f");
		for (int i = 0; i + 1 < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return json(req);
	}

	/**
	 * sys_app_config rows, loaded into the app config cache by InitCacheDataUtil. Its select asks bean
	 * "<datasource>Service" when that is registered, else iusService (licence-refused): here a bean that runs the plugin.
	 */
	private void appConfig(String type, String... keyValues) {
		// keyValues are app_key/app_value pairs, and each row gets info_id t10_<key>, which
		// cleanUp's LIKE removes.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			jdbc.update("insert into sys_app_config(info_id,sys_name,type_code,app_key,app_value) values(?,?,?,?,?)",
					"t10_" + keyValues[i], "plateform", type, keyValues[i], keyValues[i + 1]);
		}
		// The cache is reloaded only after all pairs are inserted, so one load picks them all up.
		pastTheLicence(() -> InitCacheDataUtil.getInstance().initDataToCacheOther("plateform", "sysAppConfig"));
	}

	@Test
	public void accessTokenFromWeChatThenFromRedis() throws Exception {
		// The first call fetches from the WeChat server, whose token is
		// MD5("token:t10_app:t10_secret"), and stores it in Redis database 10 under wx_t10_app.
		JSONObject res = postJson("/api/findAccessToken", JSON.parseObject("{appId:'t10_app',appSecret:'t10_secret'}"));
		assertEquals("T", res.getString("flag"));
		String token = res.getString("access_token");
		assertEquals(MD5Utils.MD5("token:t10_app:t10_secret"), token);
		try (Jedis j = RedisCoreFactory.getInstance().getJedis(10)) {
			assertEquals(token, j.get("wx_t10_app"));
			// Overwriting the stored token shows that the second call reads Redis instead of
			// asking WeChat again.
			j.set("wx_t10_app", "t10_kept");
		}
		res = postJson("/api/findAccessToken", JSON.parseObject("{appId:'t10_app',appSecret:'t10_secret'}"));
		assertEquals("t10_kept", res.getString("access_token"));
		// Leaving out appSecret answers the required-fields message.
		res = postJson("/api/findAccessToken", JSON.parseObject("{appId:'t10_app'}"));
		assertEquals("小程序信息不能为空！", res.getString("msg"));
	}

	@Test
	public void sessionKeyWithTheAppConfig() throws Exception {
		// Config keys follow wechat_<appType>_appId and wechat_<appType>_appSecret, here with
		// appType t10.
		appConfig("wechat_xcx", "wechat_t10_appId", "t10_wxid", "wechat_t10_appSecret", "t10_wxsecret");
		JSONObject res = postJson("/api/findSessionKey", JSON.parseObject("{appType:'t10',code:'t10_code',wxType:'xcx'}"));
		// For xcx the openid is "o" plus the first 27 hex characters of
		// MD5("openid:t10_wxid:t10_code"), 28 characters in all, and session_key is kept out of
		// the reply.
		assertEquals("o" + MD5Utils.MD5("openid:t10_wxid:t10_code").substring(0, 27), res.getString("openid"));
		assertFalse(res.containsKey("session_key"));
		// wxType oauth2 answers an access_token instead, MD5("sns:t10_wxid:t10_code").
		res = postJson("/api/findSessionKey", JSON.parseObject("{appType:'t10',code:'t10_code',wxType:'oauth2'}"));
		assertEquals(MD5Utils.MD5("sns:t10_wxid:t10_code"), res.getString("access_token"));
		// a phone number asked with an expired token: WeChat refuses it (40001), a new token is fetched, asked again
		String phone = wac.getBean(WxAbutmentService.class).getuserphonenumber("t10", "t10_code", "t10_expired", 0).getString("phoneNumber");
		// Only the shape of the number is checked: 13 followed by nine digits.
		assertTrue(phone, String.valueOf(phone).matches("13\\d{9}"));
		// WeChat out of reach: no reply to hand on
		wx.stop(0);
		// With the server stopped, the call answers the authorisation-failed message. The server
		// is restarted in finally so later tests still reach it.
		try {
			res = postJson("/api/findSessionKey", JSON.parseObject("{appType:'t10',code:'t10_code',wxType:'xcx'}"));
			assertEquals("获取授权失败！", res.getString("msg"));
		} finally {
			wx = WxApiStandIn.start(8091);
		}
	}

	@Test
	public void smsCodeThenPasswordReset() throws Exception {
		// Before any SMS config rows exist, sending the code fails.
		assertEquals("短信发送失败", request("s_iusSmsCode", "mobile", MOBILE).getString("msg"));
		appConfig("sms_aliyun", "sms_code_start", "F", "sms_aliyun_accessKeyId", "t10_key", "sms_aliyun_accessKeySecret", "t10_ks",
				"sms_aliyun_signName", "t10_sign", "sms_aliyun_templateCode", "T10_TPL");
		JSONObject res = request("s_iusSmsCode", "mobile", MOBILE);
		assertEquals("T", res.getString("flag"));
		// The code is read back from the cache it was stored in, and must be six digits.
		String code = String.valueOf(CommonUtils.getCache("mobile_obj_" + MOBILE));
		assertTrue(code, code.matches("\\d{6}"));
		// Without mobile, the required-number message comes back.
		assertEquals("手机号码不能为空！", request("s_iusSmsCode").getString("msg"));

		// A u_uctUser interface updates the user picked by the w_-prefixed fields.
		interfaceRow("t10_user", "t10_pwd", "u_uctUser");
		JSONObject body = JSON.parseObject("{pageName:'t10_pwd',formName:'t10_user','uctUser.w_userEname':'t10_u',"
				+ "'uctUser.w_mobile':'" + MOBILE + "','uctUser.w_sysEname':'plateform','uctUser.userPass':'x'}");
		// userReqKey is MD5 of userEname + mobile + sysEname, here
		// MD5("t10_u13900000010plateform"). A key built from other values fails further down.
		body.put("uctUser.userReqKey", MD5Utils.MD5("t10_u" + MOBILE + "plateform"));
		body.put("code", code);
		// With the right code and key the request gets past both checks and stops at the same
		// disabled-function refusal the submits in UctAuditTest get.
		assertEquals("功能已停用或已删除", postJson("/api/setPwd", body).getString("msg"));
		body.put("code", "x" + code);
		// A code that differs from the cached one fails the code check.
		assertEquals("手机验证码验证失败", postJson("/api/setPwd", body).getString("msg"));
		body.put("code", code);
		body.put("uctUser.userReqKey", MD5Utils.MD5("t10_v" + MOBILE + "plateform"));
		// A key computed from another user name fails the tamper check even with the right code.
		assertEquals("系统检测到数据被篡改", postJson("/api/setPwd", body).getString("msg"));
		body.remove("code");
		// Without any code, the missing-parameter message comes first.
		assertEquals("缺少参数，请核实数据", postJson("/api/setPwd", body).getString("msg"));
	}

	@Test
	public void signInSessions() throws Exception {
		// Three sessions are stored as loginToken_<id> JSON values and pushed onto the loginToken
		// list in this order.
		try (Jedis j = RedisCoreFactory.getInstance().getJedis()) {
			for (String t : new String[] {"t10_a", "t10_b", "t10_me"}) {
				j.set("loginToken_" + t, "{\"userEname\":\"" + t + "\"}");
				j.rpush("loginToken", "loginToken_" + t);
			}
		}
		JSONObject res = request("s_iusSsoCache", "methodCall", "list", "spaceName", "loginToken");
		assertEquals(3, res.getIntValue("total"));
		// Rows follow list order, so t10_a comes first.
		assertEquals("t10_a", res.getJSONArray("rows").getJSONObject(0).getString("userEname"));
		res = request("s_iusSsoCache", "methodCall", "del", "spaceName", "loginToken", "id", "t10_me", "tokenId", "t10_me");
		// Deleting one's own session, id equal to tokenId, answers flag H and leaves it in place,
		// as the final lrange shows.
		assertEquals("H", res.getString("flag"));
		res = request("s_iusSsoCache", "methodCall", "del", "spaceName", "loginToken", "id", "t10_a", "tokenId", "t10_me");
		assertEquals("T", res.getString("flag"));
		try (Jedis j = RedisCoreFactory.getInstance().getJedis()) {
			assertFalse(j.exists("loginToken_t10_a"));
			assertTrue(j.exists("loginToken_t10_b"));
			// delAll removes every other session and leaves only the caller's entry in the list.
			res = request("s_iusSsoCache", "methodCall", "delAll", "spaceName", "loginToken", "tokenId", "t10_me");
			assertEquals("T", res.getString("flag"));
			assertFalse(j.exists("loginToken_t10_b"));
			assertEquals(Collections.singletonList("loginToken_t10_me"), j.lrange("loginToken", 0, -1));
		}
	}

	@Test
	public void taskTimers() throws Exception {
		// timerCron may be left out at insert: the second timer gets its cron from the update that
		// follows.
		JSONObject res = request("i_iusTaskTimer", "timerId", "t10_timer1", "timerName", "t10_one", "timerCron", "0 0 * * * ?");
		assertEquals("T", res.getString("flag"));
		request("i_iusTaskTimer", "timerId", "t10_timer2", "timerName", "t10_two");
		request("u_iusTaskTimer", "timerId", "t10_timer2", "timerCron", "0 5 * * * ?");
		assertEquals("0 5 * * * ?", jdbc.queryForObject("select timer_cron from sys_task_timer where timer_id='t10_timer2'", String.class));
		// A select by timer name returns only t10_one out of the two timers.
		res = request("s_iusTaskTimer", "timerName", "t10_one");
		assertEquals(1, res.getIntValue("total"));
		JSONArray rows = res.getJSONArray("rows");
		assertEquals("t10_timer1", rows.getJSONObject(0).getString("timerId"));
		assertEquals("T", request("d_iusTaskTimer", "timerId", "t10_timer2").getString("flag"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from sys_task_timer where timer_id='t10_timer2'", Integer.class));

		// start/stop go to the executor registered for task.exe.ip
		assertEquals("请求接口不可用", request("s_iusTaskTimer", "exeType", "start", "timerId", "t10_timer1").getString("msg"));
		// Before this registration, start answers the interface-unavailable message. Putting an
		// InterfaceRegister list under interfaceRegister_taskService in the default space gives
		// start and stop an address to call over socket.
		InterfaceRegister reg = new InterfaceRegister();
		reg.setAddress("127.0.0.1");
		reg.setCallType("socket");
		LoadCacheFactory.getInstance().getCacheManager("").createCacheObject("interfaceRegister_taskService",
				new ArrayList<InterfaceRegister>(Collections.singletonList(reg)));
		try {
			assertEquals("T", request("s_iusTaskTimer", "exeType", "start", "timerId", "t10_timer1").getString("flag"));
			// timer_status becomes "1" on start and "0" on stop.
			assertEquals("1", jdbc.queryForObject("select timer_status from sys_task_timer where timer_id='t10_timer1'", String.class));
			request("s_iusTaskTimer", "exeType", "stop", "timerId", "t10_timer1");
			assertEquals("0", jdbc.queryForObject("select timer_status from sys_task_timer where timer_id='t10_timer1'", String.class));
		} finally {
			// The registration is removed in finally, so the unavailable case holds again for
			// later tests.
			LoadCacheFactory.getInstance().getCacheManager("").removeCacheObject("interfaceRegister_taskService");
		}
	}
}
