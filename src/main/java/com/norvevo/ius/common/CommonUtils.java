/*
 * Static helpers for this system's caches and for sending SMS from cached provider settings.
 * Direct Redis reads and writes borrow a pooled Jedis connection, select a database, and use
 * either a plain key or a hash field. The cache-manager wrappers build a space name from the
 * system name, which is read once from config.properties into a shared static field. An SMS
 * request flows from sendSmsByCache to getCacheByAppConfig, which loads the "sms_aliyun" config
 * map, then to sendSmsByAppConfig, which validates it and hands a parameter map to
 * SmsUtil.sendSms.
 */
package com.norvevo.ius.common;

import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.client.common.SmsUtil;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.NumberUtils;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class CommonUtils {
	private static Logger log = LoggerFactory.getLogger(CommonUtils.class);
	
	private static final String file_config = "config.properties";

    public static String sysMetadataBig_cache_spaceName = "sysMetadataBig";
    /**
     * Reads big_data_cache_db from config.properties; an absent key becomes "6" through doNull,
     * and 6 is also passed to getInt as its fallback.
     */
    public static int sysMetadataBig_cache_spaceName_db = NumberUtils.getInt(StrUtil.doNull(ConfigUtil.getInstance().getLocalByKey(file_config, "big_data_cache_db"), "6"), 6);

	
	/**
	 * Set once during class initialisation; file_config is a compile-time constant, so
	 * getConfigVal can already use it here.
	 */
	private static String sysEname = getConfigVal("sysEname");
	
	/**
	 * Re-reads sysEname from config when the stored value is empty and keeps the result; the cache
	 * helpers below read the field directly and do not retry this way.
	 */
	public static String getSysEname() {
			if (StrUtil.isNull(sysEname)) {
				sysEname = CommonUtils.getConfigVal("sysEname");
			}
		return sysEname;
	}
	
	public static void setInfoToCache(String spaceName, String key, String value, int db){
		Jedis jedis = null;
		try{
			jedis = RedisCoreFactory.getInstance().getJedis();
			// Redis SELECT changes the state of the pooled connection, so the target database is
			// selected before each write rather than relying on whatever the connection last used.
			jedis.select(db);
			// An empty spaceName writes a plain string key; otherwise the value is stored as field
			// key inside the hash named spaceName.
			if(StrUtil.isNull(spaceName)){
				jedis.set(key, value);
			}else{
				jedis.hset(spaceName, key, value);
			}
		}finally{
			//释放连接信息到连接池
			RedisCoreFactory.getInstance().returnResource(jedis);
		}
	}
	
	/**
	 * 从指定库读取缓存：spaceName为空时按key读取字符串，否则读取hash中对应的字段
	 */
	public static String viewForCache(String spaceName, String key, int db){
		Jedis jedis = null;
		try{
			jedis = RedisCoreFactory.getInstance().getJedis();
			// The database is selected on every read for the same reason as in setInfoToCache.
			jedis.select(db);
			// This mirrors setInfoToCache, so values are read back only with the same spaceName
			// and db they were written with.
			if(StrUtil.isNull(spaceName)){
				return jedis.get(key);
			}
			return jedis.hget(spaceName, key);
		}finally{
			//释放连接信息到连接池
			RedisCoreFactory.getInstance().returnResource(jedis);
		}
	}

	/**
	 *
	 *@Title:addCache
	 *@Description:添加缓存处理
	 *@param cacheKey
	 *@param object
	 *@return
	 */
	public static boolean addCache(String cacheKey,Object object){
		// Each key gets its own space, named from the system name and the key; for example, system
		// "ius" and key "user" give the space "ius_user".
		String spaceName = sysEname+"_"+cacheKey;
		boolean flag = LoadCacheFactory.getInstance().getCacheManager(spaceName).createCacheObject(cacheKey, object);
		return flag;
	}

	/**
	 *
	 *@Title:addCache
	 *@Description: 添加缓存处理
	 *@param cacheKey
	 *@param object
	 *@param expireTime
	 *@return
	 */
	public static boolean addCache(String cacheKey,Object object,int expireTime){
		String spaceName = sysEname+"_"+cacheKey;
		boolean flag = LoadCacheFactory.getInstance().getCacheManager(spaceName).createCacheObject(cacheKey, object,expireTime);
		return flag;
	}
	
	/**
	 *
	 *@Title:addCache
	 *@Description: 添加缓存信息
	 *@param spaceName
	 *@param cacheKey
	 *@param object
	 *@param expireTime
	 *@return
	 */
	public static boolean addCache(String spaceName,String cacheKey,Object object,int expireTime){
		// The caller's space name is used as given, with no system prefix, so this overload can
		// reach spaces the shorter forms never compute.
		boolean flag = LoadCacheFactory.getInstance().getCacheManager(spaceName).createCacheObject(cacheKey, object,expireTime);
		return flag;
	}

	/**
	 *
	 *@Title:getCache
	 *@Description: 获取缓存对象处理
	 *@param cacheKey
	 *@return
	 */
	public static Object getCache(String cacheKey){
		// The space name must be built exactly as in addCache, or the lookup goes to a different
		// space.
		String spaceName = sysEname+"_"+cacheKey;
		Object object = LoadCacheFactory.getInstance().getCacheManager(spaceName).getCacheObjectByKey(cacheKey);
		return object;
	}


	/**
	 *
	 *@Title:getCache
	 *@Description:获取缓存对象信息
	 *@param spaceName
	 *@param cacheKey
	 *@return
	 */
	public static Object getCache(String spaceName,String cacheKey){

		// Pairs with the four-argument addCache; the space name must match the one used when
		// storing.
		Object object = LoadCacheFactory.getInstance().getCacheManager(spaceName).getCacheObjectByKey(cacheKey);
		return object;
	}


	/**
	 *
	 *@Title:getCacheByAppConfig
	 *@Description:从缓存获取配置信息
	 *@param typeKey
	 *@return
	 */
	public static Object getCacheByAppConfig(String typeKey){
		// "app_config" serves both as the space suffix and as the entry key, so the entry is read
		// from "<sysEname>_app_config" under the key "app_config".
		String key = "app_config";
		String spaceName = sysEname+"_"+key;
		log.info("-");
		log.info("从缓存["+spaceName+"]中，读取["+key+"]下的["+typeKey+"]类型配置....");
		Object object = LoadCacheFactory.getInstance().getCacheManager(spaceName).getCacheObjectByKey(key);
		if(object != null){
			// The stored entry is expected to map each type key to a map of configuration entries;
			// any other stored type fails these unchecked casts with ClassCastException.
			Map<String,Object> appConfigCache = (Map<String,Object>) object;
			if(appConfigCache != null && appConfigCache.containsKey(typeKey)){
				Map<String,Map> confMap = (Map<String,Map>) appConfigCache.get(typeKey);
				// Only the entry names are logged, never their values.
				Iterator<Map.Entry<String, Map>> iter = confMap.entrySet().iterator();
				log.info("|********************["+sysEname+"]缓存的[sys_app_config]配置信息 start *******************************|");
				while(iter.hasNext()){
					Map.Entry<String, Map> entry = iter.next();
					log.info(" "+entry.getKey());	
				}
				log.info("|********************["+sysEname+"]缓存的[sys_app_config]配置信息 end ********************************|");
				log.info("-");
				// The inner map from the cache object is returned directly; no copy is made here.
				return confMap;
			}
		}
		
		// Reached when the cache entry is missing or has no section for typeKey; callers treat
		// null as "no config".
		log.info("从缓存["+spaceName+"]中，读取["+key+"]下的["+typeKey+"]类型配置失败！！！");
		return null;
	}

	/**
	 * 从缓存获取信息
	 * @param typeKey 需要获取的配置信息的key
	 * @param sysEname 非当前系统的其他系统的值
	 * @return
	 */
	public static Object getCacheByAppConfig(String typeKey,String sysEname){
		String key = "app_config";
		// The parameter shadows the static field, so the fallback must name CommonUtils.sysEname
		// explicitly; other systems' configs are read from "<name>_app_config".
		String spaceName = StrUtil.doNull(sysEname,CommonUtils.sysEname)+"_"+key;
		log.info("-");
		log.info("从缓存["+spaceName+"]中，读取["+key+"]下的["+typeKey+"]类型配置....");
		Object object = LoadCacheFactory.getInstance().getCacheManager(spaceName).getCacheObjectByKey(key);
		if(object != null){
			Map<String,Object> appConfigCache = (Map<String,Object>) object;
			if(appConfigCache != null && appConfigCache.containsKey(typeKey)){
				Map<String,Map> confMap = (Map<String,Map>) appConfigCache.get(typeKey);
				Iterator<Map.Entry<String, Map>> iter = confMap.entrySet().iterator();
				log.info("|********************["+sysEname+"]缓存的[sys_app_config]配置信息 start *******************************|");
				while(iter.hasNext()){
					Map.Entry<String, Map> entry = iter.next();
					log.info(" "+entry.getKey());
				}
				log.info("|********************["+sysEname+"]缓存的[sys_app_config]配置信息 end ********************************|");
				log.info("-");
				return confMap;
			}
		}
		log.info("从缓存["+spaceName+"]中，读取["+key+"]下的["+typeKey+"]类型配置失败！！！");
		return null;
	}

	/**
	 *
	 *@Title:removeCache
	 *@Description: 清除缓存信息
	 *@param key
	 *@return
	 */
	public static Object removeCache(String key){
		// The space name is derived as in addCache, so only entries stored through the prefixed
		// overloads are removed here.
		String spaceName = sysEname+"_"+key;
		Object object = LoadCacheFactory.getInstance().getCacheManager(spaceName).removeCacheObject(key);
		return object;
	}

	/**
	 *
	 *@Title:exsistCache
	 *@Description: 判断当前的缓存是否存在
	 *@param cacheKey
	 *@return
	 */
	public static Object exsistCache(String cacheKey){
		String spaceName = sysEname+"_"+cacheKey;
		// Returns whatever the cache manager reports for the key, without converting it to a
		// boolean.
		Object object = LoadCacheFactory.getInstance().getCacheManager(spaceName).checkCacheObject(cacheKey);
		return object;
	}



	public static String getConfigVal(String key) {
		// Every call reads the local config file through ConfigUtil.
		String configVal = ConfigUtil.getInstance().getLocalByKey(CommonUtils.file_config, key);
		return configVal;
	}


	//阿里云
	 
    /**
     * 发送短信
     */
    private static Map<String,String> sendSmsByAppConfig(String mobile, String codeNo, Map<String,Object> appConfig_sms){
    	
    	// This default failure result is returned unchanged by every early exit below.
    	Map<String,String> resultMap = new HashMap<String, String>();
    	resultMap.put("requestId", "");
    	resultMap.put("bizId", "");
    	resultMap.put("code", "fail");
    	resultMap.put("message", "服务端未找到短信服务商配置信息，请联系平台管理员！");
    	if(appConfig_sms == null){
    		return resultMap;
    	}
    	
    	// Each of the five lookups expects an entry map holding "appValue"; a key missing from
    	// appConfig_sms makes the inner get throw NullPointerException.
    	String sms_code_start = StrUtil.doNull(String.valueOf(((Map) appConfig_sms.get("sms_code_start")).get("appValue")),"F");  //短信code前缀，默认"F"
    	String sms_aliyun_accessKeyId = String.valueOf(((Map) appConfig_sms.get("sms_aliyun_accessKeyId")).get("appValue"));
    	String sms_aliyun_accessKeySecret = String.valueOf(((Map) appConfig_sms.get("sms_aliyun_accessKeySecret")).get("appValue"));
    	String sms_aliyun_signName = String.valueOf(((Map) appConfig_sms.get("sms_aliyun_signName")).get("appValue"));
    	String sms_aliyun_templateCode = String.valueOf(((Map) appConfig_sms.get("sms_aliyun_templateCode")).get("appValue"));
    	
    	// The checks run in order, and the first empty value logs its key and returns the default
    	// failure map.
    	if(StrUtil.isNull(sms_aliyun_accessKeyId)){
    		log.error("缓存中缺少[sms_aliyun_accessKeyId]配置信息");
    		return resultMap;
    	}
    	if(StrUtil.isNull(sms_aliyun_accessKeySecret)){
    		log.error("缓存中缺少[sms_aliyun_accessKeySecret]配置信息");
    		return resultMap;
    	}
    	if(StrUtil.isNull(sms_aliyun_signName)){
    		log.error("缓存中缺少[sms_aliyun_signName]配置信息");
    		return resultMap;
    	}
    	if(StrUtil.isNull(sms_aliyun_templateCode)){
    		log.error("缓存中缺少[sms_aliyun_templateCode]配置信息");
    		return resultMap;
    	}
    	Map<String,String> param = new HashMap<String, String>();
    	param.put("sms_code_start", sms_code_start);
    	param.put("sms_aliyun_accessKeyId", sms_aliyun_accessKeyId);
    	param.put("sms_aliyun_accessKeySecret", sms_aliyun_accessKeySecret);
    	param.put("sms_aliyun_signName", sms_aliyun_signName);
    	// The template setting may list several codes separated by commas; this overload always
    	// takes the first, so "A,B" sends with "A".
    	param.put("sms_aliyun_templateCode", sms_aliyun_templateCode.split(",")[0]);
    	param.put("mobile", mobile);
    	param.put("codeNo", codeNo);
    	// The result from SmsUtil replaces the default map, and the code prefix is added to it so
    	// the caller gets it back.
    	resultMap = SmsUtil.sendSms(param);
    	resultMap.put("sms_code_start", sms_code_start);
		return resultMap;
    }
    
    /**
     * 发送短信
     * templateIndex 模板索引
     * 根据缓存中的短信配置，发送短信
     */
    private static Map<String,String> sendSmsByAppConfig(String mobile, String codeNo, Map<String,Object> appConfig_sms, String templateIndex){
    	
    	Map<String,String> resultMap = new HashMap<String, String>();
    	resultMap.put("requestId", "");
    	resultMap.put("bizId", "");
    	resultMap.put("code", "fail");
    	resultMap.put("message", "服务端未找到短信服务商配置信息，请联系平台管理员！");
    	if(appConfig_sms == null){
    		return resultMap;
    	}
    	
    	String sms_code_start = StrUtil.doNull(String.valueOf(((Map) appConfig_sms.get("sms_code_start")).get("appValue")),"F");  //短信code前缀，默认"F"
    	String sms_aliyun_accessKeyId = String.valueOf(((Map) appConfig_sms.get("sms_aliyun_accessKeyId")).get("appValue"));
    	String sms_aliyun_accessKeySecret = String.valueOf(((Map) appConfig_sms.get("sms_aliyun_accessKeySecret")).get("appValue"));
    	String sms_aliyun_signName = String.valueOf(((Map) appConfig_sms.get("sms_aliyun_signName")).get("appValue"));
    	String sms_aliyun_templateCode = String.valueOf(((Map) appConfig_sms.get("sms_aliyun_templateCode")).get("appValue"));
    	
    	if(StrUtil.isNull(sms_aliyun_accessKeyId)){
			log.error("缓存中缺少[sms_aliyun_accessKeyId]配置信息");
    		return resultMap;
    	}
    	if(StrUtil.isNull(sms_aliyun_accessKeySecret)){
			log.error("缓存中缺少[sms_aliyun_accessKeySecret]配置信息");
    		return resultMap;
    	}
    	if(StrUtil.isNull(sms_aliyun_signName)){
			log.error("缓存中缺少[sms_aliyun_signName]配置信息");
    		return resultMap;
    	}
    	if(StrUtil.isNull(sms_aliyun_templateCode)){
			log.error("缓存中缺少[sms_aliyun_templateCode]配置信息");
    		return resultMap;
    	}
    	
    	// templateIndex must be a decimal integer; otherwise parseInt throws
    	// NumberFormatException.
    	String[] templateCodeArr = sms_aliyun_templateCode.split(",");
    	// Valid indexes are 0 to length-1; for "A,B,C", index "2" selects "C" and "3" falls
    	// through to the error branch.
    	if(Integer.parseInt(templateIndex) >= 0 && Integer.parseInt(templateIndex) <= (templateCodeArr.length -1)){
    		
        	Map<String,String> param = new HashMap<String, String>();
        	param.put("sms_code_start", sms_code_start);
        	param.put("sms_aliyun_accessKeyId", sms_aliyun_accessKeyId);
        	param.put("sms_aliyun_accessKeySecret", sms_aliyun_accessKeySecret);
        	param.put("sms_aliyun_signName", sms_aliyun_signName);
        	param.put("sms_aliyun_templateCode", sms_aliyun_templateCode.split(",")[Integer.parseInt(templateIndex)]);
        	param.put("mobile", mobile);
        	param.put("codeNo", codeNo);
        	// Unlike the single-template overload, this result does not get sms_code_start added.
        	resultMap = SmsUtil.sendSms(param);
    		return resultMap;
    		
    	}else{
			// An out-of-range index returns the default failure map, so no message is sent.
			log.error("缓存中缺少对应索引的[sms_aliyun_templateCode]配置信息");
    		return resultMap;
    	}
    }
    
    /**
     * 获取缓存中的短信配置，发送短信
     */
    public static Map<String,String> sendSmsByCache(String mobile, String codeNo){
    	
    	// Loads the "sms_aliyun" section of the current system's app config; a missing section
    	// returns the same failure map the callee would build.
    	Map<String,Object> appConfig_sms = (Map<String, Object>) getCacheByAppConfig("sms_aliyun");  //短信服务商配置信息
    	Map<String,String> resultMap = new HashMap<String, String>();
    	resultMap.put("requestId", "");
    	resultMap.put("bizId", "");
    	resultMap.put("code", "fail");
    	resultMap.put("message", "服务端未找到短信服务商配置信息，请联系平台管理员！");
    	if(appConfig_sms == null){
    		return resultMap;
    	}
		resultMap = sendSmsByAppConfig(mobile, codeNo, appConfig_sms);
		return resultMap;
    }
    
    /**
     * 获取缓存中的短信配置，发送短信
     * @param mobile    接收号码
     * @param codeNo    模板参数
     * @param sysEname  从哪个系统获取短信配置信息
     * @param templateIndex    模板索引
     */
    public static Map<String,String> sendSmsByCache(String mobile, String codeNo, String sysEname,
													String templateIndex){
    	
    	// A null sysEname falls back to the current system inside getCacheByAppConfig, so the SMS
    	// settings can come from another system's cache.
    	Map<String,Object> appConfig_sms = (Map<String, Object>) getCacheByAppConfig("sms_aliyun",sysEname);  //短信服务商配置信息
    	Map<String,String> resultMap = new HashMap<String, String>();
    	resultMap.put("requestId", "");
    	resultMap.put("bizId", "");
    	resultMap.put("code", "fail");
    	resultMap.put("message", "服务端未找到短信服务商配置信息，请联系平台管理员！");
    	if(appConfig_sms == null){
    		return resultMap;
    	}
		resultMap = sendSmsByAppConfig(mobile, codeNo, appConfig_sms, templateIndex);
		return resultMap;
    }
}
