/*
 * Reloads configuration rows read through IusPluginUtil from the "plateform" datasource into
 * cache. App settings and gateway routes go into CacheManager spaces. Blacklist/whitelist entries
 * and big-data sort structures are written straight to Redis with Jedis. Rows of any other table
 * are grouped under a configurable key. The two initDataToCacheOther overloads dispatch to the
 * init methods; all but the sort-info sync clear their target before writing, so a reader may
 * briefly see an empty space.
 */
package com.norvevo.ius.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.cache.util.Validator;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.common.CommonUtils;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
  * 功能描述: 缓存高级配置数据 
  */

public class InitCacheDataUtil {
	
	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Created eagerly when the class loads; getInstance hands out this same object.
	 */
	private static InitCacheDataUtil instance = new InitCacheDataUtil();
	
	/**
	 * Datasource name passed to every IusPluginUtil select in this class.
	 */
	private String datasource = "plateform";


	/** 缓存其他扩展的数据 */
	public void initDataToCacheOther(String sysEname, String tableObjName) {
		log.info("【开始同步其他扩展内容至缓存】--->[" + sysEname + "][" +tableObjName + "]");
		
		// "plateform" becomes an empty sysEname, so the sync methods drop their sysName filter and
		// cover every system. When StrUtil.isNull holds for tableObjName, all four blocks below
		// run; otherwise only the matching one runs. The blacklist reload takes no system argument
		// and is always global.
		if("plateform".equals(sysEname)) {
			sysEname = "";
		}
		
		if("sysAppConfig".equals(tableObjName) || StrUtil.isNull(tableObjName)) {
			//系统参数
			this.initSysAppConfig(sysEname);
		}
		
		if("sysZuulRoute".equals(tableObjName) || StrUtil.isNull(tableObjName)) {//路由
			this.initSysZuulRoute(sysEname);
		}
		
		if("sysZuulBlack".equals(tableObjName) || StrUtil.isNull(tableObjName)) {
			//网关黑名单
			this.initZuulBlack();
		}
		
		if("sysSortInfoBig".equals(tableObjName) || StrUtil.isNull(tableObjName)) {
			//大数据存储 分类
			this.initSysSortInfoBig(sysEname);
		}
		
	}
	
	/** 缓存其他扩展的数据，非配置表按明细数据缓存 */
	public void initDataToCacheOther(String sysEname, String tableObjName, List<DataMap> dataList, Map<String,String> paramMap) {
		
		log.info("【开始同步其他扩展内容至缓存】--->[" + sysEname + "][" +tableObjName + "]");
		
		// Only these three names take the configuration path. Every other name, sysZuulBlack
		// included, is treated as a plain table whose rows come in dataList; a null tableObjName
		// is not a key either, so it also goes to initOtherData.
		Map<String,String> tableMaps = new HashMap<String,String>();
		tableMaps.put("sysAppConfig", "T");
		tableMaps.put("sysZuulRoute", "T");
		tableMaps.put("sysSortInfoBig", "T");
		if(tableMaps.containsKey(tableObjName)) {
			// The "plateform" mapping applies only on this branch; initOtherData gets sysEname
			// unchanged, so its space is named like "plateform_orders_cache".
			if("plateform".equals(sysEname)) {
				sysEname = "";
			}
			
			if("sysAppConfig".equals(tableObjName) || StrUtil.isNull(tableObjName)) {
				//系统参数
				this.initSysAppConfig(sysEname);
			}
			
			if("sysZuulRoute".equals(tableObjName) || StrUtil.isNull(tableObjName)) {
				//路由
				this.initSysZuulRoute(sysEname);
			}
			
			if("sysSortInfoBig".equals(tableObjName) || StrUtil.isNull(tableObjName)) {
				//大数据存储 分类
				this.initSysSortInfoBig(sysEname);
			}
		}else {
			//其他普通表对象明细数据
			this.initOtherData(sysEname, tableObjName, dataList, paramMap);
		}
		
	}
	
	
	/**
	 * 缓存系统高级配置
	 * @param sysEname  为空 则更新所有系统的配置
	 */
	public void initSysAppConfig(String sysEname) {
		String searchObjName = "s_sysAppConfig";
		// Without a sysName filter the query returns the rows of all systems, which are split per
		// system below.
		Map<String,Object> whereMap = new HashMap<>();
		if(!StrUtil.isNull(sysEname)) {
			whereMap.put("sysAppConfig.w_sysName", sysEname);
		}
		ResultEntity resultEntity = IusPluginUtil.getInstance().select(datasource, "list",searchObjName, whereMap);
		
		// A null entity ends the sync without touching any cache. An empty list only logs, and the
		// grouping loop then finds nothing, so no space is cleared.
		if(resultEntity.getEntity() == null) {
			return;
		}
		List<DataMap> restList = (List<DataMap>) resultEntity.getEntity();
		if(restList == null || restList.size()==0) {
			log.info("同步[高级配置]缓存：无数据可同步！");
		}
		
		
		// Groups rows by sysName; a null sysName becomes the string "null" through String.valueOf.
		// A system with no rows in the result gets no group, so its existing "_app_config" space
		// is left as it was.
		Map<String,List<DataMap>> sysNameMap = new HashMap<String,List<DataMap>>();
		
		for(DataMap item:restList) {
			String sysnameTemp = String.valueOf(item.get("sysName"));
			List<DataMap> dataListConfig = new ArrayList<DataMap>();
			if(sysNameMap.containsKey(sysnameTemp)) {
				dataListConfig = sysNameMap.get(sysnameTemp);
			}
			
			dataListConfig.add(item);
			sysNameMap.put(sysnameTemp, dataListConfig);
		}
		
		Iterator<Map.Entry<String, List<DataMap>>> sysNameIter = sysNameMap.entrySet().iterator();
		while(sysNameIter.hasNext()) {
			
			String sysTitle = StrUtil.isNull(sysEname)? "所有" : sysEname;
			
			Map.Entry<String, List<DataMap>> entry = sysNameIter.next();
			String key_sysName = String.valueOf(entry.getKey());
			List<DataMap> dataList = entry.getValue();
			
			log.info("同步[高级配置]缓存：[" + sysTitle +"]待处理[" + dataList.size() +"]数据start....");
			if(!Validator.isEmpty(dataList) && dataList.size() != 0) {
				
				// Each system has its own space, e.g. "crm_app_config", cleared before the single
				// "app_config" object is rebuilt.
				String cache_spaceName = key_sysName + "_app_config";//固定参数的前缀
				CacheManager cacheManager = LoadCacheFactory.getInstance().getCacheManager(cache_spaceName);
				cacheManager.removeAll();
				
				
				int count = dataList.size();
				// Two-level map typeCode -> appKey -> row; a repeated typeCode/appKey pair keeps
				// the last row. Rows (A,x), (A,y), (B,x) give {A:{x,y}, B:{x}}, so the final log
				// reports 2 types and 3 rows.
				Map<String,Object> typeMap = new HashMap<String,Object>();
				for(int i=0;i<dataList.size();i++) {
					Map oldMap = new HashMap<>();
					Map obj = dataList.get(i);
					
					String typeCode = String.valueOf(obj.get("typeCode"));
					String appKey = String.valueOf(obj.get("appKey"));
					
					if(typeMap.containsKey(typeCode)) {
						oldMap = (Map)typeMap.get(typeCode);
					}
					oldMap.put(appKey, obj);
					typeMap.put(typeCode, oldMap);
				}

				Iterator<Map.Entry<String, Object>> iter = typeMap.entrySet().iterator();
				int i = 0;
				// Only numbers and logs the types; i ends equal to the number of typeCodes, which
				// the summary log uses.
				while(iter.hasNext()) {
					i = i+1;
					Map.Entry<String, Object> typeEntry = iter.next();

					String key = String.valueOf(typeEntry.getKey());
					Map value = (Map) typeEntry.getValue();
					
					log.info("-("+i+")[" + key+ "][" +value+ "] ");
				}
				
				// The whole per-system configuration is one cache object; readers fetch
				// "app_config", then look up typeCode and appKey.
				cacheManager.createCacheObject("app_config", typeMap);
				
				log.info("同步[高级配置]缓存：["+sysTitle+"]["+i+"]类共计[" + count +"]条数据到缓存["+cache_spaceName+"]完成！");
			}
			
		}
		
	}
	

	/**
	 * 缓存网关路由
	 * @param sysEname  为空 则更新所有系统的配置
	 */
	public void initSysZuulRoute(String sysEname) {
		String cache_spaceName = "zuul.routes";//固定参数的前缀
		String searchObjName = "s_sysZuulRoute";
		
		String sysTitle = StrUtil.isNull(sysEname)? "所有" : sysEname;

		
		Map<String,Object> whereMap = new HashMap<>();
		// Only enabled routes are read.
		whereMap.put("sysZuulRoute.w_enabled", "1");
		if(!StrUtil.isNull(sysEname)) {
			whereMap.put("sysZuulRoute.w_sysName", sysEname);
		}

		ResultEntity resultEntity = IusPluginUtil.getInstance().select(datasource, "list",searchObjName, whereMap);
		
		if(resultEntity.getEntity() == null) {
			return;
		}
		List<DataMap> dataList = (List<DataMap>) resultEntity.getEntity();
		if(dataList == null || dataList.size()==0) {
			log.info("同步[高级配置]缓存：无数据可同步！");
		}
		
		
		
		log.info("同步[网关路由配置]缓存：[" + sysTitle +"]待处理[" + dataList.size() +"]数据start....");
		int count = 0;
		//清空缓存
		CacheManager cacheManager = LoadCacheFactory.getInstance().getCacheManager(cache_spaceName);

		// The whole "zuul.routes" space is cleared even when sysEname narrows the query, so after
		// a per-system call it holds only that system's routes.
		if(Validator.isEmpty(dataList)) {
			cacheManager.removeAll();
		}else {
			count = dataList.size();
			cacheManager.removeAll();
			
			for(int i =0;i<dataList.size();i++) {
				Map map = dataList.get(i);
				// Each route is cached under its infoId; rows sharing an infoId leave only the
				// last one.
				String key = String.valueOf(map.get("infoId"));
				
				log.info("-("+(i+1)+")"+"[网关路由配置]["+String.valueOf(map.get("serviceId"))+"->"+String.valueOf(map.get("path"))+"]到缓存");
				
				cacheManager.createCacheObject(key, map);
				
			}
		}
		
		
		log.info("同步[网关路由配置]缓存：["+sysTitle+"]["+count+"]条数据到缓存["+cache_spaceName+"]完成！");
		
	}
	
	
	
	/**
	 * 缓存 黑白名单配置
	 */
	public void initZuulBlack() {
		String searchObjName = "s_sysZuulBlack";
		Map<String,Object> whereMap = new HashMap<>();
		// Blacklist/whitelist rows are read for all systems, enabled ones only.
		whereMap.put("sysZuulBlack.w_enabled", "1");
		
		ResultEntity resultEntity = IusPluginUtil.getInstance().select(datasource, "list",searchObjName, whereMap);
		
		if(resultEntity.getEntity() == null) {
			return;
		}
		List<DataMap> dataList = (List<DataMap>) resultEntity.getEntity();
		if(dataList == null || dataList.size()==0) {
			log.info("同步[高级配置]缓存：无数据可同步！");
		}
		
		// An empty key makes buildCacheInfo delete both Redis keys, so the lists are rebuilt from
		// scratch. This also runs when the query returned no rows, leaving them empty.
		this.buildCacheInfo("", null);//清空
		
		if(!Validator.isEmpty(dataList)) {
			
			int count = dataList.size();
			for(int i=0;i<count;i++) {
				Map<String,String> map = (Map) dataList.get(i);

				// Entries are keyed by useIp. buildCacheInfo swallows its own errors, so a failing
				// row is logged and the loop goes on.
				String key = String.valueOf(map.get("useIp"));
				this.buildCacheInfo(key, map);
				
				log.info("-("+(i+1)+")"+"[黑白名单配置]["+map.get("infoId") + "->" +key+"]到缓存");
			}
		}
		

	}
	
	

	/**
	 * 缓存模型分类数据到缓存 (大数据)
	 * @param sysEname  为空 则更新所有系统的数据
	 */
	public void initSysSortInfoBig(String sysEname) {
		// Two query objects are joined; each result row carries a "sysSortInfoBig" map and a
		// "sysMetadataBig" map, read below.
		String searchObjName = "s_sysSortInfoBig,s_sysMetadataBig";
		String sysTitle = StrUtil.isNull(sysEname)? "所有" : sysEname;
		
		String cache_spaceName = CommonUtils.sysMetadataBig_cache_spaceName;
		int big_db = CommonUtils.sysMetadataBig_cache_spaceName_db;
		
		
		
		//生成条件
		Map<String,Object> whereMap = new HashMap<>();
		 whereMap.put("sysSortInfoBig.w_sortStatus", "1");//状态有效
		if(StrUtil.isNotNull(sysEname)) {
			whereMap.put("sysSortInfoBig.w_sysName", sysEname);
		}

		//关联子表
		whereMap.put("sysMetadataBig.sortId", "[sysSortInfoBig.sortId]");//拼接参数
		
		// Only sort rows with sortStatus "1" are read, optionally for one system.
		ResultEntity resultEntity = IusPluginUtil.getInstance().select(datasource, "list",searchObjName, whereMap);
		if(resultEntity.getEntity() == null) {
			return;
		}
		List<DataMap> dataList = (List<DataMap>) resultEntity.getEntity();
		if(dataList == null || dataList.size()==0) {
			log.info("同步[大数据表结构]缓存：无数据可同步！");
		}
		
		//封装结构(一对多) 遍历所有sysMetadataBig
		Map<String,Map> sortInfoAllMap = new HashMap<>();
		Map<String,List> sortMetaDataAllMap = new HashMap<>();
		
		// Rows are grouped by objName. The first row's sort info is kept, and the metadata of
		// every row is appended. The remove calls change the maps inside the query result itself,
		// dropping ids and timestamps before caching.
		dataList.forEach(item -> {
			Map sortInfoMap = (Map) item.get("sysSortInfoBig");
			Map metadataMap = (Map) item.get("sysMetadataBig");
			String objName = String.valueOf(sortInfoMap.get("objName"));
			
			//同步主
			if(!sortInfoAllMap.containsKey(objName)) {
				sortInfoMap.remove("sortId");
				sortInfoMap.remove("createTime");
				sortInfoMap.remove("sortCode");
				sortInfoMap.remove("tablePrefix");
				
				sortInfoAllMap.put(objName, sortInfoMap);
			}
			
			//同步子
			List<Map> metaList = sortMetaDataAllMap.containsKey(objName) ? (sortMetaDataAllMap.get(objName)) : new ArrayList<>();

			metadataMap.remove("metadataId");
			metadataMap.remove("createTime");
			metadataMap.remove("sortId");
			
			metaList.add(metadataMap);
			
			sortMetaDataAllMap.put(objName, metaList);
			
		});
		
		// count is the number of distinct objName values, not rows: one table with 3 metadata rows
		// counts as 1.
		int count = sortInfoAllMap.size();
		
		// Writes go to Redis database big_db, one hash field per objName holding JSON {sortInfo,
		// metadataList}. The hash is not cleared first. Fields for objNames missing from this
		// query stay, and hset overwrites the rest.
		Jedis jedis = RedisCoreFactory.getInstance().getJedis();
		try {
			jedis.select(big_db);
			// AtomicInteger because a lambda cannot change a plain local int; it only numbers the
			// log lines.
			AtomicInteger counter = new AtomicInteger();
			sortInfoAllMap.forEach((objName,sortInfo) -> {
				counter.getAndIncrement();
				List<Map> metadataList = sortMetaDataAllMap.get(objName);
				JSONObject cacheMap = new JSONObject();
				cacheMap.put("sortInfo", sortInfo);
				cacheMap.put("metadataList",metadataList);
				
				log.info("-("+(counter.get())+")"+objName+"->"+cacheMap.toJSONString());
				jedis.hset(cache_spaceName, objName, cacheMap.toJSONString());
			});
		}finally {
			// Hands the connection back to the factory even when a write throws.
			RedisCoreFactory.getInstance().returnResource(jedis);
		}
		

		log.info("同步[大数据表结构]缓存：["+sysTitle+"]["+count+"]条数据到缓存节点["+big_db+"]下["+cache_spaceName+"]完成！");
	}
	

	/**
	 * 缓存其他明细数据到缓存
	 * @param sysEname 系统ename
	 */
	public void initOtherData(String sysEname, String tableObjName, List<DataMap> dataList, Map<String,String> paramMap) {
		
		
		String cache_spaceName = sysEname + "_" +tableObjName + "_cache";
		log.info("【开始同步查询对象["+tableObjName+"]的内容至缓存】--->"+cache_spaceName);
		
		
		//获取数据按照哪个字段作为缓存数据的key 不传参数默认是infoId
		String dataCacheKey = paramMap.containsKey("dataCacheKey") ? paramMap.get("dataCacheKey") : "infoId";
		log.info("缓存数据key规则依据-->["+dataCacheKey+"]");
		
		String[] dataCacheKeyArr = dataCacheKey.split(",");
		
		
		String sysTitle = StrUtil.isNull(sysEname)? "所有" : sysEname;

		if(dataList == null || dataList.size()==0) {
			log.info("同步缓存：无数据可同步！");
		}
		
		log.info("同步缓存：待处理["+(dataList == null ? 0 : dataList.size())+"]明细数据start....");
		int count = 0;
		int groupCount = 0;//缓存条数

		//清空缓存
		CacheManager cacheManager = LoadCacheFactory.getInstance().getCacheManager(cache_spaceName);

		if(Validator.isEmpty(dataList)) {
			cacheManager.removeAll();
		}else {
			count = dataList.size();
			cacheManager.removeAll();
			

			Map<String,List> cacheListMap = new HashMap<>();//按照同一规则聚集处理缓存数据
			if(count > 0) {//数据存在 先缓存


				
				for(int i =0;i<dataList.size();i++) {
					Map map = dataList.get(i);
					//key采用取值不能为空
					String key = "";//取值
					for(String k:dataCacheKeyArr) {
						key+=String.valueOf(map.get(k))+"_";
					}
					//去掉末尾的_
					if(key.length()>1) {
						key = key.substring(0,key.length()-1);
					}
					
					
					// The space was already cleared and nothing is written yet, so throwing here
					// leaves it empty.
					if(StrUtil.isNull(key)) {
						log.error("请指定有效值作为key，可以用dataCacheKey传入参数明确该表内字段名称");
						throw new BusinessException("请指定有效值字段作为缓存key！");
					}
					
					// Rows sharing a key are collected into one list, so each cache object is a
					// list; 5 rows with 2 distinct keys give groupCount 2.
					List childList = new ArrayList<>();
					
					if(cacheListMap.containsKey(key)) {
						childList = cacheListMap.get(key);
					}
					childList.add(map);
					
					cacheListMap.put(key, childList);
					
				}
				
				if(cacheListMap.size()>0) {
					Iterator keyIter = cacheListMap.keySet().iterator();
					
					while (keyIter.hasNext()) {
						String key = String.valueOf(keyIter.next());
						List valueList = cacheListMap.get(key);
						
						cacheManager.createCacheObject(key, valueList);
						log.warn("-["+key+"]缓存了["+valueList.size()+"]条数据！");
						groupCount++;
					}
					
					log.info("同步缓存：["+sysTitle+"]["+groupCount+"]组数据缓存["+cache_spaceName+"]完成！");
				}
				
				
			}
		}
		
	}
	

	/**
	 * Returns the shared instance, creating one only if the static field is null.
	 */
	public static InitCacheDataUtil getInstance() {
		if (null == instance) {
			instance = new InitCacheDataUtil();
		}
		return instance;
	}
	
	
	/**
	 * 缓存黑白名单信息，key为空时清空黑白名单缓存
	 */
	private void buildCacheInfo(String key,  Map<String,String> info) {
		Jedis jedis = null;
		try {
			jedis = RedisCoreFactory.getInstance().getJedis();
			// Blacklist/whitelist data lives in Redis database 10, in the hash "black.white" and
			// the string "whiteIpList".
			jedis.select(10);

			// An empty key is the clear signal used by initZuulBlack; info is not read on this
			// path, so it may be null.
			if (StrUtil.isNull(key))  {
				jedis.del("black.white");
				jedis.del("whiteIpList");
				return;
			}
			

			// hsetnx keeps the first entry for an IP; a later row with the same useIp does not
			// replace it.
			jedis.hsetnx("black.white", key, JSON.toJSONString(info));
			
			// Rows with infoType "1" are also appended to the JSON array in "whiteIpList" by
			// reading, extending and rewriting the whole array. This runs even when hsetnx skipped
			// the hash entry, so a repeated IP appears twice in the array.
			if ("1".equals(info.get("infoType"))) {
				
				String obj = jedis.get("whiteIpList");
				
				JSONArray ips = null;
				
				if (StrUtil.isNull(obj)) {
					ips = new JSONArray();
					
				} else {
					ips = JSON.parseArray(obj);
				}
				
				ips.add(key);
				
				jedis.set("whiteIpList", ips.toJSONString());
			}
			
			
			
		} catch (Exception e) {
			// Failures are only logged; callers never see them.
			log.error("缓存黑白名单信息出错 ", e);
		} finally {
			if (null != jedis) {
				jedis.close();
			}
		}
	}
	

	

}
