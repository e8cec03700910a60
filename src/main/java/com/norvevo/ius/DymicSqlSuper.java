/*
 * Turns a map of request parameters, a comma-separated list of camelCase attributes, a table name
 * and its key column or columns into SQL text for insert, batch insert, update, batch update,
 * delete, row copy and select, plus multi-table selects and joins. dymicSql picks the builder from
 * the prefix of the execution type. Column data types come from cached metadata through
 * getTableMap and getTableAttrStr. Conditions are encoded in parameter-key prefixes and rendered
 * by switchWhere, sqlWhere and sqlCompare2. The builders also change the shared ParamsVo: they
 * resolve or substitute bracketed placeholders in "exe_rules", record key values under "resultIds"
 * through setObjIds, and queue log entries that writeOperateLogs later reads from "logsTempMap".
 * Writes to the sys_param_manager table also refresh a parameter cache, which is Redis or local.
 */
package com.norvevo.ius;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.JedisSsoUtil;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.InfoReleaseCoreCleint;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.info.entity.PubMetadata;
import com.norvevo.info.util.MessageUtil;
import com.norvevo.ius.able.ScheduledExecutor;
import com.norvevo.ius.impl.MaxContentPorxyPluginImpl;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.ius.plugin.IusSqlPorxyPlugin;
import com.norvevo.ius.plugin.LogsPlugin;
import com.norvevo.ius.plugin.MaxContentPorxyPlugin;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

/**
 * 根据规则获得执行sql语句 父类
 **/
public class DymicSqlSuper {

	/**
	 * Set lazily by getPlugin from the Spring bean "iusSqlPorxyPlugin" on first use and reused by
	 * this instance afterwards; the batch paths of both hook methods call through it.
	 */
	protected IusSqlPorxyPlugin iusSqlPorxyPlugin;

	/**
	 * Set lazily by getPluginsCache to the "pluginsCache" cache manager and kept for later calls
	 * on the same instance.
	 */
	protected CacheManager pluginsCacheManager;

	/**
	 * 动态调用自定义方法
	 *
	 * @param vo
	 * @param type
	 */
	public void exeCustomPlugin(final ParamsVo vo, final String type) {
		// Results from whichever hook runs are collected here and copied into vo at the end; if no
		// hook runs, the empty map leaves vo unchanged.
		Map<String, Object> map = new HashMap<>();
		// A non-empty sqlKeyId marks a batch run, which goes to the proxy plugin whatever type was
		// passed.
		String keys = String.valueOf(vo.getParams("sqlKeyId"));
		if (Validator.isNotNull(keys)) {// 批量执行
			String beforMethodKey = String.valueOf(vo.getParams("beforMethodKey"));
			if (Validator.isNull(beforMethodKey)) {
				return;
			}
			// The method key is the parameter name "beforMethodKey" itself, not the hook key held
			// under that name.
			vo.setMethodKey("beforMethodKey");
			map = (Map<String, Object>) getPlugin().doInvoke(vo);
			// Clearing both keys after the call means a second pass over the same vo no longer
			// takes the batch path or finds a before-hook key.
			vo.setParams("beforMethodKey", "");// 移除
			vo.setParams("sqlKeyId", "");// 移除
		} else if ("befor".equals(type)) {// 平台自己方法
			String beforMethodKey = String.valueOf(vo.getParams("beforMethodKey"));
			if (Validator.isNull(beforMethodKey)) {
				return;
			}
			vo.setMethodKey("beforMethodKey");
			CustomMethodPlugin befor = CustomMethodFactory.getInstance().getPluginByKey(beforMethodKey);
			// When the factory has no plugin for the key, beforMethodKey stays set and nothing is
			// merged.
			if (!Validator.isEmpty(befor)) {
				map = (Map<String, Object>) befor.beforeInvoke(vo.getParams());
				vo.setParams("beforMethodKey", "");// 移除
			}
		}
		// Each returned entry overwrites the parameter of the same name, so a hook can change
		// values the SQL builders read next.
		if (!Validator.isEmpty(map)) {
			for (String key : map.keySet()) {
				vo.setParams(key, map.get(key));
			}
		}
	}

	/**
	 * 动态调用自定义方法
	 *
	 * @param vo
	 * @param type
	 */
	public void exeCustomPluginForAfter(final ParamsVo vo, final String type) {
		Map<String, Object> map = new HashMap<>();
		String keys = String.valueOf(vo.getParams("sqlKeyId"));
		if (Validator.isNotNull(keys)) {// 批量执行
			String afterMethodKey = String.valueOf(vo.getParams("afterMethodKey"));
			if (Validator.isNull(afterMethodKey)) {
				return;
			}
			vo.setMethodKey("afterMethodKey");
			// Unlike the before path, sqlKeyId is replaced by the after-hook key before the proxy
			// call, so the plugin sees that key under sqlKeyId.
			vo.setParams("sqlKeyId", afterMethodKey);
			map = (Map<String, Object>) getPlugin().doInvoke(vo);
			vo.setParams("afterMethodKey", "");
			// Both keys are cleared so the batch after-hook cannot run twice on the same vo.
			vo.setParams("sqlKeyId", "");
		} else if ("after".equals(type)) {// 平台自己方法
			String afterMethodKey = String.valueOf(vo.getParams("afterMethodKey"));
			if (Validator.isNull(afterMethodKey)) {
				return;
			}
			vo.setMethodKey("afterMethodKey");
			CustomMethodPlugin after = CustomMethodFactory.getInstance().getPluginByKey(afterMethodKey);
			if (!Validator.isEmpty(after)) {
				map = (Map<String, Object>) after.afterInvoke(vo.getParams());
			}
			// Here afterMethodKey is cleared even when no plugin was found for it, unlike the
			// before variant.
			vo.setParams("afterMethodKey", "");
		}
		// Returned entries overwrite parameters of the same name on vo.
		if (!Validator.isEmpty(map) && !map.isEmpty()) {
			for (String key : map.keySet()) {
				vo.setParams(key, map.get(key));
			}
		}
	}

	/**
	 * Dispatches on the prefix of exeType: "i_" insert, "ib_" batch insert, "u_" update, "ub_"
	 * batch update, "d_" delete, "c_" copy and "s_" select; any other prefix gives "". Each
	 * writing branch first stores modelType under "rulePrimaryKey", which the builders read as the
	 * model name for rule placeholders, metadata lookups and resultIds keys. The select branch
	 * does not set it and uses whatever value vo already holds.
	 */
	protected String dymicSql(String exeType, ParamsVo vo, String primaryKeyId, String attrStr, String modelType,
	                          Map<String, String> params, String tableName) {
		if (exeType.startsWith("i_")) {// insert
			vo.setParams("rulePrimaryKey", modelType);
			return getInsertSqlStr(params, attrStr, tableName, primaryKeyId, vo);
		} else if (exeType.startsWith("ib_")) {// insertBatch
			vo.setParams("rulePrimaryKey", modelType);
			return getInsertBatchSqlStr(params, attrStr, tableName, primaryKeyId, vo);
		} else if (exeType.startsWith("u_")) {// update
			vo.setParams("rulePrimaryKey", modelType);
			return getUpdateSqlStr(params, attrStr, tableName, primaryKeyId, vo);
		} else if (exeType.startsWith("ub_")) {// updateBatch
			vo.setParams("rulePrimaryKey", modelType);
			return getUpdateBatchSqlStr(params, attrStr, tableName, primaryKeyId, vo);
		} else if (exeType.startsWith("d_")) {// del
			vo.setParams("rulePrimaryKey", modelType);
			return getDealSqlStr(params, attrStr, tableName, vo, primaryKeyId);
		} else if (exeType.startsWith("c_")) {// copy
			vo.setParams("rulePrimaryKey", modelType);
			return getCopySqlStr(params, attrStr, tableName, primaryKeyId, vo);
		} else if (exeType.startsWith("s_")) {// select
			return getSelectSqlStr(params, attrStr, tableName, vo, primaryKeyId);
		}
		return "";
	}

	/**
	 * 生成复制主附表insert sql语句
	 *
	 * @param params     属性 m.objId_curValue
	 * @param attrStr    参数字段列表
	 * @param tableName  主表名称
	 * @param primaryKeyId 主键id
	 * @return
	 */
	public String getCopySqlStr(Map<String, String> params, String attrStr, String tableName, String primaryKeyId,
	                            ParamsVo paramVo) {
		String model = String.valueOf(paramVo.getParams("rulePrimaryKey"));
		String dataSource = String.valueOf(paramVo.getParams("datasource"));
		// tableMap maps camelCase attribute names to data type codes; sqlWhere and switchWhere use
		// those codes to decide between quoted and unquoted values.
		Map<String, String> tableMap = getTableMap(model, dataSource);
		String rules = String.valueOf(paramVo.getParams("exe_rules"));
		StringBuilder whereClause = new StringBuilder("");
		// attrStr is reused below both as the select list and as the insert value list, so a
		// trailing comma is cut first.
		if (attrStr.endsWith(",")) {
			attrStr = attrStr.substring(0, attrStr.length() - 1);
		}
		boolean hasWhere = false;
		List<String> atrrs = Arrays.asList(attrStr.split(","));
		// Only keys containing "_" whose last segment is a listed attribute, and whose value is
		// not a bracketed placeholder, become conditions. Example: key "w_infoId" with value "42"
		// gives keyStr "infoId", prefix "w_" and column "info_id", and switchWhere appends " and
		// info_id='42'" when the type code is not 1, 2, 3 or 8.
		for (String key : params.keySet()) {
			String val = params.get(key);
			String[] clms = key.split("_");
			String keyStr = clms[clms.length - 1];
			if (atrrs.contains(keyStr) && !val.startsWith("[")) {
				if (key.indexOf("_") > -1) {
					String cm = key.replace("_" + keyStr, "_");
					String clomun = upperCharToUnderLine(keyStr);
					whereClause.append(switchWhere(clomun, "", keyStr, val, tableMap, cm, dataSource));
					hasWhere = true;
				}
			}
		}
		// Without a condition the method returns "" instead of copying the whole table.
		if (!hasWhere) {
			return "";
		}
		// A result_column parameter, when set, replaces attrStr as the select list; either one is
		// converted to underscore column names.
		String colmuns = paramVo.getParamsToStr("result_column");
		String selectCloum = StrUtil.isNull(colmuns) ? upperCharToUnderLine(attrStr) : upperCharToUnderLine(colmuns);
		if (selectCloum.endsWith(",")) {
			selectCloum = selectCloum.substring(0, selectCloum.length() - 1);
		}
		String sql = "select " + selectCloum + " from " + tableName + " where 1=1 " + whereClause.toString();
		// Every row found becomes one value group of a single multi-row insert; no rows means
		// nothing to copy.
		List<DataMap> list = (List<DataMap>) IusPluginUtil.getInstance().select(sql, 0, 0);
		if (StrUtil.isEmpty(list)) {
			return "";
		}
		// The key column is taken out of the select list so the insert can put it first with a new
		// value; the commas left at either end are trimmed below.
		selectCloum = selectCloum.replace(primaryKeyId, "");
		if (selectCloum.startsWith(",")) {
			selectCloum = selectCloum.substring(1);
		}
		if (selectCloum.endsWith(",")) {
			selectCloum = selectCloum.substring(0, selectCloum.length() - 1);
		}
		// The column list starts with primaryKeyId, which may itself be a comma list for a
		// composite key, followed by the copied columns; one "(...)," group per source row
		// follows.
		StringBuilder insertSql = new StringBuilder("insert into ").append(tableName)
				.append(" (" + primaryKeyId + "," + selectCloum + ") values ");
		// The same key removal is done on the camelCase attribute list, which drives the order of
		// the copied values.
		String insertCloum = attrStr.replace(toCamelNamed(primaryKeyId), "");
		if (insertCloum.startsWith(",")) {
			insertCloum = insertCloum.substring(1);
		}
		if (insertCloum.endsWith(",")) {
			insertCloum = insertCloum.substring(0, insertCloum.length() - 1);
		}
		// More than one part in primaryKeyId means a composite key.
		String[] pks = primaryKeyId.split(",");
		String[] insertAttrs = insertCloum.split(",");
		StringBuilder ids = new StringBuilder();// 主键
		Map<String, String> pkIds = new HashMap<>();// 联合主键
		StringBuilder cpIds = new StringBuilder();// 拷贝后的主键
		// For a single key, each row gets a fresh id and cpIds records "oldId:newId," pairs. For a
		// composite key, each part comes from params or the source row, with placeholders resolved
		// from rules, and is collected per column in pkIds. Example: parts "a_id" and "b_id" over
		// two rows give pkIds "a_id" mapped to ",x1,x2".
		list.stream().forEach(item -> {
			String infoId = UUIDUtil.generateId();// insert id
			if (pks.length > 1) {// 联合主键
				insertSql.append("(");
				for (int k = 0; k < pks.length; k++) {
					String value = params.get(toCamelNamed(pks[k]));
					if (StrUtil.isNull(value)) {
						value = StrUtil.doNull(String.valueOf(item.get(toCamelNamed(pks[k]))), "");
					}
					if (value.startsWith("[")) {
						value = getValue(rules, model, toCamelNamed(pks[k]), value);
					}
					pkIds.put(pks[k], StrUtil.doNull(pkIds.get(pks[k]), "") + "," + value);
					// Key values are quoted here directly, with single quotes doubled.
					insertSql.append((k == 0 ? "" : ",") + "'" + value.replace("'", "''") + "'");
				}
			} else {
				// Single key: the new generated id opens the value group.
				insertSql.append("('" + infoId + "'");
				cpIds.append(item.get(toCamelNamed(pks[0])) + ":" + infoId + ",");
			}
			for (int i = 0; i < insertAttrs.length; i++) {
				String attr = insertAttrs[i];
				// 如果主表属性没有值就取查询出的值
				String value = params.get(attr);
				if (StrUtil.isNull(params.get(attr))) {
					value = StrUtil.doNull(String.valueOf(item.get(attr)), "");
				}
				if (value.startsWith("[")) {
					value = getValue(rules, model, attr, value);
				}
				// 如果默认值为改变前后值配对则取查出的值对应配对值
				if (StrUtil.isNotNull(params.get("s_" + attr)) && params.get("s_" + attr).startsWith("[")) {
					String vval = params.get("s_" + attr);
					if (StrUtil.isNotNull(paramVo.getParamsToStr(vval))) {
						String[] pvstr = paramVo.getParamsToStr(vval).split(",");
						for (int q = 0; q < pvstr.length; q++) {
							int iof = pvstr[q].indexOf(String.valueOf(item.get(attr)) + ":");
							if (iof > -1) {
								value = pvstr[q].split(":")[1];
								break;
							}
						}
					}
				}
				// createTime is replaced with the current time: a number from DateUtils.toLong
				// when the model starts with "uct", otherwise a formatted date-time.
				if(insertAttrs[i].equals("createTime")){
					if(model.startsWith("uct")){
						value=DateUtils.toLong(new Date())+"";
					}else{
						value=DateUtils.Now.fmt_yyyyMMdd_HHmmss();
					}
				}
				// sqlType 1 produces only the formatted value, with no column name.
				insertSql.append("," + sqlWhere("", value, tableMap.get(attr), 1, ""));
			}
			insertSql.append("),");
			ids.append("," + infoId);// 主键
		});
		// The leading comma is dropped; the list was checked non-empty above, so ids holds at
		// least one entry.
		String pkId = ids.deleteCharAt(0).toString();
		// An empty pkIds means a single key: the new ids go to resultIds, and the key placeholder
		// in exe_rules is replaced by their comma list.
		if (pkIds.isEmpty()) {
			setObjIds(paramVo, pkId, primaryKeyId);
			paramVo.setParams("exe_rules", rules.replaceAll("\\[" + model + "." + toCamelNamed(primaryKeyId) + "\\]", pkId));
		} else {
			for (int i = 0; i < pks.length; i++) {
				// Composite key: each column's collected values, minus the leading comma, go to
				// resultIds.
				setObjIds(paramVo, pkIds.get(pks[i]).substring(1), pks[i]);
			}
		}
		// The "old:new" pairs are stored under "[model.keyAttr]" so that a later copy of related
		// rows can translate references through its "s_" parameter.
		paramVo.setParams("[" + model + "." + toCamelNamed(primaryKeyId) + "]", cpIds.toString());
		int length = insertSql.length();
		// Removes the trailing comma of the last "),".
		return insertSql.deleteCharAt(length - 1).toString();
	}

	/**
	 * 生成修改sql语句
	 *
	 * @param params     属性 m.objId_curValue
	 * @param attrStr    参数字段列表
	 * @param tableName  主表名称
	 * @param primaryKeyId 主键id
	 * @return
	 */
	public String getUpdateSqlStr(Map<String, String> params, String attrStr, String tableName, String primaryKeyId,
	                              ParamsVo paramVo) {
		// Without parameters there is nothing to set or match, so "" is returned.
		if (Validator.isEmpty(params) || params.size() <= 0) {
			return "";
		}
		StringBuilder setClause = new StringBuilder("");
		StringBuilder whereClause = new StringBuilder("");
		boolean hasSetColumn = false;// 更新字段判断
		boolean hasWhere = false;// where字段判断
		int i = 0;
		String rules = String.valueOf(paramVo.getParams("exe_rules"));
		String model = String.valueOf(paramVo.getParams("rulePrimaryKey"));
		// For uct_user and uct_dept, updateTime is set to the current milliseconds; it becomes a
		// SET column only if attrStr names it.
		if ("uct_user".equalsIgnoreCase(tableName) || "uct_dept".equalsIgnoreCase(tableName)) {
			params.put("updateTime", Long.toString(System.currentTimeMillis()));
		}
		String idValue = "";// 接收修改主键id
		String dataSource = String.valueOf(paramVo.getParams("datasource"));
		String fsKey = "";
		// When attrStr mentions fsId, the content is stored through MaxContentPorxyPlugin and the
		// returned key later replaces the fsId value in the SET clause. With cacheContent present
		// it is saved as given. Otherwise, if fsId has a value, params minus fsId are serialized
		// to JSON as cacheContent before saving.
		if(attrStr.contains("fsId")) {// 处理大数据内容
			MaxContentPorxyPlugin plugin = MaxContentPorxyPluginImpl.getInstance();
			if (StrUtil.isNotNull(params.get("cacheContent"))) {
				fsKey = String.valueOf(plugin.saveContent(StrUtil.doNull(params.get("fsId"), ""),
						params));
			} else if (StrUtil.isNotNull(params.get("fsId"))) {
				JSONObject jb = JSONObject.fromObject(params);
				jb.remove("fsId");
				params.put("cacheContent", jb.toString());
				// dbType "file" is added unless fsId is the literal "fsId" or starts with
				// "cache_".
				if (!params.get("fsId").equalsIgnoreCase("fsId")
						&& !params.get("fsId").startsWith("cache_"))
					params.put("dbType", "file");// 文件存储
				fsKey = String.valueOf(plugin.saveContent(StrUtil.doNull(params.get("fsId"), ""),
						params));
				// The helper entries are removed so they do not reach the column loop below.
				params.remove("cacheContent");
				params.remove("dbType");
			}
		}
		Map<String, String> tmpMap = new HashMap<>();// 缓存日志对象
		Map<String, String> tableMap = getTableMap(model, dataSource);
		// When the table has a versionNo attribute, the current version from "versionCache"
		// overwrites any value the caller sent, except for the sys_version table itself.
		if (tableMap.containsKey("versionNo")) {// 如果有版本号，强制使用最新版本号
			if (!"sys_version".equalsIgnoreCase(tableName)) {
				Object obj = LoadCacheFactory.getInstance().getCacheManager("versionCache").getCacheObjectByKey("current_version");
				params.put("versionNo", StrUtil.doNull(String.valueOf(obj), ""));
			}
		}
		// Key column names in underscore form; composite keys give several.
		List<String> pks = Arrays.asList(primaryKeyId.split(","));
		StringBuilder lhpks = new StringBuilder();// 主键集
		// Two key forms are read. A bare key that appears in attrStr becomes a SET column. Any
		// other key is read by its last "_" segment: an "s_" prefix also means a SET column, and a
		// prefix starting with "w" means a condition. The attrStr checks are substring tests.
		for (String key : params.keySet()) {
			String val = params.get(key);
			if (attrStr.contains(key)) {
				// A bracketed value is resolved from rules. A plain value is written into rules
				// instead: with model "m", key "name" and value "abc", every "[m.name]" in rules
				// becomes "abc".
				if (val.startsWith("[")) {
					val = getValue(rules, model, key, val);
				} else {
					rules = rules.replaceAll("\\[" + model + "." + key + "\\]", val);
				}
				tmpMap.put(key, val);
				String cloumn = upperCharToUnderLine(key);
				// Key columns are recorded in tmpMap for the log but never written to SET.
				if (pks.contains(cloumn)) {
					continue;
				} // 该值不能用做更新值
				// fsId is only written when content was saved and a key came back.
				if ("fsId".equalsIgnoreCase(key) && StrUtil.isNull(fsKey)) {
					continue;
				}
				if ("fsId".equalsIgnoreCase(key)) {// 存储key（fsId为"fsId"时是新生成的key）
					val = fsKey;
				}
				// sqlType 3 gives "column=value", with quotes doubled and the value quoted unless
				// the type code is 1, 2, 3 or 8.
				setClause.append("," + sqlWhere(cloumn, val, tableMap.get(key), 3, ""));
				hasSetColumn = true;
			} else {
				String[] clms = key.split("_");
				String keyStr = clms[clms.length - 1];// 对应列名查找key
				if (attrStr.contains(keyStr)) {
					if (val.startsWith("[")) {
						val = getValue(rules, model, keyStr, val);
					} else {
						rules = rules.replaceAll("\\[" + model + "." + keyStr + "\\]", val);
					}
					String cloumn = upperCharToUnderLine(keyStr);// 获取数据库字段名
					// An exact match with primaryKeyId captures the single key value; composite
					// parts go straight to resultIds. Both are collected in lhpks for the log.
					if (cloumn.equals(primaryKeyId)) {
						idValue = val;
						lhpks.append("," + val);
					} else if (pks.contains(cloumn)) {
						setObjIds(paramVo, val, cloumn);
						lhpks.append("," + val);
					}
					// "s_" keys set a column; the value "is null", in any case, writes
					// column=null. The type is looked up by the attribute without its "s_" prefix.
					if (key.startsWith("s_")) {// 需要修改值的字段
						if ("is null".equalsIgnoreCase(val)) {
							setClause.append("," + cloumn + "=null");
						} else {
							setClause.append("," + sqlWhere(cloumn, val, tableMap.get(key.substring(2)), 3, ""));
						}
						hasSetColumn = true;
						tmpMap.put(key, val);
						continue;
					}else if (key.startsWith("w")) {// where条件字段
						String cm = key.replace("_" + keyStr, "_");
						String whereSql = switchWhere(cloumn, "", keyStr, val, tableMap, cm, dataSource);
						if (i == 0 && Validator.isNotNull(whereSql)) {
							whereSql = whereSql.substring(4);
							i++;
						}
						whereClause.append(whereSql);
						hasWhere = true;
						tmpMap.put(key, val);
					}
				}
			}
		}
		// A where fragment passed as "ius_sql_where" is appended as given and counts as a
		// condition by itself.
		String iusWhere = String.valueOf(paramVo.getParams("ius_sql_where"));
		if (Validator.isNotNull(iusWhere)) {// 加密后的where条件
			whereClause.append(iusWhere);
			hasWhere = true;
		}
		// Both a SET column and a condition are needed; otherwise the method returns "".
		if (!hasSetColumn || !hasWhere) {
			return "";
		}
		setClause.deleteCharAt(0);
		// Rules with the values substituted above are stored back for later statements of the same
		// run.
		paramVo.setParams("exe_rules", rules);// 保存规则新值
		// The key value is written to resultIds and back into params in camelCase, so the log and
		// cache code below can see it.
		if (Validator.isNotNull(idValue)) {
			setObjIds(paramVo, idValue, primaryKeyId);// 设置主键id集合
			params.put(toCamelNamed(primaryKeyId), idValue);
		}
		if (lhpks.length() > 1) {
			lhpks.deleteCharAt(0);
		}
		/**如果是参数管理表则增加缓存到redis里**/
		if(isSysParamManager(tableName,null,null)) {
			String key=params.get("formName")+"_"+params.get("pageName");
			// Any exception in the cache refresh is caught, so the UPDATE text is returned anyway;
			// the log is then skipped.
			try {
				Map cacheObjectByKey = (Map)LoadCacheFactory.getInstance().getCacheManager("iusparamcache").getCacheObjectByKey(key);
				// On a cache miss with a known key value, the stored row is read and its old
				// "formName_pageName" entry is removed, since the update may change either name.
				if(cacheObjectByKey==null) {
					if(Validator.isNotNull(idValue)) {
						String sqlStr="select * from sys_param_manager where info_id="+sqlText(idValue);
						cacheObjectByKey=(Map)ConnctionData.getInstance().selectInfo(ConnctionData.getInstance().getConnection(dataSource), sqlStr);
						String oldKey=cacheObjectByKey.get("formName")+"_"+cacheObjectByKey.get("pageName");
						LoadCacheFactory.getInstance().getCacheManager("iusparamcache").removeCacheObject(oldKey);
						//更新表单缺数据时删除
					}else {
						cacheObjectByKey=new DataMap();
					}
					cacheObjectByKey.put("page_name", params.get("pageName"));
					cacheObjectByKey.put("formName", params.get("formName"));
				}
				// For "s_" fields the sentinel "is null" is stored as an empty string; missing
				// plain fields become "".
				cacheObjectByKey.put("rules_name", "is null".equalsIgnoreCase(params.get("s_rulesName"))?"":params.get("s_rulesName"));
				cacheObjectByKey.put("result_column", "is null".equalsIgnoreCase(params.get("s_resultColumn"))?"":params.get("s_resultColumn"));
				cacheObjectByKey.put("relation", "is null".equalsIgnoreCase(params.get("s_relation"))?"":params.get("s_relation"));
				cacheObjectByKey.put("evel_name", StrUtil.isNull(params.get("evelName"))?"":params.get("evelName"));
				cacheObjectByKey.put("model_types", StrUtil.isNull(params.get("modelTypes"))?"":params.get("modelTypes"));
				cacheObjectByKey.put("title", StrUtil.isNull(params.get("title"))?"":params.get("title"));
				cacheObjectByKey.put("user_owner", StrUtil.isNull(params.get("userOwner"))?"":params.get("userOwner"));
				cacheObjectByKey.put("check_column", "is null".equalsIgnoreCase(params.get("s_checkColumn"))?"":params.get("s_checkColumn"));
				cacheObjectByKey.put("cache_key", "is null".equalsIgnoreCase(params.get("s_cacheKey"))?"":params.get("s_cacheKey"));
				cacheObjectByKey.put("result_name", StrUtil.isNull(params.get("resultName"))?"":params.get("resultName"));
				cacheObjectByKey.put("search_condition", StrUtil.isNull(params.get("searchCondition"))?"":params.get("searchCondition"));
				cacheObjectByKey.put("pk_col", StrUtil.isNull(params.get("pkCol"))?"":params.get("pkCol"));
				cacheObjectByKey.put("data_dimension", "is null".equalsIgnoreCase(params.get("s_dataDimension"))?"":params.get("s_dataDimension"));
				// if_log_open defaults to "F" when no value is sent.
				cacheObjectByKey.put("if_log_open", StrUtil.isNull(params.get("ifLogOpen"))?"F":params.get("ifLogOpen"));
				cacheObjectByKey.put("data_type", "is null".equalsIgnoreCase(params.get("s_dataType"))?"":params.get("s_dataType"));
				cacheObjectByKey.put("operate_type", "is null".equalsIgnoreCase(params.get("s_operateType"))?"":params.get("s_operateType"));
				cacheObjectByKey.put("customize_sql", "is null".equalsIgnoreCase(params.get("s_customizeSql"))?"":params.get("s_customizeSql"));
				setIusParamCache(key,cacheObjectByKey);//单表值保存
				writeLogs(false, paramVo, cacheObjectByKey, lhpks.toString(), tableName, "edit");
			} catch (Exception e) {
			}
		}else {
			// Other tables log the keys and values collected in tmpMap.
			writeLogs(false, paramVo, tmpMap, lhpks.toString(), tableName, "edit");
		}
		// The where clause starts with the first condition, whose connector was trimmed above.
		return "UPDATE " + tableName + " SET " + setClause.toString() + " where " + whereClause.toString();// 修改主表
	}

	/**
	 * 生成insert sql语句
	 *
	 * @param params     属性 m.objId_curValue
	 * @param attrStr    参数字段列表
	 * @param tableName  主表名称
	 * @param primaryKeyId 主键id
	 * @return
	 */
	public String getInsertSqlStr(Map<String, String> params, String attrStr, String tableName, String primaryKeyId,
	                              ParamsVo paramVo) {
		// Without parameters there is no column to insert, so "" is returned.
		if (Validator.isEmpty(params) || params.size() <= 0) {
			return "";
		}
		StringBuilder colName = new StringBuilder("");
		StringBuilder colValue = new StringBuilder("");
		String rules = String.valueOf(paramVo.getParams("exe_rules"));
		String model = String.valueOf(paramVo.getParams("rulePrimaryKey"));
		// For uct_user and uct_dept, both timestamps are set to the current milliseconds; they
		// become columns only if attrStr names them.
		if ("uct_user".equalsIgnoreCase(tableName) || "uct_dept".equalsIgnoreCase(tableName)) {
			params.put("createTime", Long.toString(System.currentTimeMillis()));
			params.put("updateTime", Long.toString(System.currentTimeMillis()));
		}
		String fsKey = "";
		// When cacheContent is present, the content is saved here whatever attrStr holds, and
		// fsKey takes the returned key.
		if(StrUtil.isNotNull(params.get("cacheContent"))) { // 使用cacheContent来判断，表示这个缓存里的值已经是最新的，已经从页面获取并转换为key了
			MaxContentPorxyPlugin plugin = MaxContentPorxyPluginImpl.getInstance();
			fsKey = String.valueOf(plugin.saveContent(StrUtil.doNull(params.get("fsId"),""),params));
		}
		List<String> atrrs = Arrays.asList(attrStr.split(","));
		// Here the fsId check is exact list membership, while the column loop below uses substring
		// tests.
		if(atrrs.contains("fsId")) {// 处理大数据内容
			MaxContentPorxyPlugin plugin = MaxContentPorxyPluginImpl.getInstance();
			if(StrUtil.isNotNull(params.get("cacheContent"))) { // 使用cacheContent来判断，表示这个缓存里的值已经是最新的，已经从页面获取并转换为key了
				fsKey = String.valueOf(plugin.saveContent(StrUtil.doNull(params.get("fsId"),""),params));
			}else if(StrUtil.isNotNull(params.get("fsId"))){
				// Params minus fsId are serialized to JSON as the content to save; cacheContent is
				// removed again so it does not become a column.
				JSONObject jb = JSONObject.fromObject(params);
				jb.remove("fsId");
				params.put("cacheContent", jb.toString());
				fsKey = String.valueOf(plugin.saveContent(StrUtil.doNull(params.get("fsId"),""),params));
				params.remove("cacheContent");
			}
		}
		// tableMap supplies the type codes that decide quoting in sqlWhere.
		Map<String, String> tableMap = getTableMap(model, String.valueOf(paramVo.getParams("datasource")));
		// versionNo is forced to the cached current version, except for sys_version.
		if (tableMap.containsKey("versionNo")) {// 如果有版本号，强制使用最新版本号
			if (!"sys_version".equalsIgnoreCase(tableName)) {
				Object obj = LoadCacheFactory.getInstance().getCacheManager("versionCache").getCacheObjectByKey("current_version");
				params.put("versionNo", StrUtil.doNull(String.valueOf(obj), ""));
			}
		}
		boolean hasColumn = false;
		String ifpkId = "";// 判断是否有id
		StringBuilder lhpks = new StringBuilder();// 主键集
		// Each key found in attrStr becomes a column. An empty single-key value is skipped so that
		// the block after the loop can add a generated id.
		for (String key : params.keySet()) {
			String val = params.get(key);
			if (attrStr.contains(key)) {
				hasColumn = true;
				String cloumn = upperCharToUnderLine(key);
				if (cloumn.equals(primaryKeyId) && Validator.isNull(val)) {
					continue;
				}
				// Bracketed values are resolved from rules; fsId takes the saved-content key;
				// other plain values are formatted for insert and substituted into rules.
				if (val.startsWith("[")) {
					val = getValue(rules, model, key, val);
					colValue.append("," + sqlWhere("", val, tableMap.get(key), 1, ""));
				} else {
					if("fsId".equalsIgnoreCase(key)) {
						colValue.append(",'" + fsKey + "'");
					}else {
						colValue.append("," + sqlWhere("", val, tableMap.get(key), 1, ""));
						rules = rules.replaceAll("\\[" + model + "." + key + "\\]", val);
					}
				}
				// ifpkId holds a key value the caller supplied for the single key column.
				if (cloumn.equals(primaryKeyId)) {
					ifpkId = val;
				} else {
					// Parts of a composite key go to resultIds and lhpks as they are met.
					List<String> pks = Arrays.asList(primaryKeyId.split(","));
					if (pks.contains(cloumn)) {
						setObjIds(paramVo, val, cloumn);
						lhpks.append("," + val);
					}
				}
				colName.append("," + cloumn);
			}
		}
		// No matching attribute means no column, so "" is returned.
		if (!hasColumn) {
			return "";
		}
		// Drops the leading commas added by the loop.
		colName.deleteCharAt(0);
		colValue.deleteCharAt(0);
		String id = UUIDUtil.generateId();
		// Single key: the id is ifpkId, else the camelCase key value in params, else the generated
		// one. Example: primaryKeyId "info_id" with infoId "" leaves ifpkId empty, so a new id is
		// used and "info_id" is appended.
		if (primaryKeyId.indexOf(",") == -1) {
			if (Validator.isNotNull(params.get(toCamelNamed(primaryKeyId))) || Validator.isNotNull(ifpkId)) {
				id = StrUtil.doNull(ifpkId, params.get(toCamelNamed(primaryKeyId)));
			}
			// The key column is appended only when the loop did not already write it.
			if (Validator.isNull(ifpkId)) {
				colName.append("," + primaryKeyId);
				colValue.append(",'" + id + "'");
			}
			// The key placeholder in rules, resultIds and params all get the final id before the
			// log entry is written.
			rules = rules.replaceAll("\\[" + model + "." + toCamelNamed(primaryKeyId) + "\\]", id);
			setObjIds(paramVo, id, primaryKeyId);
			params.put(toCamelNamed(primaryKeyId),id);
			writeLogs(false, paramVo, params, id, tableName, "save");
		} else { // 联合主键ID保存
			// Composite key: the logged id is the comma list of part values without the leading
			// comma.
			if (lhpks.length() > 1) {
				lhpks.deleteCharAt(0);
			}
			writeLogs(false, paramVo, params, lhpks.toString(), tableName, "save");
		}
		paramVo.setParams("exe_rules", rules);
		//保存后添加缓存
		isSysParamManager(tableName, params, null);
		return "insert into " + tableName + " (" + colName.toString() + " ) values ( " + colValue.toString() + ")";
	}

	/**
	 * 生成insertBatch sql语句
	 *
	 * @param params     属性 m.objId_curValue
	 * @param attrStr    参数字段列表
	 * @param tableName  主表名称
	 * @param primaryKeyId 主键id
	 * @return
	 */
	public String getInsertBatchSqlStr(Map<String, String> params, String attrStr, String tableName,
	                                   String primaryKeyId, ParamsVo paramVo) {
		// Without parameters there are no rows to build, so "" is returned.
		if (Validator.isEmpty(params) || params.size() <= 0) {
			return "";
		}
		String rules = String.valueOf(paramVo.getParams("exe_rules"));
		String model = String.valueOf(paramVo.getParams("rulePrimaryKey"));
		if ("uct_user".equalsIgnoreCase(tableName) || "uct_dept".equalsIgnoreCase(tableName)) {
			params.put("createTime", Long.toString(System.currentTimeMillis()));
			params.put("updateTime", Long.toString(System.currentTimeMillis()));
		}
		boolean hasColumn = false;
		boolean ifpkId = false;// 判断是否有id
		Map<String, String> tableMap = getTableMap(model, String.valueOf(paramVo.getParams("datasource")));
		// Unlike the single insert, versionNo is only overwritten when the cached version is
		// non-empty.
		if (tableMap.containsKey("versionNo")) {// 如果有版本号，强制使用最新版本号
			if (!"sys_version".equalsIgnoreCase(tableName)) {
				Object obj = LoadCacheFactory.getInstance().getCacheManager("versionCache").getCacheObjectByKey("current_version");
				if (StrUtil.isNotNull(String.valueOf(obj))) {
					params.put("versionNo", String.valueOf(obj));
				}
			}
		}
		/**如果是参数管理表则增加缓存到redis里**/
		boolean isCache=isSysParamManager(tableName,null,null);
		List<Map<String, String>> cacheList = new ArrayList<>();//编辑的日志
		// splitAttr names the parameter whose value, split on "-#-", gives one row per piece.
		// Other values containing "-#-" are split the same way and indexed by row; a missing index
		// gives "", and "_" stands for an empty value. Example: name "a-#-b" and age "1-#-_" give
		// rows (a, 1) and (b, "").
		String splitAttr = params.get("splitAttr");
		if ((StrUtil.isNull(splitAttr)) || StrUtil.isNull(params.get(splitAttr))) {
			return "";
		}
		String[] splitValues = params.get(splitAttr).split("-#-");
		int count = splitValues.length;
		StringBuilder ids = new StringBuilder();// 获取保存后的主键集合返回前台
		StringBuilder inserts = new StringBuilder("");
		StringBuilder lhpks = new StringBuilder();// 主键集
		Map<String, String> pkIds = new HashMap<>(1);
		for (int i = 0; i < count; i++) {
			Map<String, String> pmMap = new HashMap<>();//参数缓存对象
			StringBuilder colName = new StringBuilder("");
			StringBuilder colValue = new StringBuilder("");
			for (String key : params.keySet()) {
				String val = "";
				// An empty piece of the split attribute leaves that column out of the row.
				if (key.equalsIgnoreCase(splitAttr)) {// 多值对象
					val = splitValues[i];
					if ("_".equals(val)) {
						val = "";
					}
					if (StrUtil.isNull(val)) {// 值为null的跳过
						continue;
					}
				} else {// 其余值重复处理
					val = params.get(key);
					if (val.indexOf("-#-") != -1) {
						String[] splitVals = val.split("-#-");
						if ((splitVals.length - 1) < i) {
							val = "";
						} else {
							val = splitVals[i];
							if ("_".equals(val)) {
								val = "";
							}
						}
					} else if ("_".equals(val)) {
						val = "";
					}
				}
				if (attrStr.indexOf(key) != -1) {
					hasColumn = true;
					String cloumn = upperCharToUnderLine(key);
					if (val.startsWith("[")) {
						val = getValue(rules, model, key, val);
					}
					// A single-key column gets a generated id when its piece is empty; each key
					// value is kept for resultIds and the log.
					if (cloumn.equals(primaryKeyId)) {
						ifpkId = true;
						val = StrUtil.doNull(val, UUIDUtil.generateId());
						ids.append("," + val);
						lhpks.append("," + val);
					} else {
						List<String> pks = Arrays.asList(primaryKeyId.split(","));
						if (pks.contains(cloumn)) {
							// Composite-key parts are collected per column as ",v1,v2".
							pkIds.put(cloumn, StrUtil.doNull(pkIds.get(cloumn), "") + "," + val);
							lhpks.append("," + val);
						}
					}
					// sqlType 1 ignores the column name and returns only the formatted value.
					colValue.append("," + sqlWhere(cloumn, val, tableMap.get(key), 1, ""));
					colName.append("," + cloumn);
					// pmMap keeps the row's attribute values for the batch log and the parameter
					// cache.
					pmMap.put(key, val);
				}
			}
			// Adds a generated key column when the single key was not supplied.
			if (primaryKeyId.indexOf(",") == -1 && !ifpkId) {// 判断主表id是是否加入
				String id = UUIDUtil.generateId();
				colValue.append(",'" + id + "'");
				colName.append("," + primaryKeyId);
				ids.append("," + id);
				lhpks.append("," + id);
				ifpkId = false;
			}
			colName.deleteCharAt(0);
			colValue.deleteCharAt(0);
			// Each row adds ";insert ...", so the result is several statements separated by ";"
			// once the first separator is cut.
			inserts.append(";insert into " + tableName + " (" + colName.toString() + " ) values ( "
					+ colValue.toString() + ")");
			if (null != pmMap) {
				cacheList.add(pmMap);
			}
		}
		// No parameter matched an attribute, so "" is returned.
		if (!hasColumn) {
			return "";
		}
		inserts.deleteCharAt(0);
		// Single key: the comma list of row ids goes to resultIds; composite: each column's
		// collected values do.
		if (primaryKeyId.indexOf(",") == -1) {
			ids.deleteCharAt(0);
			setObjIds(paramVo, ids.toString(), primaryKeyId);
		} else {
			String[] str = primaryKeyId.split(",");
			for (int i = 0; i < str.length; i++) {
				setObjIds(paramVo, pkIds.get(str[i]).substring(1), str[i]);
			}
		}
		if (lhpks.length() > 1) {
			lhpks.deleteCharAt(0);
		}
		// Rows are logged as a list under "logDetais"; with isBatch true, saveLog is not called.
		Map<String, Object> logMap = new HashMap<>();
		logMap.put("logDetais", cacheList);
		writeLogs(true, paramVo, logMap, lhpks.toString(), tableName, "save");
		//保存后添加缓存
		if(isCache) {
			isSysParamManager(tableName, null,cacheList);
		}
		return inserts.toString();
	}

	/**
	 * 生成updateBatch sql语句
	 *
	 * @param params     属性 m.objId_curValue
	 * @param attrStr    参数字段列表
	 * @param tableName  主表名称
	 * @param primaryKeyId 主键id
	 * @return
	 */
	public String getUpdateBatchSqlStr(Map<String, String> params, String attrStr, String tableName,
	                                   String primaryKeyId, ParamsVo paramVo) {
		if (Validator.isEmpty(params) || params.size() <= 0) {// 参数不能为空
			return "";
		}
		String rules = String.valueOf(paramVo.getParams("exe_rules"));
		String model = String.valueOf(paramVo.getParams("rulePrimaryKey"));
		if ("uct_user".equalsIgnoreCase(tableName) || "uct_dept".equalsIgnoreCase(tableName)) {
			params.put("updateTime", Long.toString(System.currentTimeMillis()));
		}
		String dataSource = String.valueOf(paramVo.getParams("datasource"));
		Map<String, String> tableMap = getTableMap(model, dataSource);
		if (tableMap.containsKey("versionNo")) {// 如果有版本号，强制使用最新版本号
			if (!"sys_version".equalsIgnoreCase(tableName)) {
				Object obj = LoadCacheFactory.getInstance().getCacheManager("versionCache").getCacheObjectByKey("current_version");
				if (StrUtil.isNotNull(String.valueOf(obj))) {
					params.put("versionNo", String.valueOf(obj));
				}
			}
		}
		// Rows are split exactly as in the batch insert, but the split attribute's own pieces are
		// used as given, without the "_" mapping.
		String splitAttr = params.get("splitAttr");
		if ((StrUtil.isNull(splitAttr)) || StrUtil.isNull(params.get(splitAttr))) {
			return "";
		}
		String[] splitValues = params.get(splitAttr).split("-#-");
		int count = splitValues.length;
		StringBuilder ids = new StringBuilder();// 获取保存后的主键集合返回前台
		StringBuilder updates = new StringBuilder("");
		Map<String, String> pkIds = new HashMap<>(1);
		List<Map> logList = new ArrayList<>();
		StringBuilder lhpks = new StringBuilder();// 主键集
		for (int i = 0; i < count; i++) {
			Map<String, String> tmpMap = new HashMap<>();
			StringBuilder setClause = new StringBuilder("");
			StringBuilder whereClause = new StringBuilder("");
			boolean hasSetColumn = false;// 更新字段判断
			boolean hasWhere = false;// where字段判断
			String idValue = "";// 接收修改主键id
			// p trims the connector of the first condition per row, since each row's UPDATE has no
			// "1=1".
			int p = 0;
			for (String key : params.keySet()) {
				String val = "";
				if (key.equalsIgnoreCase(splitAttr)) {
					val = splitValues[i];
				} else {
					val = params.get(key);
					if (val.indexOf("-#-") != -1) {
						String[] splitVals = val.split("-#-");
						if ((splitVals.length - 1) < i) {
							val = "";
						} else {
							val = splitVals[i];
							if ("_".equals(val)) {
								val = "";
							}
						}
					} else if ("_".equals(val)) {
						val = "";
					}
				}
				// Each key is read exactly as in the single update: bare attributes are SET
				// columns, "s_" keys are set, keys starting with "w" are conditions.
				if (attrStr.contains(key)) {
					if (val.startsWith("[")) {
						val = getValue(rules, model, key, val);
					} else {
						rules = rules.replaceAll("\\[" + model + "." + key + "\\]", val);
					}
					tmpMap.put(key, val);
					String cloumn = upperCharToUnderLine(key);
					// Key columns are skipped for SET by a substring test on primaryKeyId.
					if (primaryKeyId.indexOf(cloumn) != -1) {
						continue;
					} // 该值不能用做更新值
					setClause.append("," + sqlWhere(cloumn, val, tableMap.get(key), 3, ""));
					hasSetColumn = true;
				} else {
					String[] clms = key.split("_");
					String keyStr = clms[clms.length - 1];// 对应列名查找key
					if (attrStr.contains(keyStr)) {
						if (val.startsWith("[")) {
							val = getValue(rules, model, keyStr, val);
						} else {
							rules = rules.replaceAll("\\[" + model + "." + keyStr + "\\]", val);
						}
						String cloumn = upperCharToUnderLine(keyStr);// 获取数据库字段名
						// The single-key match here ignores case; it also feeds ids for resultIds.
						if (cloumn.equalsIgnoreCase(primaryKeyId)) {
							idValue = val;
							lhpks.append("," + val);
						} else {
							List<String> pks = Arrays.asList(primaryKeyId.split(","));
							if (pks.contains(cloumn)) {
								pkIds.put(cloumn, StrUtil.doNull(pkIds.get(cloumn), "") + "," + val);
								lhpks.append("," + val);
							}
						}
						if (key.startsWith("s_")) {// 需要修改值的字段
							if ("is null".equalsIgnoreCase(val)) {
								setClause.append("," + cloumn + "=null");
							} else {
								setClause.append("," + sqlWhere(cloumn, val, tableMap.get(key.substring(2)), 3, ""));
							}
							hasSetColumn = true;
							// Set values are logged under the bare attribute name.
							tmpMap.put(keyStr, val);
							continue;
						}
						if (key.startsWith("w")) {// where条件字段
							String cm = key.replace("_" + keyStr, "_");
							String whereSql = switchWhere(cloumn, "", keyStr, val, tableMap, cm, dataSource);
							if (p == 0 && Validator.isNotNull(whereSql)) {
								whereSql = whereSql.substring(4);
								p++;
							}
							whereClause.append(whereSql);
							hasWhere = true;
							tmpMap.put(key, val);
						}
					}
				}
			}
			// A row lacking either a SET column or a condition is left out without notice.
			if (hasSetColumn && hasWhere) {
				if (Validator.isNotNull(idValue)) {
					ids.append("," + idValue);
				}
				setClause.deleteCharAt(0);
				updates.append(";UPDATE " + tableName + " SET " + setClause.toString() + " where " + whereClause.toString() + "");
				if (!tmpMap.isEmpty()) {
					logList.add(tmpMap);
				}
			}
		}
		// When every row was left out, "" is returned.
		if (updates.length() == 0) {
			return "";
		}
		updates.deleteCharAt(0);
		// ids stays empty when no row carried a key value, and resultIds is then not set.
		if (primaryKeyId.indexOf(",") == -1) {
			if (Validator.isNotNull(String.valueOf(ids))) {
				ids.deleteCharAt(0);
				setObjIds(paramVo, ids.toString(), primaryKeyId);
			}
		} else {
			String[] str = primaryKeyId.split(",");
			for (int i = 0; i < str.length; i++) {
				// Composite key: each column's collected values go to resultIds.
				setObjIds(paramVo, pkIds.get(str[i]).substring(1), str[i]);
			}
		}
		if (lhpks.length() > 1) {
			lhpks.deleteCharAt(0);
		}
		// The batch log holds one map per kept row under "logDetais".
		Map logMap = new HashMap<>();
		logMap.put("logDetais", logList);
		writeLogs(true, paramVo, logMap, lhpks.toString(), tableName, "edit");
		return updates.toString();
	}



	/**
	 * 生成 sql删除语句
	 *
	 * @param params
	 * @param attrStr
	 * @param tableName
	 * @return
	 */
	public String getDealSqlStr(Map<String, String> params, String attrStr, String tableName, ParamsVo paramVo,
	                            String primaryKeyId) {
		// Without parameters there are no conditions, so "" is returned.
		if (Validator.isEmpty(params) || params.size() <= 0) {
			return "";
		}
		StringBuilder whereClause = new StringBuilder("");
		boolean hasWhere = false;// where字段判断
		String idValue = "";// 接收主键id
		String rules = String.valueOf(paramVo.getParams("exe_rules"));
		String model = String.valueOf(paramVo.getParams("rulePrimaryKey"));
		String dataSource = String.valueOf(paramVo.getParams("datasource"));
		Map<String, String> tableMap = getTableMap(model, dataSource);
		StringBuilder lhpks = new StringBuilder();// 主键集
		Map logMap = new HashMap<>();
		// Only keys with an "_" whose last segment appears in attrStr count. Example: "w_infoId"
		// with "7" appends " and info_id='7'" after "where 1=1" when the type code is not 1, 2, 3
		// or 8.
		for (String key : params.keySet()) {
			String[] clms = key.split("_");
			String keyStr = clms[clms.length - 1];// 对应列名查找key
			String val = params.get(key);
			if (attrStr.indexOf(keyStr) != -1 && clms.length > 1) {
				String cloumn = upperCharToUnderLine(keyStr);
				if (val.startsWith("[")) {
					val = getValue(rules, model, keyStr, val);
				} else {
					rules = rules.replaceAll("\\[" + model + "." + keyStr + "\\]", val);
				}
				// Key values are recorded before the empty-value check, so an empty key still
				// reaches resultIds and lhpks.
				if (cloumn.equals(primaryKeyId)) {
					idValue = val;
					lhpks.append("," + val);
				} else {
					List<String> pks = Arrays.asList(primaryKeyId.split(","));
					if (pks.contains(cloumn)) {
						setObjIds(paramVo, val, cloumn);
						lhpks.append("," + val);
					}
				}
				// An empty value adds no condition.
				if (Validator.isNull(val)) {
					continue;
				}
				String cm = key.replace("_" + keyStr, "_");
				String clomun = upperCharToUnderLine(keyStr);
				String whereSql = switchWhere(clomun, "", keyStr, val, tableMap, cm, dataSource);
				// Only non-empty fragments from switchWhere count as conditions.
				if(StrUtil.isNotNull(whereSql)) {
					whereClause.append(whereSql);
					hasWhere = true;
				}
				logMap.put(key, val);
			}
		}
		// The "ius_sql_where" fragment is appended as given and is logged as "delWhere".
		String iusWhere = String.valueOf(paramVo.getParams("ius_sql_where"));
		if (Validator.isNotNull(iusWhere)) {// 加密后的where条件
			whereClause.append(iusWhere);
			logMap.put("delWhere", iusWhere);
			hasWhere = true;
		}
		// Without any condition the method returns "" instead of a delete.
		if (!hasWhere) {
			return "";
		}

		// A single key value is written back into params and resultIds.
		if (Validator.isNotNull(idValue) && primaryKeyId.indexOf(",") == -1) {
			params.put(toCamelNamed(primaryKeyId), idValue);
			setObjIds(paramVo, idValue, primaryKeyId);
		}
		String whereStr = whereClause.toString();
		// When fsId is an attribute, a select of fs_id over the same conditions is stored in
		// paramVo under "<rulePrimaryKey>_sql".
		if (attrStr.indexOf("fsId") != -1) {
			String sql = "select fs_id from " + tableName + " where 1=1 " + whereStr;
			paramVo.setParams(paramVo.getParams("rulePrimaryKey") + "_sql", sql);
		}
		if (lhpks.length() > 1)
			lhpks.deleteCharAt(0);
		paramVo.setParams("exe_rules", rules);
		// The log gets the conditions used and the key values collected.
		writeLogs(false, paramVo, logMap, lhpks.toString(), tableName, "del");
		return "delete from " + tableName + " where 1=1 " + whereStr;
	}

	/**
	 * 生成查询sql语句
	 *
	 * @param params
	 * @param attrStr
	 * @param tableName
	 * @param paramVo
	 * @return
	 */
	public String getSelectSqlStr(Map<String, String> params, String attrStr, String tableName, ParamsVo paramVo,
	                              String primaryKeyId) {
		// The orderBy parameter is kept only if orderByClause accepts it.
		String orderBy = orderByClause(Validator.getDefaultStr(String.valueOf(paramVo.getParams("orderBy")), ""));
		if (Validator.isNotNull(orderBy)) {
			orderBy = " order by " + orderBy;
		}
		String rules = String.valueOf(paramVo.getParams("exe_rules"));
		String model = String.valueOf(paramVo.getParams("rulePrimaryKey"));
		String dataSource = String.valueOf(paramVo.getParams("datasource"));
		String iusWhere = String.valueOf(paramVo.getParams("ius_sql_where"));
		Map<String, String> tableMap = getTableMap(model, dataSource);
		// With no rules, every parameter naming an attribute becomes a condition, placeholders
		// included, and a statement is returned even with no condition.
		if (Validator.isNull(rules)) {// 无规则查询select * from table
			String sql = "select * from " + tableName + " where 1=1 ";
			if (!Validator.isEmpty(params) && params.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String key : params.keySet()) {
					String[] clms = key.split("_");
					String keyVal = clms[clms.length - 1];// 对应列名查找key
					// Keys without "_" are taken whole as the attribute; the attribute test is a
					// substring test on attrStr.
					if (attrStr.indexOf(keyVal) != -1) {
						String value = params.get(key);
						String cm = key.replace("_" + keyVal, "_");
						String clomun = upperCharToUnderLine(keyVal);
						sb.append(switchWhere(clomun, "", keyVal, value, tableMap, cm, dataSource));
					}
				}
				if (Validator.isNotNull(iusWhere)) {// 加密后的where条件
					sb.append(iusWhere);
				}
				sql += sb.toString();
			}
			return sql + " " + orderBy;
		} else {
			StringBuilder whereClause = new StringBuilder("");
			boolean hasWhere = false;// where字段判断
			for (String key : params.keySet()) {
				String val = params.get(key);
				String[] clms = key.split("_");
				String keyStr = clms[clms.length - 1];// 对应列名查找key
				// With rules, bracketed values are resolved first; the method returns "" when no
				// condition is built.
				if (val.startsWith("[")) {
					val = getValue(rules, model, keyStr, val);
				}
				if (attrStr.indexOf(keyStr) != -1) {
					String cm = key.replace("_" + keyStr, "_");
					String clomun = upperCharToUnderLine(keyStr);
					whereClause.append(switchWhere(clomun, "", keyStr, val, tableMap, cm, dataSource));
					hasWhere = true;
				}
			}
			if (Validator.isNotNull(iusWhere)) {// 加密后的where条件
				whereClause.append(iusWhere);
				hasWhere = true;
			}
			if (!hasWhere) {
				return "";
			}
			return "select * from " + tableName + " where 1=1 " + whereClause.toString() + " " + orderBy;
		}
	}

	/**
	 * 生成: select column as "obj.column" from table 设置返回column、表名table 设置where条件：如 and
	 * objName.clomunName=... 其中columns以obj开头
	 *
	 * @param vo
	 * @param models
	 * @param sign   "_"
	 * @return
	 */
	public String getSelectMoreSqlStr(ParamsVo vo, String[] models, String sign) {
		// Each result_column entry has the form "alias.attr". Example: "u.userName" with sign "_"
		// gives "u.user_name as \"u_user_name\"", since the part after the dot converts to
		// ".user_name".
		String colmuns = String.valueOf(vo.getParams("result_column"));
		StringBuilder selectColumns = new StringBuilder("");
		StringBuilder whereClause = new StringBuilder("");
		StringBuilder fromTables = new StringBuilder("");
		boolean hasResultColumn = Validator.isNotNull(colmuns);
		if (hasResultColumn) {// 如果返回字段不为空
			String[] resultColumns = colmuns.split(",");
			for (int q = 0; q < resultColumns.length; q++) {
				// Each entry must contain a '.'; the part before it is the table alias.
				String objName = resultColumns[q].substring(0, resultColumns[q].indexOf('.'));
				String clomun = upperCharToUnderLine(resultColumns[q].substring(resultColumns[q].indexOf('.')));
				if (Validator.isNull(clomun))
					continue;
				if (Validator.isNotNull(sign)) {
					selectColumns.append("," + objName + clomun + " as \"" + objName + sign + clomun.substring(1) + "\"");
				} else {
					selectColumns.append("," + objName + clomun);
				}
			}
		}
		int whereNum = 0;
		String dataSource = String.valueOf(vo.getParams("datasource"));
		// Each model name minus its first two characters is the alias. Its description comes from
		// the "obj_"+alias property or from getTableAttrStr, in the form
		// "sortCode;attr1,attr2,;key;table", so part 1 lists the attributes and part 3 names the
		// table.
		for (int i = 0; i < models.length; i++) {// 业务方法需要进行联查的表关系
			String prefix = models[i].substring(2);
			String attr = ConfigUtil.getInstance().getValueByKey("custom-method.properties", "obj_" + prefix);
			if (Validator.isNull(attr)) {
				attr = getTableAttrStr(vo, prefix);
			}
			if (Validator.isNull(attr)) {
				continue;
			}
			String[] attrStr = attr.split(";");
			// Tables are comma-joined, so rows are linked only by the conditions, such as
			// "[alias.attr]" values handled in switchWhere.
			fromTables.append("," + attrStr[3] + " " + prefix);
			Map<String, String> tableMap = getTableMap(prefix, dataSource);
			String[] attrs = attrStr[1].split(",");
			for (int q = 0; q < attrs.length; q++) {
				String clomun = upperCharToUnderLine(attrs[q]);
				if (Validator.isNull(clomun)) {
					continue;
				}
				// Without result_column, every attribute of every table is selected.
				if (!hasResultColumn) {
					if (Validator.isNotNull(sign)) {
						selectColumns.append("," + prefix + "." + clomun + " as \"" + prefix + sign + clomun + "\"");
					} else {
						selectColumns.append("," + prefix + "." + clomun);
					}
				}
				// Parameters keyed "alias.<prefix>_attr" become conditions. Example:
				// "u.wl_userName" gives prefix "wl_" and a like test on u.user_name. With no such
				// key, "alias.attr" itself is read and compared for equality.
				String[] strs = findClomns(prefix + ".", attrs[q], vo.getParams().keySet());
				for (int m = 0; m < strs.length; m++) {
					String valStr = String.valueOf(vo.getParams(strs[m]));
					if (StrUtil.isNotNull(valStr)) {
						// whereNum counts the conditions for the single-"or" case below.
						whereNum++;
						String cm = strs[m].replace(prefix + ".", "").replace("_" + attrs[q], "_");
						whereClause.append(switchWhere(clomun, prefix + ".", attrs[q], valStr, tableMap, cm, dataSource));
					}
				}
			}
		}
		if (selectColumns.length() > 0) {
			selectColumns.deleteCharAt(0);
		}
		// No usable table means "" is returned.
		if (fromTables.length() <= 0) {
			return "";
		}
		fromTables.deleteCharAt(0);
		String orderBy = orderByClause(Validator.getDefaultStr(String.valueOf(vo.getParams("orderBy")), ""));
		if (Validator.isNotNull(orderBy)) {
			orderBy = "order by " + orderBy;
		}
		String iusWhere = String.valueOf(vo.getParams("ius_sql_where"));
		if (Validator.isNotNull(iusWhere)) {// 加密后的where条件
			whereClause.append(iusWhere);
		}
		// When the only condition starts with " or ", "1=2 or X" matches just X, while "1=1 or X"
		// would match every row.
		if (String.valueOf(whereClause).contains(" or ") && String.valueOf(whereClause).startsWith(" or") && whereNum == 1) {
			return "select " + selectColumns.toString() + " from " + fromTables.toString() + " where 1=2 " + whereClause.toString() + " "
					+ orderBy;// 只有一个条件时用or，因为和或不能简单用and处理，所以如果只有一个条件时直接返回空
		} else {
			return "select " + selectColumns.toString() + " from " + fromTables.toString() + " where 1=1 " + whereClause.toString() + " "
					+ orderBy;
		}
	}

	/**
	 * 生成: select column as "obj.column" from table 设置返回column、表名table 设置连接条件：如
	 * objName.clomunName=... 设置where条件：如 and objName.clomunName=... 其中columns以obj开头
	 *
	 * @param vo
	 * @param models
	 * @param sign   "_"
	 * @return
	 */
	public String getSelectJoinSqlStr(ParamsVo vo, String[] models, String sign) {
		String colmuns = String.valueOf(vo.getParams("result_column"));
		StringBuilder selectColumns = new StringBuilder("");
		StringBuilder whereClause = new StringBuilder("");
		StringBuilder fromTables = new StringBuilder("");
		// The prefix of modelTypes chooses the join kind below.
		String modelTypes = String.valueOf(vo.getParams("modelTypes"));
		boolean hasResultColumn = Validator.isNotNull(colmuns);
		if (hasResultColumn) {
			String[] resultColumns = colmuns.split(",");
			for (int q = 0; q < resultColumns.length; q++) {
				String objName = resultColumns[q].substring(0, resultColumns[q].indexOf('.'));
				String clomun = upperCharToUnderLine(resultColumns[q].substring(resultColumns[q].indexOf('.')));
				if (Validator.isNull(clomun))
					continue;
				if (Validator.isNotNull(sign)) {
					selectColumns.append("," + objName + clomun + " as \"" + objName + sign + clomun.substring(1) + "\"");
				} else {
					selectColumns.append("," + objName + clomun);
				}
			}
		}
		String dataSource = String.valueOf(vo.getParams("datasource"));
		StringBuilder onstr = new StringBuilder();
		for (int i = 0; i < models.length; i++) {
			// Here the alias is the model name minus its first three characters.
			String prefix = models[i].substring(3);
			String attr = ConfigUtil.getInstance().getValueByKey("custom-method.properties", "obj_" + prefix);
			if (Validator.isNull(attr)) {
				attr = getTableAttrStr(vo, prefix);
			}
			if (Validator.isNull(attr)) {
				continue;
			}
			String[] attrStr = attr.split(";");
			// "#" marks the gaps between tables until the join kind is known. Example: "t_a a#t_b
			// b" with "sl_" becomes "t_a a left join t_b b".
			fromTables.append("#" + attrStr[3] + " " + prefix);
			Map<String, String> tableMap = getTableMap(prefix, dataSource);
			String[] attrs = attrStr[1].split(",");
			for (int q = 0; q < attrs.length; q++) {
				String clomun = upperCharToUnderLine(attrs[q]);
				if (Validator.isNull(clomun)) {
					continue;
				}
				if (!hasResultColumn) {
					if (Validator.isNotNull(sign)) {
						selectColumns.append("," + prefix + "." + clomun + " as \"" + prefix + sign + clomun + "\"");
					} else {
						selectColumns.append("," + prefix + "." + clomun);
					}
				}
				// A "alias.wj_attr" value made only of word characters and dots, such as
				// "b.user_id", becomes an ON equality; several are joined with " and ".
				if (Validator.isNotNull(String.valueOf(vo.getParams(prefix + ".wj_" + attrs[q])))
						&& String.valueOf(vo.getParams(prefix + ".wj_" + attrs[q])).matches("[\\w.]+")) {
					onstr.append((onstr.length() == 0 ? "" : " and ") + prefix + "." + clomun + "="
							+ vo.getParams(prefix + ".wj_" + attrs[q]));
				} else {
					String[] strs = findClomns(prefix + ".", attrs[q], vo.getParams().keySet());
					for (int m = 0; m < strs.length; m++) {
						String valStr = String.valueOf(vo.getParams(strs[m]));
						if (StrUtil.isNotNull(valStr)) {
							String cm = strs[m].replace(prefix + ".", "").replace("_" + attrs[q], "_");
							whereClause.append(switchWhere(clomun, prefix + ".", attrs[q], valStr, tableMap, cm, dataSource));
						}
					}
				}
			}
		}
		// Assumes at least one column and one table were collected.
		selectColumns.deleteCharAt(0);
		fromTables.deleteCharAt(0);
		String tables = fromTables.toString();
		if (modelTypes.startsWith("sl_")) {
			tables = tables.replace("#", " left join ");
		} else if (modelTypes.startsWith("sr_")) {
			tables = tables.replace("#", " right join ");
		} else if (modelTypes.startsWith("si_")) {
			tables = tables.replace("#", " inner join ");
		}
		// All ON equalities form one clause after the last table.
		tables += " on " + onstr.toString();
		String orderBy = orderByClause(Validator.getDefaultStr(String.valueOf(vo.getParams("orderBy")), ""));
		if (Validator.isNotNull(orderBy)) {
			orderBy = "order by " + orderBy;
		}
		String iusWhere = String.valueOf(vo.getParams("ius_sql_where"));
		if (Validator.isNotNull(iusWhere)) {// 加密后的where条件
			whereClause.append(iusWhere);
		}
		return "select " + selectColumns.toString() + " from " + tables + " where 1=1 " + whereClause.toString() + " " + orderBy;
	}

	/**
	 * Reads sortCode and datasource from vo and delegates.
	 */
	public String getTableAttrStr(ParamsVo vo, String prefix) {
		return getTableAttrStr(vo.getParamsToStr("sortCode"), vo.getParamsToStr("datasource"), prefix);
	}

	/**
	 * 获取模型字段和对应的表名
	 *
	 * @param sortCode
	 * @param datasouce
	 * @param objName
	 * @return
	 */
	protected String getTableAttrStr(String sortCode, String datasouce, String objName) {
		// The cached description is "sortCode;attr1,attr2,...,;key;table"; an attribute-to-type
		// map is cached next to it. When sortCode is empty it is the text after the first "_" of
		// the table name. Example: "sysUser" gives "sys_user" and sortCode "user".
		String tab = upperCharToUnderLine(objName);
		if (Validator.isNull(sortCode)) {
			if (tab.indexOf('_') == -1) {// 没有找到表名
				return "";
			}
			sortCode = tab.substring(tab.indexOf('_') + 1);
		}
		// An empty datasource falls back to the default data source key.
		String sysName = datasouce;
		sysName = StrUtil.doNull(sysName, DynamicDataSource.getInstance().getDefaultDataSourceKey());
		String key = MessageUtil.getTableCacheKey(sortCode, sysName, "_tableAttr");
		String content = String
				.valueOf(LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey(key));
		// A cached description is used only if its last part, the table, converts back to objName;
		// otherwise it is rebuilt.
		if (Validator.isNotNull(content)) {
			String[] sistr = content.split(";");
			String siTab = toCamelNamed(sistr[sistr.length - 1]);
			if (objName.equals(siTab)) {
				return content;
			}
		}
		// count starts at 1, so without an "obj_sortInfo" setting the metadata is fetched. With
		// it, zero registered rows for this object and system give "".
		long count = 1L;
		String sortInfoAttr = ConfigUtil.getInstance().getLocalByKey("custom-method.properties", "obj_sortInfo");
		if (StrUtil.isNotNull(sortInfoAttr)) {
			String[] sistr = sortInfoAttr.split(";");
			String siTab = sistr[sistr.length - 1];
			count = IusPluginUtil.getInstance().countInfo("plateform",
					"select count(*) from " + siTab + " where obj_name=" + sqlText(objName) + " and sys_name="
							+ sqlText(sysName));
		}
		if (count == 0L) {
			return "";
		}
		List<PubMetadata> list = InfoReleaseCoreCleint.getInstance().getMetadatas(sortCode, sysName);
		if (null == list) {
			return "";
		}
		StringBuffer sb = new StringBuffer(sortCode + ";");
		String primaryKey = "";
		String primaryKeys = "";
		Map<String, String> cloumn = new HashMap<>();
		// Restrict code "1" marks the single key and "4" a part of a composite key; every
		// attribute is listed with its type.
		for (PubMetadata pm : list) {
			if ("1".equals(pm.getDataRestrict())) {// 1 主键
				primaryKey = pm.getDataShortName();
			} else if ("4".equals(pm.getDataRestrict())) {// 4 联合主键
				primaryKeys += "," + pm.getDataShortName();
			}
			sb.append(pm.getDataAttr() + ",");
			cloumn.put(pm.getDataAttr(), pm.getDataType());
		}
		if (Validator.isNotNull(primaryKeys)) {
			primaryKeys = primaryKeys.substring(1);
		}
		// A single key wins; otherwise the comma list of composite parts is used.
		primaryKey = Validator.getDefaultStr(primaryKey, primaryKeys);
		sb.append(";" + primaryKey + ";" + tab);
		CacheManager cacheManager = LoadCacheFactory.getInstance().getCacheManager("");
		// Both entries are cached so getTableMap can later find the type codes under the
		// "_tableMaps" key.
		cacheManager.createCacheObject(key, sb.toString());
		String key2 = MessageUtil.getTableCacheKey(sortCode, sysName, "_tableMaps");
		cacheManager.createCacheObject(key2, cloumn);
		return sb.toString();
	}

	/**
	 * Derives sortCode as getTableAttrStr does and reads the cached attribute-to-type map. An
	 * empty map comes back when the converted prefix has no "_" or nothing is cached, so callers
	 * never get null. The map is filled only once getTableAttrStr has run for the same sortCode
	 * and system.
	 */
	public Map<String, String> getTableMap(String prefix, String sysName) {
		sysName = StrUtil.doNull(sysName, "plateform");// "plateform"
		String tab = upperCharToUnderLine(prefix);
		if (tab.indexOf('_') == -1) {
			return new HashMap<>(1);// 没有找到表名
		}
		String sortCode = tab.substring(tab.indexOf('_') + 1);
		Map<String, String> resultMap = (Map<String, String>) LoadCacheFactory.getInstance().getCacheManager("")
				.getCacheObjectByKey(MessageUtil.getTableCacheKey(sortCode, sysName, "_tableMaps"));
		if (null == resultMap) {
			resultMap = new HashMap<>(1);
		}
		return resultMap;
	}

	/**
	 * 转换sql的where语句
	 */
	public String sqlWhere(String column, String value, String dataType, int sqlType, String operator) {
		// An empty operator means "=". sqlType 1 formats an insert value, 2 a where test, 3 an
		// update assignment, and other types a where test in which codes 1, 2 and 3 stay unquoted.
		// Example: sqlWhere("age","30","1",3,"") gives "age=30", and a value "abc" gives
		// "age='abc'" through numberValue.
		operator = StrUtil.doNull(operator, "=");
		StringBuilder sql = new StringBuilder();
		switch (sqlType) {
			case 2:// where
				if (StrUtil.isNotNull(value)) {
					value = injectionSql(value);
				}
				if ("1".equals(dataType) || "2".equals(dataType) || "3".equals(dataType) || "8".equals(dataType)) {
					sql.append(column + operator + numberValue(value));
				} else {
					sql.append(column + operator + "'" + value + "'");
				}
				break;
			case 1:// insert
				// Insert values with type code 1, 2, 3 or 8 go through numberValue with "0" for
				// empty; an empty code-6 value becomes null; the rest are quoted.
				if (StrUtil.isNotNull(value)) {
					value = value.replaceAll("'", "''");
				}
				if ("1".equals(dataType) || "2".equals(dataType) || "3".equals(dataType) || "8".equals(dataType)) {
					sql.append(numberValue(StrUtil.doNull(value, "0")));
				} else {
					if ("6".equals(dataType) && StrUtil.isNull(value)) {// oracle
						// 里面的空的Clob类型
						sql.append("null");
					} else {
						sql.append("'" + value + "'");
					}
				}
				break;
			case 3:// update
				if (StrUtil.isNotNull(value)) {
					value = value.replaceAll("'", "''");
				}
				if ("1".equals(dataType) || "2".equals(dataType) || "3".equals(dataType) || "8".equals(dataType)) {
					sql.append(column + operator + (StrUtil.isNull(value) ? value : numberValue(value)));
				} else {
					sql.append(column + operator + "'" + value + "'");
				}
				break;
			default:
				if (StrUtil.isNotNull(value)) {
					value = injectionSql(value);
				}
				if ("1".equals(dataType) || "2".equals(dataType) || "3".equals(dataType)) {
					sql.append(column + operator + value);
				} else {
					sql.append(column + operator + "'" + value + "'");
				}
				break;
		}
		return sql.toString();
	}

	/**
	 * sql注入过滤
	 *
	 * @param value
	 * @return
	 */
	private String injectionSql(String value) {
		if (StrUtil.isNull(value)) {
			return "";
		}
		// Cuts the value at its first ";", doubles single quotes, and turns any value containing
		// "--" into just "--". Example: "x;y" gives "x"; "a--b" gives "--".
		int count = value.indexOf(";");
		if (count != -1) {
			value = value.substring(0, count);
		}
		value = value.replaceAll("'", "''");
		return value.replaceAll(".*((--)+).*", "\\-\\-");
	}

	/**
	 * 设置当前的主键id
	 *
	 * @param vo
	 * @param objId
	 * @param primarkId
	 */
	private void setObjIds(ParamsVo vo, String objId, String primarkId) {
		// Keys in resultIds are "<rulePrimaryKey>_<keyAttr>". Example: model "m_order", key
		// "info_id", value "a,b" gives "m_order_infoId" = "a,b". For a composite key every part
		// gets the same value.
		String modelType = String.valueOf(vo.getParams("rulePrimaryKey"));
		Map<String, String> ids = (Map<String, String>) vo.getParams("resultIds");
		if (Validator.isEmpty(ids)) {
			ids = new HashMap<>();
		}
		if (primarkId.indexOf(",") == -1) {
			ids.put(modelType + "_" + toCamelNamed(primarkId), objId);
		} else {
			String[] str = primarkId.split(",");
			for (int i = 0; i < str.length; i++) {
				ids.put(modelType + "_" + toCamelNamed(str[i]), objId);
			}
		}
		vo.setParams("resultIds", ids);
	}

	/**
	 * 获取规则里面的值
	 *
	 * @param rules
	 * @param model
	 * @param attr
	 * @param val
	 * @return
	 */
	private String getValue(String rules, String model, String attr, String val) {
		// Returns the text after "model.attr:" in rules up to the next comma. Example: rules
		// "m.code:X1,m.name:Y" with attr "code" give "X1". When nothing matches, the bracketed
		// value comes back unchanged.
		String attrName = model + "." + attr;
		if (val.startsWith("[")) {
			int ct = rules.indexOf(attrName + ":");
			if (ct > -1) {
				String[] str = rules.substring(ct).split(",");
				for (int i = 0; i < str.length; i++) {
					if (str[i].startsWith(attrName)) {
						return str[i].substring(attrName.length() + 1);
					}
				}
			}
		}
		return val;
	}

	/**
	 * 反射获取方法属性值
	 *
	 * @param model
	 * @return
	 */
	protected String getReflectAttr(Object model) {
		// Lists the class's own declared field names, each followed by a comma, such as "a,b,";
		// inherited fields are not included.
		StringBuilder sb = new StringBuilder("");
		Field[] field = model.getClass().getDeclaredFields();// 获取属性
		for (int j = 0; j < field.length; j++) { // 遍历所有属性
			sb.append(field[j].getName() + ",");
		}
		return sb.toString();
	}

	/**
	 * 驼峰法 转下划线
	 *
	 * @param param
	 * @return
	 */
	protected String upperCharToUnderLine(String param) {
		// Each capital letter becomes "_" plus its lower case. i shifts the match positions
		// because every replacement adds one character. Example: "UserName" gives "_user_name",
		// then "user_name" once the leading "_" is cut.
		Pattern p = Pattern.compile("[A-Z]");
		if (param == null || param.equals("")) {
			return "";
		}
		StringBuilder builder = new StringBuilder(param);
		Matcher mc = p.matcher(param);
		int i = 0;
		while (mc.find()) {
			builder.replace(mc.start() + i, mc.end() + i, "_" + mc.group().toLowerCase());
			i++;
		}

		if ('_' == builder.charAt(0)) {
			builder.deleteCharAt(0);
		}
		return builder.toString();
	}

	/**
	 * 保存日志
	 *
	 * @param logMap
	 * @param paramVo
	 * @param logType
	 * @param className
	 */
	private void saveLog(Map logMap, ParamsVo paramVo, String logType, String className) {
		// Batch maps carrying "logDetais" are not queued. Other maps get the log fields added in
		// place, so the caller's map changes too.
		if (!logMap.containsKey("logDetais")) {
			logMap.put("log_returnValue", "true");
			logMap.put("logType", logType);
			logMap.put("logClassName", toCamelNamed(className));
			logMap.put("logIp", String.valueOf(paramVo.getParams("logReqIp")));
			logMap.put("log_userEname", String.valueOf(paramVo.getParams("logOperatorUser")));
			ScheduledExecutor.instance().addLogs(logMap);
		}
	}

	/**
	 * 驼峰法 下划线转换
	 *
	 * @param str
	 * @return
	 */
	protected String toCamelNamed(String str) {
		// The first segment is lower-cased and later segments are capitalized. Example: "INFO_ID"
		// gives "infoId". Every segment after the first must be non-empty.
		String[] names = str.split("_");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i == 0) {
				sb.append(names[i].toLowerCase());
			} else {
				sb.append(names[i].substring(0, 1).toUpperCase() + names[i].substring(1).toLowerCase());
			}
		}
		return sb.toString();
	}

	/**
	 * Resolves the Spring bean on first call and keeps it in the field.
	 */
	protected IusSqlPorxyPlugin getPlugin() {
		if (null == iusSqlPorxyPlugin) {
			iusSqlPorxyPlugin = (IusSqlPorxyPlugin) SpringContextLoader.getBean("iusSqlPorxyPlugin");
		}
		return iusSqlPorxyPlugin;
	}

	/**
	 * Resolves the "pluginsCache" manager on first call and keeps it in the field.
	 */
	protected CacheManager getPluginsCache() {
		if (null == pluginsCacheManager) {
			pluginsCacheManager = LoadCacheFactory.getInstance().getCacheManager("pluginsCache");
		}
		return pluginsCacheManager;
	}

	/**
	 * 写入增删改日志
	 *
	 * @param isBatch
	 * @param vo
	 * @param params
	 * @param infoId
	 * @param infoType
	 * @param logType
	 */
	protected void writeLogs(boolean isBatch, ParamsVo vo, Map params, String infoId, String infoType, String logType) {
		// When "logIfLogOpen" is "T", an entry keyed "<logType>_<camel table>", such as
		// "edit_sysParamManager", goes into logsTempMap; a later write of the same type for the
		// same table replaces it.
		if ("T".equals(vo.getParamsToStr("logIfLogOpen"))) {
			String objName = toCamelNamed(infoType);
			Map logMap = (Map) vo.getParams("logsTempMap");
			if (logMap == null) {
				logMap = new LinkedHashMap<>();
			}
			Map objMap = new HashMap<>();
			// The data is copied now, before saveLog adds its log fields to params.
			objMap.put("data", new HashMap() {
				{
					putAll(params);
				}
			});
		    objMap.put("infoId", infoId);
			objMap.put("sysName", vo.getParamsToStr("datasource"));
			logMap.put(logType+"_"+objName, objMap);
			vo.setParams("logsTempMap", logMap);
		}
		// Non-batch writes are also queued at once through saveLog.
		if (!isBatch)
			saveLog(params, vo, logType, infoType);
	}


	/**
	 * 记录操作更新日志和修改日志
	 *
	 * @param vo
	 */
	public void writeOperateLogs(ParamsVo vo) {
		// The "customLogsPlugin" bean is used when present; otherwise "defalutLogsPlugin" is.
		LogsPlugin objPlugin = (LogsPlugin) SpringContextLoader.getBean("customLogsPlugin");
		if (objPlugin == null) {
			objPlugin = (LogsPlugin) SpringContextLoader.getBean("defalutLogsPlugin");
		}
		String dataDimension = vo.getParamsToStr("logDataDimension");
		String dataType = vo.getParamsToStr("logDataType");
		String operateType = StrUtil.doNull(vo.getParamsToStr("logOperateType"), "-");
		String logIp = vo.getParamsToStr("logReqIp");
		String loguser = vo.getParamsToStr("logOperatorUser");
		Map<String, Map> params = (Map<String, Map>) vo.getParams("logsTempMap");
		if (params == null || params.isEmpty()) {
			return;
		}
		LogsPlugin finalObjPlugin = objPlugin;
		params.forEach((key,val)->{
			// Each key splits into log type and object name. The operation text is
			// "operateType:logType:sysName", such as "-:edit:plateform" when no operate type is
			// set.
			String[] str = key.split("_");
			Map<String, Object> map = params.get(key);
			String infoId = String.valueOf(map.get("infoId"));
			String sysName = String.valueOf(map.get("sysName"));
			String operType = operateType + ":" + str[0] + ":" + sysName;
			Map<String, Object> logs = (Map<String, Object>)map.get("data");
			// Each entry gets the request's traceId, or a fresh key when none was given.
			logs.put("traceId",StrUtil.doNull(vo.getParamsToStr("traceId"), UUIDUtil.getPrimaryKey()));//用于链路跟踪
			finalObjPlugin.writeLogs(logIp, loguser, str[1], dataDimension,
					dataType, operType, infoId,"", logs);
		});
	}

	// status-参数管理up
	/**
	 *
	 * Descripton:写参数缓存（redis或本地缓存）
	 */
	private void setIusParamCache(String key,Map<String, String> params) {
		// Redis is used when enabled; otherwise the local "iusparamcache" manager is.
		if(JedisSsoUtil.getInstance().isRedisCache()) { // 是否启用redis缓存
			JedisSsoUtil.getInstance().setIusparamcache(key, params);
		}else {
			LoadCacheFactory.getInstance().getCacheManager("iusparamcache").createCacheObject(key,params);
		}
	}


	/**
	 *
	 * Descripton:判断是否是缓存字典表，传入数据时写入缓存
	 */
	private boolean isSysParamManager(String tableName,Map<String, String> params,List<Map<String, String>> list) {
		// The table name is trimmed and converted, so "sys_param_manager" matches
		// "sysParamManager" in any case. The result is true only for that table when both inputs
		// are null. Calls that write to the cache return false, and any exception during the write
		// is caught.
		tableName=tableName.trim();
		String objName=toCamelNamed(tableName);
		if("sysParamManager".equalsIgnoreCase(objName)) {
			if (null == params && null == list) {
				return true;
			}
			try {
				if(null!=list && !list.isEmpty()){
				    for (int i = 0; i < list.size(); i++) {
				        Map<String,String> ps=list.get(i);
						String key=ps.get("formName")+"_"+ps.get("pageName");
						setIusParamCache(key,ps);
                    }
				}else{
					String key=params.get("formName")+"_"+params.get("pageName");
					setIusParamCache(key,params);
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	// status-参数管理down

	/**
	 * 选择where
	 *
	 * @param clomun
	 * @param clomunName
	 * @param value
	 * @param prefixKey
	 * @return
	 */
	public String switchWhere(String clomun, String objName, String clomunName, String value,
	                          Map<String, String> tableMap, String prefixKey, String datasource) {
		// prefixKey looks like "w_" or "wi_or_": its first segment plus "_" selects the operator,
		// and a second segment, when present, replaces the " and " connector. Example: "wi_or_"
		// gives prefix "wi_" and connector " or ".
		String[] pk = prefixKey.split("_");
		String cond = " and ";
		String prefix = pk[0] + "_";
		if (pk.length > 1) {
			cond = " " + pk[1] + " ";
		}
		// The null tests are built before the empty-value check, so they need no value.
		switch (prefix) {
			case "isn_":// 是否为空
				return cond + "(" + objName + clomun + " is null or " + objName + clomun + "='')";
			case "isnn_":// 是否不为空
				return cond + "(" + objName + clomun + " is not null and " + objName + clomun + "!='')";
			default:
				break;
		}
		// Every other operator needs a value; an empty one gives no condition.
		if (Validator.isNull(value)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		switch (prefix) {
			case "wgteq_":
				String[] wgteq = {value};
				sb.append(sqlCompare2(wgteq, objName + clomun, tableMap.get(clomunName), cond, ">=", ""));
				break;
			case "wgt_":// 大于
				String[] wgt = {value};
				sb.append(sqlCompare2(wgt, objName + clomun, tableMap.get(clomunName), cond, ">", ""));
				break;
			// Each comma-separated value is quoted, with single quotes doubled.
			case "wn_":// not in
				sb.append(cond + objName + clomun + " not in(" + StrUtil.strArrayToStr(value.replace("'", "''").split(","), ",", "'")
						+ ")");
				break;
			case "wi_":// in
				sb.append(cond + objName + clomun + " in(" + StrUtil.strArrayToStr(value.replace("'", "''").split(","), ",", "'") + ")");
				break;
			case "wlt_":// 小于
				// "-" as the first element tells sqlCompare2 there is no lower bound, so only the
				// "<" test is emitted.
				String[] wlt = {"-", value};
				sb.append(sqlCompare2(wlt, objName + clomun, tableMap.get(clomunName), cond, "", "<"));
				break;
			case "wlteq_":
				String[] wlteq = {"-", value};
				sb.append(sqlCompare2(wlteq, objName + clomun, tableMap.get(clomunName), cond, "", "<="));
				break;
			// Example: "10,20" with type code "1" gives " and (10<=col and col<=20)".
			case "wb_":// 在...之间
				String[] whs = value.split(",");
				sb.append(sqlCompare2(whs, objName + clomun, tableMap.get(clomunName), cond, "<=", "<="));
				break;
			case "wb!_":// 不在之间
				String[] wbs = value.split(",");
				sb.append(cond + "not" + sqlCompare2(wbs, objName + clomun, tableMap.get(clomunName), " ", "<=", "<="));
				break;
			// A value containing "--" collapses to "--", quotes are doubled and "%" is escaped; a
			// single space adds nothing.
			case "wl_":
				String val = value.replaceAll(".*((--)+).*", "\\-\\-").replaceAll("'", "''");
				if (!" ".equals(val))
					sb.append(cond + objName + clomun + " like '%" + val.replace("%", "\\%") + "%'");
				break;
			// This branch always uses " or " and ignores the connector segment.
			case "wo_":// or
				sb.append(" or " + sqlWhere(objName + clomun, value, tableMap.get(clomunName), 2, ""));
				break;
			// Matches the value as one item of a comma-separated column: ",a,b,c," contains ",b,".
			// Only Oracle and MySQL get a condition.
			case "wc_":
				String dataType = ConnctionData.getInstance().getDataBaseType(null, "", datasource);
				String wcVal = value.replace("'", "''");
				if ("oracle".equals(dataType)) {
					sb.append(cond + " instr(','||" + objName + clomun + "||',',','||'" + wcVal + "'||',')>0");
				} else if ("mysql".equals(dataType)) {
					sb.append(cond + " instr(concat(','," + objName + clomun + ",','),concat(',','" + wcVal + "',','))>0");
				}
				break;
			case "w!_":// 不等于
				sb.append(cond + sqlWhere(objName + clomun, value, tableMap.get(clomunName), 2, "!="));
				break;
			case "w_":
				sb.append(cond + sqlWhere(objName + clomun, value, tableMap.get(clomunName), 2, ""));
				break;
			// A value like "[u.deptId]" becomes a column reference, "col=u.dept_id", used to link
			// tables; any other value is an equality test.
			default:
				if (value.matches("\\[\\w+\\.\\w+\\]")) {
					value = value.replace("[", "").replace("]", "");
					sb.append(cond + objName + clomun + "=" + value.substring(0, value.indexOf('.'))
							+ upperCharToUnderLine(value.substring(value.indexOf('.'))) + "");
				} else {
					sb.append(cond + sqlWhere(objName + clomun, value, tableMap.get(clomunName), 2, ""));
				}
				break;
		}
		return sb.toString();
	}

	/**
	 * @param whs
	 * @param clomun
	 * @param dataType
	 * @param cond
	 * @return
	 */
	private String sqlCompare2(String[] whs, String clomun, String dataType, String cond, String oper1, String oper2) {
		// Type codes 1, 2 and 3 use numberValue, other codes quote the value. Two elements give a
		// range, or only the upper test when the first is "-"; one element gives only oper1.
		// Example: ["5"] with ">" and code "1" gives " and col>5".
		StringBuilder sql = new StringBuilder();
		if ("1".equals(dataType) || "2".equals(dataType) || "3".equals(dataType)) {
			if (whs.length > 1) {
				if (whs[0].equals("-")) {
					sql.append(cond + clomun + oper2 + numberValue(whs[1]));
				} else {
					sql.append(cond + "(" + numberValue(whs[0]) + oper1 + clomun + " and " + clomun + oper2 + numberValue(whs[1]) + ")");
				}
			} else {
				sql.append(cond + clomun + oper1 + numberValue(whs[0]));
			}
		} else {
			if (whs.length > 1) {
				if (whs[0].equals("-")) {
					sql.append(cond + clomun + oper2 + "'" + whs[1].replace("'", "''") + "'");
				} else {
					sql.append(cond + " ('" + whs[0].replace("'", "''") + "'" + oper1 + clomun + " and " + clomun + oper2 + "'" + whs[1].replace("'", "''") + "')");
				}
			} else {
				sql.append(cond + clomun + oper1 + "'" + whs[0].replace("'", "''") + "'");
			}
		}
		return sql.toString();
	}

	/**
	 * A value BigDecimal accepts is returned trimmed and unquoted, such as "12 " becoming "12" or
	 * "1e3" staying "1e3"; anything else is quoted with single quotes doubled.
	 */
	private String numberValue(String value) {
		try {
			new BigDecimal(value.trim());
			return value.trim();
		} catch (NumberFormatException e) {
			return "'" + value.replace("'", "''") + "'";
		}
	}

	/**
	 * 字符串值转为sql字面量（直接执行的sql，反斜杠与单引号都转义）
	 */
	private String sqlText(String value) {
		// Backslashes are doubled before quotes. Example: a'b becomes 'a''b'.
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Only word characters, dots, commas, whitespace and '+' may appear. Example: "create_time
	 * desc" passes, while "x;y" gives "".
	 */
	private String orderByClause(String orderBy) {
		if (Validator.isNull(orderBy) || !orderBy.matches("[\\w.,\\s+]+")) {
			return "";
		}
		return orderBy;
	}

	/**
	 * Collects keys that start with objName and end with "_"+attr. Example: "u." and "name" with
	 * keys "u.w_name" and "u.wl_name" give both. With no match the single key "u.name" is
	 * returned; the caller then reads it with prefix "name_" and so takes the equality branch.
	 */
	private String[] findClomns(String objName, String attr, Set<String> keys) {
		StringBuilder str = new StringBuilder();
		keys.forEach(key-> {
			if (key.endsWith("_" + attr) && key.startsWith(objName)) {
				str.append("," + key);
			}
		});
		if (str.length() > 1) {
			str.deleteCharAt(0);
		} else {
			str.append(objName + attr);
		}
		return str.toString().split(",");
	}

}
