/*
 * Shared controller base that turns an HTTP request into a flat String parameter map, sends it to
 * a data service and writes the result back as JSON or JSONP. getParameterMap reads either a JSON
 * body through json2Map or the form parameters, joining repeated or listed values with -#-.
 * doSelectData runs the cacheReqParam and setReqParam adapters, calls doIusService with method key
 * dymicSql, and shapes the ResultEntity through getListData or getResultEntityData depending on
 * the data type. doIusService picks a local ApiService, an RPC bean or the audit service, filling
 * the static defService and the iusService field lazily on first use so later calls reuse them.
 */
package com.norvevo.ius.controller;

import com.alibaba.fastjson.JSON;
import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.database.model.Page;
import com.norvevo.ius.common.BodyReaderHttpServletRequestWrapper;
import com.norvevo.ius.common.annotion.BeanFactory;
import com.norvevo.ius.common.connectors.impl.AdapterFactory;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.RequestTools;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.LoginUser;
import com.norvevo.uct.common.PBOSSOTools;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.RequestMapping;

public abstract class BaseAction {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Optional; when no bean is injected, doIusService looks up the default data source's bean in
	 * the Spring context and stores it here for later calls.
	 */
	@Autowired(required = false)
	@Qualifier("iusService")
	protected ApiService iusService;

	/**
	 * Bean id of the default data source, computed on the first doIusService call; being static,
	 * the value is shared by every controller that extends this class.
	 */
	protected static String defService;

	/**
	 * 获取当前登录人员信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	protected LoginUser getLoginUser(HttpServletRequest request, HttpServletResponse response) {
		return BeanFactory.getInstance().getLoginUser(request);
	}

	/**
	 * 前台页面未登录跳出登录页面
	 * 
	 * @param req
	 * @param resp
	 * @param msg
	 * @throws IOException
	 */
	protected void gotoLogin(HttpServletRequest req, HttpServletResponse resp, String msg) throws IOException {
		// StrUtil.doNull supplies the default not-logged-in text when msg is absent, and the
		// callback parameter lets JSONP callers receive the same failure object.
		ResultMsg rmsg = new ResultMsg("F", StrUtil.doNull(msg, "您还没有登录，请您先登录再进行相应操作"));
		JSONObject json = JSONObject.fromObject(rmsg);
		outputJson(json.toString(), resp, req.getParameter("callback"));
	}

	/**
	 * 输出错误信息
	 * 
	 * @param req
	 * @param resp
	 * @param errors 错误信息
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void gotoErrorPage(HttpServletRequest req, HttpServletResponse resp, String errors)
			throws IOException, ServletException {
		// Same failure shape as gotoLogin, but the message is also logged before it is written.
		ResultMsg rmsg = new ResultMsg("F", StrUtil.doNull(errors, "请求的Action地址未定义"));
		JSONObject json = JSONObject.fromObject(rmsg);
		log.info(json.toString());
		outputJson(json.toString(), resp, req.getParameter("callback"));
	}

	/**
	 * 输出到JSON字符串
	 * 
	 * @param json
	 * @param response
	 * @param callback
	 * @throws IOException
	 */
	protected void outputJson(String json, HttpServletResponse response, String callback) throws IOException {// 直接输出json到前端
		// When json fails StrUtil.isNotNull, nothing is written and the response gets no body.
		if (StrUtil.isNotNull(json)) {
			response.setCharacterEncoding("UTF-8");// 取得输出流之前设定编码，否则中文乱码
			PrintWriter out = response.getWriter();
			// Without a callback the JSON is sent as it is, with CORS headers allowing GET and
			// POST from any origin.
			if (StrUtil.isNull(callback)) {
				response.setContentType("text/html;charset=UTF-8");
				response.setHeader("Access-Control-Allow-Origin", "*");
				response.setHeader("Access-Control-Allow-Methods", "POST,GET");
				response.setHeader("Access-Control-Allow-Credentials", "true");// 指定允许其他域名访问
				out.print(json);
			} else {
				response.setContentType("application/javascript");
				// 回调函数名只保留合法标识符字符，防止脚本注入
				String safeCallback = callback.replaceAll("[^\\w$.]", "");
				// For example a callback of cb(1) is reduced to cb1, producing cb1({...}).
				out.print(safeCallback + "(" + json + ")");
			}
			// The writer is flushed and closed here, so callers cannot write more to this response
			// afterwards.
			out.flush();
			out.close();
		}

	}

	/**
	 * 执行反射调用
	 * 
	 * @param queryclass
	 * @param request
	 * @param response
	 * @param uri
	 * @param doCode
	 * @return
	 * @throws NullPointerException
	 * @throws SecurityException
	 */
	protected Method doInvoke(Class queryclass, HttpServletRequest request, HttpServletResponse response,
			String uri, String doCode) throws NullPointerException, SecurityException {
		// getMethods returns public methods, inherited ones included; each method's first
		// RequestMapping value is compared with uri + doCode, so uri "/user/" and doCode "list"
		// match a mapping of "/user/list".
		Method[] methods = queryclass.getMethods();
		Method method = null;
		String mappingPath = uri + doCode;
		if (methods != null) {
			int count = methods.length;
			for (int i = 0; i < count; i++) {
				if (methods[i].isAnnotationPresent(RequestMapping.class)) {
					RequestMapping rm = methods[i].getAnnotation(RequestMapping.class);
					String val = rm.value()[0];
					if (val.equals(mappingPath)) {
						method = methods[i];
						break;
					}
				}
			}
		}

		// Returns null when no mapping matches; further paths listed in a mapping are never
		// compared.
		return method;
	}

	/**
	 * 列表数据设置
	 * 
	 * @param entity
	 * @param datas
	 */
	@SuppressWarnings("rawtypes")
	protected void getListData(ResultEntity entity, Map<String, Object> datas) {
		// flag starts as T and only the null-entity and "F" branches change it to F; total holds
		// the count or size in most branches but the string "0" or "1" in the plain-map, "F" and
		// single-object cases.
		datas.put("flag", "T");
		if (null == entity.getEntity()) {
			datas.put("flag", "F");
			datas.put("msg", entity.getMessage());
		} else if (entity.getEntity() instanceof Page) {
			Page page = (Page) entity.getEntity();
			datas.put("total", page.getCount());
			datas.put("rows", page.getPageObjects());
		} else if (entity.getEntity() instanceof List) {
			List list = (List) entity.getEntity();
			datas.put("total", list.size());
			datas.put("rows", list);
			datas.put("msg", StrUtil.doNull(entity.getMessage(), entity.getResult()));
		} else if (entity.getEntity() instanceof JSONArray) {
			JSONArray list = (JSONArray) entity.getEntity();
			datas.put("total", list.size());
			datas.put("rows", list);
			datas.put("msg", StrUtil.doNull(entity.getMessage(), entity.getResult()));
		} else if (entity.getEntity() instanceof Map) {
			Map map = (Map) entity.getEntity();
			// A map carrying pageObjects is treated as a serialised page, using its count and
			// pageObjects entries.
			if (map.containsKey("pageObjects")) {
				datas.put("total", map.get("count"));
				datas.put("rows", map.get("pageObjects"));
			} else {
				// Other maps become the rows themselves, or an empty list when the map is empty,
				// with total the string "0".
				if (map.isEmpty()) {
					datas.put("rows", new ArrayList());
				} else {
					datas.put("rows", entity.getEntity());
				}
				datas.put("total", "0");
			}
		} else if (entity.getEntity() instanceof String && "F".equals(String.valueOf(entity.getEntity()))) {
			List list = new ArrayList(0);
			datas.put("total", "0");
			datas.put("rows", list);
			datas.put("flag", "F");
			datas.put("msg", entity.getMessage());
		} else {
			// Any other entity, such as a single record, is wrapped in a one-element list with
			// total "1".
			List list = new ArrayList(1);
			list.add(entity.getEntity());
			datas.put("total", "1");
			datas.put("rows", list);
		}
	}

	protected Map<String, Object> getResultEntityData(ResultEntity entity) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (entity == null) {
			result.put("flag", "F");
			result.put("msg", "操作失败");
		} else {
			// flag is T when the result text is 查询成功 or T, or is true while the entity is not the
			// string F; several branches below force it to T regardless.
			if ("查询成功".equals(entity.getResult())
					|| ("true".equals(entity.getResult()) && !"F".equals(String.valueOf(entity.getEntity())))
					|| "T".equals(entity.getResult())) {
				result.put("flag", "T");
			} else {
				result.put("flag", "F");
			}
			// msg uses the message when present, with the result text passed to StrUtil.doNull as
			// the fallback.
			result.put("msg", StrUtil.doNull(StrUtil.isNull(entity.getMessage()) ? "" : entity.getMessage(),
					entity.getResult()));

			if (entity.getEntity() instanceof Page) {
				result.put("flag", "T");
				Page page = (Page) entity.getEntity();
				result.put("total", page.getCount());
				// View responses keep at most the first record: a page whose count exceeds one is
				// cut to a one-element rows list, while total still reports the full count.
				if (page.getCount() > 1) {
					result.put("rows", page.getPageObjects().subList(0, 1));
				} else {
					result.put("rows", page.getPageObjects());
				}
			} else if (entity.getEntity() instanceof List) {
				List list = (List) entity.getEntity();
				result.put("flag", "T");
				result.put("total", list.size());
				if (list.size() > 1) {
					result.put("rows", list.subList(0, 1));
				} else {
					result.put("rows", list);
				}
			} else if (entity.getEntity() instanceof JSONArray) {
				// Unlike the Page and List cases, a JSONArray keeps the flag decided from the
				// result text and replaces msg with message-or-result.
				JSONArray list = (JSONArray) entity.getEntity();
				result.put("total", list.size());
				if (list.size() > 1) {
					result.put("rows", list.subList(0, 1));
				} else {
					result.put("rows", list);
				}
				result.put("msg", StrUtil.doNull(entity.getMessage(), entity.getResult()));
			} else if (entity.getEntity() instanceof DataMap) {
				result.put("flag", "T");
				if (entity.getEntity() != null) {
					result.put("total", 1);
				} else {
					result.put("total", 0);
				}
				result.put("result", entity.getEntity());
			} else if (entity.getEntity() instanceof HashMap) {
				result.put("flag", "T");
				result.put("total", 1);
				result.put("ids", entity.getEntity());
				result.put("result", entity.getEntity());
			} else if (entity.getEntity() instanceof ResultEntity) {
				// A nested ResultEntity is unwrapped one level: total and result describe its
				// inner entity.
				ResultEntity data = (ResultEntity) entity.getEntity();
				result.put("flag", "T");
				if (data.getEntity() != null) {
					result.put("total", 1);
				} else {
					result.put("total", 0);
				}
				result.put("result", data.getEntity());
			} else {
				// Any other entity, or none, keeps the flag from the result text; total is 1 or 0
				// depending on whether an entity exists.
				if (entity.getEntity() != null) {
					result.put("total", 1);
				} else {
					result.put("total", 0);
				}
				result.put("result", entity.getEntity());
			}
		}
		log.info("getResultEntityData->" + result.toString());
		return result;
	}

	protected Map<String, String> getParameterMap(HttpServletRequest request) throws IOException {
		// A map already stored in the requestParams attribute is returned as it is, so later
		// callers share that same map instance.
		if (request.getAttribute("requestParams") != null) {
			return (Map<String, String>) request.getAttribute("requestParams");
		}
		Map<String, String> map = new HashMap<String, String>();
		// defaultParams seed the form-parameter result; request values overwrite them on equal
		// keys.
		if (request.getAttribute("defaultParams") != null) {
			map.putAll((Map<String, String>) request.getAttribute("defaultParams"));
		}
		String ifBatch = StrUtil.doNull(request.getParameter("ifBatch"), "F");// 是否批量提交
		BodyReaderHttpServletRequestWrapper req = new BodyReaderHttpServletRequestWrapper(request);
		String messages;
		messages = IOUtils.toString(req.getInputStream(), "UTF-8");
		// A body starting with { or [{ is parsed as JSON instead of form parameters; the
		// defaultParams copied above are not part of that result.
		if (StrUtil.isNotNull(messages) && (messages.startsWith("{") || messages.startsWith("[{"))) {
			return json2Map(req, messages);
		}
		String reqIp = RequestTools.getIp(request);
		// Client-IP and sysPass are set after the defaults, so they replace default entries of the
		// same names, and request parameters with those names replace them in turn.
		map.put("Client-IP", reqIp);
		map.put("sysPass", ConfigUtil.getInstance().interfacePass());
		Map<String, String> batchObjMap = new HashMap<String, String>();
		// Object names that have a .splitAttr parameter are collected only when ifBatch is exactly
		// T.
		if ("T".equals(ifBatch)) {// 如果是批量处理，动态获取有几类数据（）
			batchObjMap.putAll(getChildBatchObjName(req.getParameterMap().entrySet()));
		}
		Map<String, String[]> reqMap = req.getParameterMap();
		reqMap.forEach((key, val) -> {
			if ("ifBatch".equalsIgnoreCase(key)) {
				return;
			}
			StringBuilder value = new StringBuilder();
			if (val instanceof String[]) {
				String[] vls = val;// 如果是单个实体类
				// In single mode only the first value of a repeated parameter is kept.
				if ("F".equalsIgnoreCase(ifBatch)) {
					value.append(vls[0]);
				} else {
					// In any other mode values are joined with -#-, so user.name=a and user.name=b
					// give "a-#-b"; StrUtil.doNull with "_" fills each position except the last
					// value of a dotted key whose object has no .splitAttr entry, which is
					// appended raw.
					for (int i = 0; i < vls.length; i++) {
						if (i == vls.length - 1) {
							if (key.indexOf('.') > -1) {
								String fieldObjname = key.split("\\.")[0];
								if (!batchObjMap.containsKey(fieldObjname)) {
									value.append(vls[i]);
								} else {
									value.append(StrUtil.doNull(vls[i], "_"));
								}
							} else {
								value.append(StrUtil.doNull(vls[i], "_"));
							}
						} else {
							value.append(StrUtil.doNull(vls[i], "_") + "-#-");
						}
					}
				}
			} else {
				value.append(val);
			}
			// An empty value is dropped, unless the key contains s_ anywhere, in which case it is
			// stored as "is null".
			if (value.length() > 0) {
				map.put(key, value.toString());
			} else if (key.indexOf("s_") != -1) {
				map.put(key, "is null");
			}
		});
		return map;
	}

	protected Map<String, String> json2Map(HttpServletRequest request, String jsonStr) throws IOException {
		Map<String, String> paramMap = new HashMap<>();
		// Client-IP and sysPass are added first, as in the form path.
		String reqIp = RequestTools.getIp(request);
		paramMap.put("Client-IP", reqIp);
		paramMap.put("sysPass", ConfigUtil.getInstance().interfacePass());
		// 对象数组与列表中的对象一样处理（属性值以-#-连接），只是没有对象名前缀
		Map<String, Object> json = jsonStr.startsWith("[") ? Collections.singletonMap("", JSON.parseArray(jsonStr))
				: JSON.parseObject(jsonStr);
		json.forEach((key, val) -> {
			// A list under key user holding {id:1} and {id:2} yields user.id = "1-#-2"; a field
			// absent from some objects gets fewer joined values, so positions line up only when
			// every object has the same fields.
			if (val instanceof List) {
				List list = (List) val;
				list.stream().forEach((item) -> {
					if (!(item instanceof Map)) {// 普通值的列表，值以-#-连接
						paramMap.put(key, (paramMap.containsKey(key) ? paramMap.get(key) + "-#-" : "") + String.valueOf(item));
						return;
					}
					Map<String, Object> objMap = (Map<String, Object>) item;
					objMap.forEach((innerKey, innerVal) -> {
						// For a top-level array the key is empty, so field names get no prefix.
						String keys = (key.isEmpty() ? "" : key + ".") + innerKey;
						StringBuilder values = new StringBuilder();
						if (paramMap.containsKey(keys)) {
							values.append(paramMap.get(keys) + "-#-");
						}
						values.append(String.valueOf(innerVal));
						paramMap.put(keys, values.toString());
					});
				});
			} else if (val instanceof Map) {
				// Nested objects are flattened one level to key.innerKey; deeper values are stored
				// as their String.valueOf text.
				Map<String, Object> reqMap = (Map<String, Object>) val;
				reqMap.forEach((innerKey, innerVal) -> {
					String keys = key + "." + innerKey;
					paramMap.put(keys, String.valueOf(innerVal));
				});
			} else {
				// Scalars are stored as text; an empty one is dropped unless its key contains s_,
				// matching the "is null" rule of the form path.
				String value = String.valueOf(val);
				if (StrUtil.isNotNull(value)) {
					paramMap.put(key, value);
				} else if (key.indexOf("s_") != -1) {
					paramMap.put(key, "is null");
				}
			}
		});
		return paramMap;
	}

	/**
	 * 获取批量提交的实体类名称
	 * 
	 * @param entrySet
	 * @return
	 */
	private Map<String, String> getChildBatchObjName(Set entrySet) {
		Iterator it = entrySet.iterator();
		Map<String, String> batchObjMap = new HashMap<>();
		// 判断提交数据是不是多个实体类批量提交（如果是查询的ifBatch,查询时为了合并数据区分是什么关系
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String keys = String.valueOf(entry.getKey());
			if (keys.endsWith(".splitAttr")) {
				// split takes a regular expression, so the dot matches any character;
				// user.splitAttr yields user, stored with its full key.
				String objName = keys.split(".splitAttr")[0];
				batchObjMap.put(objName, keys);
			}
		}
		return batchObjMap;
	}

	public void setIusService(ApiService iusService) {
		this.iusService = iusService;
	}

	/**
	 * 根据执行的对象执行对应数据源的服务
	 * 
	 * @param vo
	 * @return
	 */
	protected ResultEntity doIusService(ParamsVo vo) {
		String dataSource = vo.getParamsToStr("datasource");
		// defService is filled once from the default data source key and then reused by every
		// later call.
		if (StrUtil.isNull(defService)) {
			defService = getBeanId(DynamicDataSource.getInstance().getDefaultDataSourceKey());
		}
		String modelTypes = vo.getParamsToStr("modelTypes");
		// 日志接口调用审计服务
		if (StrUtil.isNotNull(modelTypes) && modelTypes.indexOf("_uctLog") > -1) {
			// Requests whose modelTypes contain _uctLog go to the auditService RPC bean in json
			// format before any data source is considered.
			return LoadRpcService.service().doService("auditService", vo.getMethodKey(), "json", vo.getParams(), null);
		}
		String beanId = getBeanId(dataSource);
		// A data source mapping to a bean other than the default is called over RPC in xml format:
		// that bean when an interfaceRegister_ entry for it is cached, otherwise iusService. For
		// example datasource cms maps to websiteService, which differs from a default of
		// iusService.
		if (!defService.equals(beanId) && StrUtil.isNotNull(dataSource)) {
			beanId = isExites(beanId) ? beanId : "iusService";
			return LoadRpcService.service().doService(beanId, vo.getMethodKey(), "xml", vo.getParams(), null);
		} else {
			// No data source, or one mapping to the default bean, runs locally; a missing
			// iusService is fetched from the Spring context by defService and kept, and if that
			// lookup returns null the call goes over RPC to iusService instead.
			if (null == iusService) {
				Object obj = SpringContextLoader.getBean(defService);
				if (obj == null) {
					return LoadRpcService.service().doService("iusService", vo.getMethodKey(), "xml", vo.getParams(),
							null);
				}
				iusService = (ApiService) obj;
			}
			return iusService.doService(vo);
		}
	}

	/**
	 * 获取页面上必须的变量赋值
	 * 
	 * @param request
	 * @return
	 */
	protected Map getDefaultDataMap(HttpServletRequest request) {
		Map<String, Object> parmMap = new HashMap<>();
		// The user comes from PBOSSOTools here, whereas getLoginUser reads it through BeanFactory.
		LoginUser loginUser = PBOSSOTools.getLoginUser(request);
		Map<String, String> mapConfig = new HashMap<>();
		Map cfMap = ConfigUtil.getInstance().getLocalByKey("config.properties");
		if (cfMap != null) {
			mapConfig.putAll(cfMap);
		}
		parmMap.put("config", mapConfig);
		parmMap.put("loginUser", loginUser);
		parmMap.put("ctx", request.getContextPath());
		// A new random formToken is generated on every call.
		parmMap.put("formToken", UUID.randomUUID().toString());
		return parmMap;
	}

	/**
	 * 获取数据源对应的BeanId
	 * 
	 * @param datasourceName
	 * @return
	 */
	protected String getBeanId(String datasourceName) {
		String beanId = null;
		// A null or empty name gives null; cms maps to websiteService, plateform and default to
		// iusService, and any other name gets a Service suffix, so erp becomes erpService.
		if (StrUtil.isNotNull(datasourceName)) {
			if ("cms".equals(datasourceName)) {
				beanId = "websiteService";
			} else if ("plateform".equals(datasourceName) || "default".equals(datasourceName)) {
				beanId = "iusService";
			} else {
				beanId = datasourceName + "Service";
			}
		}
		return beanId;
	}

	/**
	 * 返回查询结果信息
	 * 
	 * @param request
	 * @param response
	 * @param dataType 返回数据的类型view，list,info
	 * @param params   查询参数
	 * @return
	 */
	protected Object doSelectData(HttpServletRequest request, HttpServletResponse response, String dataType,
			Map<String, String> params) {
		// resultType defaults to objInfo through StrUtil.doNull, and resultObjType is list only
		// for the list data type, obj otherwise.
		params.put("resultType", StrUtil.doNull(request.getParameter("resultType"), "objInfo"));
		if (!"list".equals(dataType)) {
			params.put("resultObjType", "obj");
		} else {
			params.put("resultObjType", "list");
		}
		// 前置适配器处理参数，命中缓存时直接返回缓存数据
		params = AdapterFactory.getInstance().getReqParamForBefor("cacheReqParam,setReqParam", params, request,
				response);
		// Adapters report failures through execptionMsg; in that case a failure JSON is returned
		// and no service is called.
		String execptionMsg = String.valueOf(params.get("execptionMsg"));// 获取前置适配器的异常错误信息
		if (StrUtil.isNotNull(execptionMsg)) {
			ResultMsg msg = new ResultMsg("F", execptionMsg);
			JSONObject json = JSONObject.fromObject(msg);
			return json;
		}
		// A cache hit placed by the adapters under sys-cache-data is returned without calling the
		// service.
		if (params.containsKey("sys-cache-data")) {
			return params.get("sys-cache-data");
		}
		ParamsVo vo = new ParamsVo();
		vo.setParams(params);
		vo.setMethodKey("dymicSql");
		ResultEntity entity = doIusService(vo);
		// info returns the raw entity, but a missing entity or a String entity becomes a failure
		// message.
		if ("info".equals(dataType)) {
			JSONObject json = null;
			if (null == entity.getEntity()) {
				log.info("获取失败：" + entity.getMessage());
				json = JSONObject.fromObject(new ResultMsg("F", entity.getMessage()));
				return json;
			}
			if (entity.getEntity() instanceof String) {
				ResultMsg msg = new ResultMsg("F", entity.getMessage());
				json = JSONObject.fromObject(msg);
				return json;
			}
			return entity.getEntity();
		} else if ("view".equals(dataType)) {
			return getResultEntityData(entity);
		} else {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			if (null == entity.getEntity()) {
				log.info("获取失败：" + entity.getMessage());
			} else {
				// dealFlag T is added only when an entity exists and sqlKeyId is RelationByProId.
				if ("RelationByProId".equals(request.getParameter("sqlKeyId"))) {
					resultMap.put("dealFlag", "T");
				}
			}
			getListData(entity, resultMap);
			return resultMap;
		}
	}

	private boolean isExites(String beanId) {
		// A bean id counts as registered when the cache manager holds an interfaceRegister_ entry
		// for it.
		return LoadCacheFactory.getInstance().getCacheManager("")
				.checkCacheObject("interfaceRegister_" + beanId);
	}
}
