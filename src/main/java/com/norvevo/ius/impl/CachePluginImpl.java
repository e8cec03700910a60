/*
 * Writes a query result into a named cache space when the request carries a resultSetCacheKey and
 * the result is a non-empty List, Map or Page. A key wrapped in brackets selects per-row mode: the
 * space is cleared and refilled with one entry per row, keyed by the named fields. Any other key
 * selects single-entry mode, where the whole result replaces one entry under that literal key.
 */
package com.norvevo.ius.impl;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.model.Page;
import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <P>文件名称：CachePluginImpl.java</P>
 * <p>功能说明：查询结果写缓存</p>
 *
 */
@Service("iusCachePlugin")
public class CachePluginImpl{
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * 写缓存
	 * @param vo - 请求参数
	 * @param result - 缓存结果集
	 */
	public void writeCahce(ParamsVo vo, ResultEntity result){
		// Every space name is prefixed with the datasource, which defaults to "plateform".
		String datasource = StrUtil.doNull(vo.getParamsToStr("datasource"), "plateform");
		//查看缓存数据块是否有效，如果没有表示不缓存，数据以直接查询数据库为准
		String cacheKey = vo.getParamsToStr("resultSetCacheKey");
		if (!Validator.isEmpty(result.getEntity()) && !StrUtil.isNull(cacheKey)) {
			if (result.getEntity() instanceof List ||  
				result.getEntity() instanceof Map || 
				result.getEntity() instanceof Page) {
				//判断该参数里是否有标识：[  >>>>> 表示以该标识字段动态生成缓存key，表结构缓存模式
				if (cacheKey.indexOf("[") > -1) {
					//生成对应分组类型表对应的缓存空间
					String tableObjName = "";
					//根据业务类型获取数据库表实体，构建缓存空间名
					if (vo.getParams().containsKey("modelTypes")) {
						String searchObjName = vo.getParamsToStr("modelTypes");
						// Takes the text after the first underscore of the first model type:
						// "a_user,b_role" gives "user" and the space "plateform_user_cache";
						// without modelTypes the table part is empty.
						tableObjName = searchObjName.split(",")[0].split("_")[1];
					}
					//取出用于生成缓存key的字段名
					String cacheKeyVar = cacheKey.replace("[", "").replace("]", "");
					//生成缓存空间名
					String newSpaceName = datasource + "_" + tableObjName + "_cache";
					//构建缓存key
					String dataCacheKey = StrUtil.doNull(cacheKeyVar, "infoId");
					log.info("查询结果写入动态缓存["+newSpaceName+"]空间内，存储的数据是动态key["+dataCacheKey+"]");
					List<Map> dataList = new ArrayList<Map>();
					if (result.getEntity() instanceof List) {
						dataList = (List<Map>) result.getEntity();
					}else if (result.getEntity() instanceof Page) {
						dataList = ((Page)result.getEntity()).getPageObjects();
					}else {
						dataList.add((Map) result.getEntity());
					}
					int count = dataList.size();
					//缓存每一条列表数据（如果是缓存列表，这里是它的优势可以拆分列表给多个key存储，如果是缓存Map就等同于写入）
					String[] dataCacheKeyArr = dataCacheKey.split(",");
					CacheManager cacheManager = LoadCacheFactory.getInstance().getCacheManager(newSpaceName);
					//先清空缓存空间，再重新添加数据
					cacheManager.removeAll();
					for (int i = 0; i < dataList.size(); i++) {
						Map dataMap = dataList.get(i);
						Map map = new HashMap();
						// Rows that nest their fields under the table name are cached as that
						// inner map.
						if (dataMap.containsKey(tableObjName)) {
							map =  (Map)dataMap.get(tableObjName);
						}else {
							map = dataMap;
						}
						String key = "";
						for (String k : dataCacheKeyArr) {
							key += map.get(k) + "_";
						}
						// Joins the field values with "_" and trims the trailing one: a row with
						// infoId 5 and code A gets the key "5_A"; a missing field contributes
						// "null".
						if (key.length() > 1) {
							key = key.substring(0,key.length() - 1);
						}
						cacheManager.createCacheObject(key, map);
					}
					log.info("本次同步缓存["+count+"]条数据至缓存["+newSpaceName+"]完成！");
				}else { //表示单一数据模式，不分表的方式
					String spaceName = Validator.getDefaultStr(vo.getParamsToStr("cacheSpaceName"), "resDataCache");
					String newSpaceName = datasource + "_" + spaceName;
					log.info("查询结果写入固定缓存["+newSpaceName+"]空间内，存储的数据是固定key["+cacheKey+"]");
					// The existing entry is removed before the new one is written.
					LoadCacheFactory.getInstance().getCacheManager(newSpaceName).removeCacheObject(cacheKey);
					//开始写缓存，
					JSONObject json = new JSONObject();
					json.put("entity", result.getEntity());
					log.info("结果写入缓存中。"+cacheKey + "->"+json.toString());
					LoadCacheFactory.getInstance().getCacheManager(newSpaceName).createCacheObject(cacheKey, result.getEntity());
				}
			}
		}
	}
}
