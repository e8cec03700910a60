/*
 * Calls WeChat endpoints for an app type: it exchanges a login code for session data, fetches a
 * user's phone number and obtains an access token. getSessionKey and getSessionToken resolve the
 * app id and secret the same way. They read appSecretCache under "sq_" + appType as "id###secret";
 * otherwise they read the "wechat_xcx" app config, and setWxInfo writes that pair back into the
 * cache. getSessionToken hands the pair to getAccessToken, which may reuse a token kept in Redis.
 * getuserphonenumber takes such a token and asks getSessionToken for a fresh one on errcode 40001.
 * All requests share one RestTemplate backed by a pooled HTTP client.
 */
package com.norvevo.ius.impl;

import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.ius.common.CommonUtils;
import com.norvevo.oscache.BaseOsCache;
import com.norvevo.oscache.OsCacheOtherManager;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import redis.clients.jedis.Jedis;

@SuppressWarnings("all")
@Service("wxAbutmentService")
public class WxAbutmentService {

    private Logger log = LoggerFactory.getLogger(WxAbutmentService.class);
    /** rest客户端 */
    private RestTemplate rest = buildRestTemplate();
    /**
     * Base URL comes from the config.properties key wx_api_url, with the public WeChat API root as
     * the fallback through StrUtil.doNull. Every request URL is this value followed by a relative
     * path such as "sns/...", so it must end with a slash.
     */
    private final String wxApiDomain = StrUtil.doNull(ConfigUtil.getInstance().getLocalByKey("config.properties", "wx_api_url"), "https://api.weixin.qq.com/");

    /**
     * Holds "appId###appSecret" strings keyed "sq_" + appType. setWxInfo writes them, and
     * getSessionKey and getSessionToken read them so the app config is not consulted on every
     * call.
     */
    private BaseOsCache appSecretCache = OsCacheOtherManager.getInstance().getBaseOsCache("wechat_xcx", 300);

    /** 配置rest客户端模板 */
    private RestTemplate buildRestTemplate() {
        RestTemplate rest = new RestTemplate();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        // Every request goes to the wxApiDomain host, so in practice the limit of 1000 per route
        // caps concurrency, not the total of 5000.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(5000);
        connectionManager.setDefaultMaxPerRoute(1000);
        // Spring takes these in milliseconds: 5 s to connect, 30 s to wait for response data, and
        // 1 s to lease a connection from the pool.
        requestFactory.setConnectTimeout(5000);
        requestFactory.setReadTimeout(30000);
        requestFactory.setConnectionRequestTimeout(1000);
        requestFactory.setHttpClient(HttpClientBuilder.create().setConnectionManager(connectionManager).build());
        rest.setRequestFactory(requestFactory);
        return rest;
    }

    /***
     * 获取微信会话信息
     *
     * @param appType
     *            应用类型
     * @param wxType
     *            微信类型
     */
    public Map<String, Object> getSessionKey(String code, String appType, String wxType) {
        log.info("微信小程序授权开始。。");
        // String.valueOf turns a missing entry into the literal text "null", not a null reference.
        String sqStr = String.valueOf(appSecretCache.get("sq_" + appType));
        String appId = null;
        String appSecret = null;
        Map<String, Object> map = new HashMap<String, Object>();
        if (StrUtil.isNull(sqStr)) {
            Map<String, Object> appConfig_xcx = (Map<String, Object>) CommonUtils.getCacheByAppConfig("wechat_xcx");
            if (appConfig_xcx == null) {
                map.put("flag", "F");
                map.put("msg", "服务端未找到微信小程序的配置信息，请联系平台管理员！");
                return map;
            }
            Map<String, String> mapSecret = null;
            Map<String, String> mapAppId = null;
            // Only the presence of the per-type appId key is checked. For example, appType "mall"
            // with no wechat_mall_appId falls back to the shared wechat_xcx_appId and
            // wechat_xcx_appSecret pair.
            if (appConfig_xcx.containsKey("wechat_" + appType + "_appId")) {
                mapSecret = (Map<String, String>) appConfig_xcx.get("wechat_" + appType + "_appSecret");
                mapAppId = (Map<String, String>) appConfig_xcx.get("wechat_" + appType + "_appId");
            } else {
                mapSecret = (Map<String, String>) appConfig_xcx.get("wechat_xcx_appSecret");
                mapAppId = (Map<String, String>) appConfig_xcx.get("wechat_xcx_appId");
            }
            // Each config entry is itself a map, and the usable string sits under its "appValue"
            // key.
            appId = String.valueOf(mapAppId.get("appValue"));
            appSecret = String.valueOf(mapSecret.get("appValue"));
            // Caches the pair so the next call for this appType takes the split branch below and
            // skips the config lookup.
            setWxInfo(appType, appId, appSecret);
        } else {
            // The cached value is "appId###appSecret", so index 0 is the id and index 1 the
            // secret; the separator must match the one setWxInfo writes.
            String[] str = sqStr.split("###");
            appId = str[0];
            appSecret = str[1];
        }
        log.info("wechat_xcx_appId->" + appId);

        // By default this is the mini-program jscode2session exchange. A wxType of "oauth2"
        // switches to the web OAuth access_token endpoint with the same id, secret and code.
        String url = wxApiDomain + "sns/jscode2session?grant_type=authorization_code&appid=" + appId + "&secret=" + appSecret + "&js_code=" + code;
        if ("oauth2".equals(wxType)) {// 网页授权 获取授权code
            url = wxApiDomain + "sns/oauth2/access_token?appid=" + appId + "&secret=" + appSecret + "&code=" + code + "&grant_type=authorization_code";
        }
        try {
            ResponseEntity<String> forEntity = rest.getForEntity(url, String.class);
            String returnValue = forEntity.getBody();
            log.info("returnValue=>{}", returnValue);
            JSONObject res = JSONObject.fromObject(returnValue);
            // On success the result is the parsed WeChat JSON itself, so callers read WeChat's own
            // fields, such as errcode, rather than flag and msg. If the request or parsing throws,
            // the map stays empty.
            map = res;
        } catch (Exception e) {
            log.info("获取openid失败", e);
        }
        log.info("微信小程序授权结束。。");
        return map;
    }

    /**
     * Posts the phone code as the JSON body {"code": code} using the given access token and
     * returns the phone_info object. Callers pass reqNum 0 on the first attempt.
     */
    public com.alibaba.fastjson.JSONObject getuserphonenumber(String appType, final String code, String accessToken, int reqNum) {
        String url = wxApiDomain + "wxa/business/getuserphonenumber?access_token=" + accessToken;
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
        headers.add("Content-Type", "application/json");
        // The anonymous HashMap subclass only builds a one-entry map for fastjson to serialise.
        // The parameter code is final so the initializer block can capture it.
        HttpEntity<String> requestEntity = new HttpEntity<String>(com.alibaba.fastjson.JSON.toJSONString(new HashMap() {
            {
                put("code", code);
            }
        }), headers);

        ResponseEntity<String> forEntity = rest.exchange(url, HttpMethod.POST, requestEntity, String.class);
        String returnValue = forEntity.getBody();
        log.info("code={};用调获取手机号结果：{}", code, returnValue);
        if (StrUtil.isNotNull(returnValue)) {
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject(returnValue);
            if (json.containsKey("phone_info")) {
                return json.getJSONObject("phone_info");
            } else {
                // errcode 40001 (invalid token) triggers a retry with a freshly fetched token, while reqNum stays
                // below 2, so there are at most two retries: 0 -> 1 -> 2. `isEnable` false skips
                // the Redis lookup, so the retry never reuses the token held there.
                if ("40001".equals(json.getString("errcode")) && reqNum < 2) {
                    String sessionToken = getSessionToken(appType, false);
                    return getuserphonenumber(appType, code, sessionToken, reqNum + 1);
                } else {
                    log.warn("traceId = {}; requestIp = {}; method = {}; requestUrl = {}; responseBody = {};", new Object[] {UUIDUtil.generateId(), code,
                            "getuserphonenumber", code, "用调获取手机号结果：" + returnValue });
                }
            }
        }
        // Reached on an empty body, on any errcode other than 40001, or once the retries are used
        // up. Callers get an empty object, never null.
        return new com.alibaba.fastjson.JSONObject();
    }

    /***
     * 获取微信接口调用凭证
     *
     * @param appType
     *            应用类型
     */
    public String getSessionToken(String appType, boolean isEnable) {
        String sqStr = String.valueOf(appSecretCache.get("sq_" + appType));
        String appId = null;
        String appSecret = null;
        if (StrUtil.isNull(sqStr)) {
            // A null appType becomes "xcx" here, both for the config keys and for the cache key
            // that setWxInfo writes.
            appType = StrUtil.doNull(appType, "xcx");
            String sysEname = ConfigUtil.getInstance().getLocalByKey("config.properties", "sysEname");
            // This lookup is scoped by the sysEname value from config.properties. getSessionKey
            // passes only the config name.
            Map<String, Object> appConfig_xcx = (Map<String, Object>) CommonUtils.getCacheByAppConfig("wechat_xcx", sysEname);
            if (appConfig_xcx == null) {
                log.info("服务端未找到微信小程序的配置信息，请联系平台管理员！");
                // Returns "" rather than null when configuration is missing, the same value
                // getAccessToken returns when its fetch throws.
                return "";
            }
            Map<String, String> mapSecret = null;
            Map<String, String> mapAppId = null;
            if (appConfig_xcx.containsKey("wechat_" + appType + "_appId")) {
                mapSecret = (Map<String, String>) appConfig_xcx.get("wechat_" + appType + "_appSecret");
                mapAppId = (Map<String, String>) appConfig_xcx.get("wechat_" + appType + "_appId");
            } else {
                mapSecret = (Map<String, String>) appConfig_xcx.get("wechat_xcx_appSecret");
                mapAppId = (Map<String, String>) appConfig_xcx.get("wechat_xcx_appId");
            }
            appId = String.valueOf(mapAppId.get("appValue"));
            appSecret = String.valueOf(mapSecret.get("appValue"));
            setWxInfo(appType, appId, appSecret);
        } else {
            String[] str = sqStr.split("###");
            appId = str[0];
            appSecret = str[1];
        }

        // Passing false makes getAccessToken bypass Redis and always request a new token from
        // WeChat.
        return getAccessToken(isEnable, appId, appSecret);
    }

    /**
     * Returns a client_credential access token, either the one stored in Redis under "wx_" + appId
     * (read only when isEnable is true) or one freshly fetched. Returns "" if the fetch throws.
     */
    public String getAccessToken(boolean isEnable, String appId, String appSecret) {
        Jedis jedis = null;
        String sessionToken = "";
        try {
            if (isEnable) {
                jedis = RedisCoreFactory.getInstance().getJedis(10);
                sessionToken = jedis.get("wx_" + appId);
            }
            // A fetch happens when Redis is not used or holds no token for this appId.
            if (StrUtil.isNull(sessionToken)) {
                try {
                    String url = wxApiDomain + "cgi-bin/token?grant_type=client_credential&appid=" + appId + "&secret=" + appSecret;
                    ResponseEntity<String> forEntity = rest.getForEntity(url, String.class);
                    String content = forEntity.getBody();
                    net.sf.json.JSONObject res = net.sf.json.JSONObject.fromObject(content);
                    // If the reply lacks access_token, for example an errcode reply, sessionToken
                    // stays "" and nothing is cached.
                    if (res.containsKey("access_token")) {
                        sessionToken = String.valueOf(res.get("access_token"));
                        // Redis EXPIRE takes seconds, so a stored token is dropped after one hour
                        // and the next call fetches a new one.
                        int extTime = 3600;
                        // only cache the token when redis is in use
                        if (jedis != null) {
                            jedis.set("wx_" + appId, sessionToken);
                            jedis.expire("wx_" + appId, extTime);
                        }
                    }
                } catch (Exception e) {
                    log.info("获取sessionToken失败：", e);
                    return "";
                }
            }
            return sessionToken;
        } finally {
            // Runs on every path, including the early return in the catch. When isEnable is false,
            // jedis is still null here.
            RedisCoreFactory.getInstance().returnResource(jedis);
        }
    }

    /**
     * Exceptions from the cache are swallowed, so a failed put only means the next call reloads
     * the pair from config.
     */
    private void setWxInfo(String appType, String appId, String appSecret) {
        try {
            // Locks on this service instance, so concurrent callers write to the cache one at a
            // time.
            synchronized (this) {
                appSecretCache.put("sq_" + appType, appId + "###" + appSecret);
            }
        } catch (Exception e) {
        }
    }
}
