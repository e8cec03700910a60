/*
 * Turns request parameter maps into calls on the user-center protocol client, the RPC and socket
 * services, or the Redis single-sign-on cache, and shapes what comes back for a paged UI. Each
 * public method reads a selector key ("methodCall" or "exeType") from the caller's map and edits
 * that same map in place before dispatching it, so callers see "method" added and keys such as
 * "methodCall", "pageName" and "formName" gone. Results come back either as a ResultMsg
 * flag/message pair or as a map holding "total" and "rows". All callers share one eagerly built
 * instance, and the class keeps no mutable state of its own.
 */
package com.norvevo.ius.common;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.JedisSsoUtil;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.UctCoreClient;
import com.norvevo.client.UctProtoclClient;
import com.norvevo.database.model.Page;
import com.norvevo.rpc.client.SocketProtocolService;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.NumberUtils;
import com.norvevo.tools.StrUtil;
import com.norvevo.tools.UUIDUtil;
import com.norvevo.uct.common.LoginUser;
import com.norvevo.uct.common.ToolsUtil;
import com.norvevo.uct.common.entity.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块接口请求工具类</br>
 *
 */
public class InterfaceCallUtils {
	/**
	 * Built when the class loads, so getInstance needs no locking. The private constructor keeps
	 * this the only instance.
	 */
	private static InterfaceCallUtils instance=new InterfaceCallUtils();
	private InterfaceCallUtils(){}
	
	public static InterfaceCallUtils getInstance(){
		return instance;
	}
	
	/**
	 * Defaults the selector to "userRoleData" and rewrites it as "method". A null loginUser is
	 * rejected only for the five methods in the regex, so every branch below that dereferences
	 * loginUser runs with a logged-in user. "userRightRoleData" and any other method may run
	 * anonymously, just without "createUser".
	 */
	public Object userActsAction(Map params,LoginUser loginUser){//用户授权或取消授权
		Object rtnObj=null;
		String method=StrUtil.doNull(String.valueOf(params.get("methodCall")), "userRoleData");
		params.remove("methodCall");
		params.put("method", method);
		params.remove("pageName");
		params.remove("formName");
		if(loginUser!=null)
			params.put("createUser", loginUser.getUserEname());
		else if(method.matches("(?i)userRoleData|userRightOrgData|userRightDeptData|userRightAct|orgActData"))//这些取数要用登录用户的信息
			return new ResultMsg("F","未登录！");
		if("userRoleData".equalsIgnoreCase(method)){//获取登录用户授权角色父角色信息 或者 已经授权的角色列表
			params.put("userOrgId", loginUser.getOrgId());
			params.put("sysFlag", loginUser.getSysFlag());
			ResultEntity re=UctProtoclClient.getInstance().doService("uctService","userActsAction",params);
			Map map=(Map) re.getEntity();
			// Fallback for a user whose sysFlag is "0" when the service returned no map or a total
			// of "0". Their own roles are then looked up by user name. If that lookup fails or is
			// empty, an empty map with no "total" or "rows" is returned.
			if("0".equals(loginUser.getSysFlag()) && (null==map || "0".equals(String.valueOf(map.get("total"))))){//查询该用户的角色并加载到界面上
				Map<String,Object> param=new HashMap<String, Object>();
				param.put("userEname", loginUser.getUserEname());
				ResultEntity entity=UctCoreClient.searchRoleByReflect(param);
				Map roleData=new HashMap();
				if("true".equals(entity.getResult())){
					if(!ToolsUtil.isEmpty(entity.getEntity())){
						List<Role> roles=(List<Role>)entity.getEntity();
						roleData.put("total", roles.size());
						roleData.put("rows", roles);
					}
				}
				return roleData;
			}else{
				return map;
			}
		}else if("userRightRoleData".equalsIgnoreCase(method)){//获取登录用户所有的角色信息
			ResultEntity re=UctProtoclClient.getInstance().doService("uctService","userActsAction",params);
			return re.getEntity();
		}else if("userRightOrgData".equalsIgnoreCase(method)){//获取登录用户所有的组织信息
			params.put("userOrgId", loginUser.getOrgId());
			params.put("nowOrgIds", loginUser.getDataOrgIds());
			params.put("sysFlag", loginUser.getSysFlag());
		}else if("userRightDeptData".equalsIgnoreCase(method)){//获取登录用户所有的部门信息
			params.put("nowDeptIds", loginUser.getDataDeptIds());
			params.put("sysFlag", loginUser.getSysFlag());
		}else if("userRightAct".equalsIgnoreCase(method)){//登录用户页面赋权
			// Users whose sysFlag is "1" are sent without their dept and org ids. Everyone else is
			// scoped to their own dept and org.
			if(!"1".equalsIgnoreCase(loginUser.getSysFlag())){
				params.put("nowDeptId", loginUser.getDeptId());
				params.put("userOrgId", loginUser.getOrgId());
			}	
			params.put("sysFlag", loginUser.getSysFlag());
		}else if("orgActData".equalsIgnoreCase(method)){//获取登录用户所属的组织信息
			params.put("nowOrgId", loginUser.getOrgId());
			params.put("nowSysUser", loginUser.getSysFlag());
			params.put("ParamType", "json");
			// This branch alone targets "orgAction" rather than "userActsAction", and it asks for
			// JSON output.
			ResultEntity re=UctProtoclClient.getInstance().doService("uctService","orgAction",params);
			return re.getEntity();
		}
		ResultEntity re=UctProtoclClient.getInstance().doService("uctService","userActsAction",params);
		rtnObj=re.getEntity();
		return rtnObj;
	}	
	
	/**
	 * Passes params straight to the given service and method key. For method "list" the entity is
	 * reshaped into total/rows, whether it comes back as a Page or a plain List. For any other
	 * method, the text of the entity decides between a "T" message carrying that text and an "F"
	 * message carrying the service's own message.
	 */
	public Object databaseInvoke(Map params,String serviceId,String methodKey) {
		ResultEntity re=null;
		ResultMsg msg=null;
		String method=StrUtil.doNull(String.valueOf(params.get("methodCall")), "userRoleData");
		params.remove("methodCall");
		params.put("method", method);
		params.remove("pageName");
		params.remove("formName");
		if ("createDatabase".equals(method)) {
			// A createDatabase request with no useDatasource is sent with "plateform" as its
			// datasource.
			params.put("useDatasource",StrUtil.doNull(String.valueOf(params.get("useDatasource")), "plateform"));
		}
		re=UctProtoclClient.getInstance().doService(serviceId, methodKey,params);
		if ("list".equals(method)) {
			Map<String, Object> data = new HashMap<String, Object>();
			if (!ToolsUtil.isEmpty(re.getEntity())) { // 抓取到数据时
				if (re.getEntity() instanceof Page) {
					Page pageList = (Page) re.getEntity();
					data.put("total", pageList.getCount());
					data.put("rows",pageList.getPageObjects());
				} else {
					List list=(List)re.getEntity();
					data.put("total", list.size());
					data.put("rows",list);
				}
			} else { // 没抓取到数据时
				// With no data, total is the string "0" and no "rows" key is set, unlike the
				// numeric totals in the other branches.
				data.put("total", "0");
			}
			return data;
		}else{
			if(StrUtil.isNotNull(String.valueOf(re.getEntity()))){
				msg=new ResultMsg("T", String.valueOf(re.getEntity()));
			}else{
				msg=new ResultMsg("F", re.getMessage());
			}
			return msg;
		}
	}

	/**
	 * Starts from a failure message, so any reply code other than "OK" returns "短信发送失败" unchanged.
	 */
	public Object sendSmsCode(Map params){//发送验证码
		ResultMsg msg=new ResultMsg("F", "短信发送失败");
		String templateIndex=StrUtil.doNull(String.valueOf(params.get("templateIndex")), "0");
		String mobile=String.valueOf(params.get("mobile"));
		String userEmail=String.valueOf(params.get("userEmail"));
		if(StrUtil.isNull(mobile)){
			msg=new ResultMsg("F",StrUtil.doNull("手机号码不能为空！", "请求的Action地址未定义"));
			return msg;
		}
		//生成6位验证码
		String codeNo=UUIDUtil.getRandomStr("1", 6, 'a');
		//调用短信接口
		Map<String,String> resultSmsMap=CommonUtils.sendSmsByCache(mobile,codeNo,String.valueOf(params.get("sysEname")),templateIndex);
		String resultCode=resultSmsMap.get("code");
		if("OK".equals(resultCode)){
			String content="验证码已发送至您的手机上";
			// When the SMS result reports sms_code_start as "F", the code itself is appended to
			// the reply, e.g. "验证码已发送至您的手机上[123456]".
			if("F".equals(resultSmsMap.get("sms_code_start"))){
				content=content+"["+codeNo+"]";
			}
			msg=new ResultMsg("T", content);
			//写入到缓存
			CommonUtils.addCache("mobile_obj_"+mobile,codeNo,Integer.parseInt(StrUtil.doNull(CommonUtils.getConfigVal("expireTime"), "1200")));
		}
		if(StrUtil.isNotNull(userEmail)){
		}
		return msg;
	}	

	/**
	 * "del" removes one session and "delAll" removes every session except the caller's. Any other
	 * methodCall lists sessions a page at a time. Each session lives both as a cache object and as
	 * an entry in the spaceName list, so every removal clears both.
	 */
	public Object sendSSOMsg(Map params,String tokenId){
		ResultMsg rmsg=null;
		String method=StrUtil.doNull(String.valueOf(params.get("methodCall")), "del");
		String spaceName=String.valueOf(params.get("spaceName"));
		if("del".equals(method)){	//删除用户信息，并且更新到缓存
			rmsg=new ResultMsg("F", "操作失败,请重试!");
			String id=String.valueOf(params.get("id"));
			if(StrUtil.isNotNull(id)){
				// A session id equal to the caller's token is refused with flag "H", so a user
				// cannot log themselves out this way.
				if(id.equals(tokenId)){//不能将自己的踢出去
					rmsg.setFlag("H");
					rmsg.setMsg("不能将自己踢出");
					return rmsg;
				}
				//根据id在list中找出对应记录,删除缓存中的对应对象，更新list中的对应对象
				JedisSsoUtil.getInstance().removeCacheObject(spaceName+"_"+id);
				JedisSsoUtil.getInstance().delListInfo(spaceName, id);
				rmsg.setFlag("T");
				rmsg.setMsg("删除成功");
			}
			return rmsg;
		}else if("delAll".equals(method)){//清理所有的登录，并且清空缓存
			rmsg=new ResultMsg("F", "操作失败,请重试!");
			String myCacheKey="loginToken_"+tokenId;
			List<String> keys=JedisSsoUtil.getInstance().getListForSpaceKey(spaceName,0,0);
			if(!Validator.isEmpty(keys)){			
				// The key is dropped from the fetched list only, so the caller's own "loginToken_"
				// entry survives the purge below.
				keys.remove(myCacheKey);//删除自己
				int count=keys.size();
				for(int i=0;i<count;i++) {
					String key=keys.get(i);
					JedisSsoUtil.getInstance().removeCacheObject(key);
					JedisSsoUtil.getInstance().delListInfo(spaceName, key);
				}
			}
			rmsg.setFlag("T");
			rmsg.setMsg("删除成功");
			return rmsg;
		}
		//-----------------------以下处理为获取所有的用户情况---------------------------------------------
		int count=0;
		Map<String,Object> mapData=new HashMap<String,Object>();
		List<Object> pageRows=new ArrayList<Object>();
		int pageInt=NumberUtils.getInt(String.valueOf(params.get("page")),1);
		int rowsInt=NumberUtils.getInt(String.valueOf(params.get("rows")), 15);
		List<String> keys=JedisSsoUtil.getInstance().getListForSpaceKey(spaceName,0,0);
		if(!Validator.isEmpty(keys)){
			count=keys.size();
		}			
		// Page count rounds up, and an out-of-range page is clamped to the last one. With 31 keys
		// and 15 rows, pageCount is 3. A request for page 5 becomes page 3, startIndex is 30, and
		// exactly one row is read.
		if(count>0){//页数
			int pageCount=0;
			if (count%rowsInt==0) {
				pageCount=count/rowsInt;
			} else {
				pageCount=count/rowsInt+1;
			}
			if (pageInt>pageCount)	pageInt=pageCount;
			int startIndex=(pageInt-1)*rowsInt;			
			for (int i=startIndex;i<count && i<(pageInt)*rowsInt && pageInt>0;i++) {
				String key=keys.get(i);
				Object obj=JedisSsoUtil.getInstance().getCacheObjectByKey(key);
				// A list key whose cache object has expired is pruned from the list and left out
				// of rows. Total still counts it, because count was taken before the loop.
				if(obj==null){//强制删除list中与缓存不一致的数据
					JedisSsoUtil.getInstance().delListInfo(spaceName,key);
				}
				if(null!=obj)	pageRows.add(JedisSsoUtil.getInstance().getCacheObjectByKey(key));
			}
		}
		mapData.put("total", count);
		mapData.put("rows", pageRows);
		return mapData;
	}
	

	/**
	 * 根据任务模型类型操作定时任务
	 * @param params 参数
	 * @param modelTypes 模型类型（i_,d_,u_,l_）
	 * @return 执行结果
	 */
	public Object taskInvoke(Map params,String modelTypes){
		String exeType=String.valueOf(params.get("exeType"));
		if("start".equalsIgnoreCase(exeType) || "stop".equalsIgnoreCase(exeType)){
			//尝试通过socket互动
			params.put("method", exeType);
			String exeIp = ConfigUtil.getInstance().getValueByKey("task.exe.ip");
			ResultEntity re=null;
			if(StrUtil.isNotNull(exeIp)){//存在配置
				// With a configured executor address, the method looks for a registered
				// taskService entry at that address with call type "socket". It returns "请求接口不可用"
				// if no taskService entries are registered at all.
				List<InterfaceRegister> list=(List<InterfaceRegister>)LoadCacheFactory.getInstance().getCacheManager("").getCacheCloneByKey("interfaceRegister_taskService");
				if(Validator.isEmpty(list))
					return new ResultMsg("F","请求接口不可用");
				InterfaceRegister register=null;
				for(InterfaceRegister item:list){
					if(exeIp.equals(item.getAddress()) && "socket".equals(item.getCallType())){
						register=item;
						break;
					}
				}
				if(register!=null){
					SocketProtocolService socketService=new SocketProtocolService();
					socketService.setRegister(register);
					re=socketService.doService("taskService", "timeTaskAction", params);
					
				}
			}
			// Falls back to the RPC dispatcher when no address is configured or no matching socket
			// register was found.
			if(re==null){//则通过服务类型进行请求调度
				re=LoadRpcService.service().doService("taskService", "timeTaskAction", "xml", params, null);
			}
			if(StrUtil.isNotNull(String.valueOf(re.getEntity()))){
				return new ResultMsg("T", String.valueOf(re.getEntity()));
			}else{
				return new ResultMsg("F", re.getMessage());
			}
		}else{
			String method="list";
			// Prefix checks run in order, so "loadCache" is chosen only when modelTypes starts
			// with none of "i_", "u_" or "d_". Any other case lists tasks.
			if(modelTypes.startsWith("i_") || modelTypes.startsWith("u_")){//数据的新增或更新
				method="save";
			}else if(modelTypes.startsWith("d_")){//数据的删除
				method="del";
			}else if("loadCache".equals(exeType)){//加载缓存
				method="loadCache";
			}
			params.put("method", method);
			ResultEntity	re=LoadRpcService.service().doService("rpcService", "taskTimerAction", "xml", params, null);
			// Page and List entities are normalized to total/rows. A Map entity passes through
			// unchanged, and anything else becomes a ResultMsg.
			if(re.getEntity() instanceof Page){
				Map<String,Object> mapData=new HashMap<String,Object>();
				Page page=(Page)re.getEntity();
				mapData.put("total", page.getCount());
				mapData.put("rows", page.getPageObjects());
				return mapData;
			}else if(re.getEntity() instanceof List){
				Map<String,Object> mapData=new HashMap<String,Object>();
				List list=(List)re.getEntity();
				mapData.put("total", list.size());
				mapData.put("rows", list);
				return mapData;
			}else if(re.getEntity() instanceof Map){
				return re.getEntity();
			}else{
				if(StrUtil.isNotNull(String.valueOf(re.getEntity()))){
					return new ResultMsg("T", String.valueOf(re.getEntity()));
				}else{
					return new ResultMsg("F", re.getMessage());
				}
			}
		}
	}
}
