/* Stand-in for the platform's service client (user centre, info release): calls go through LoadRpcService;
   getInterfaceRegister builds an endpoint from the address and port settings of a server. */
package com.norvevo.client;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.tools.ConfigUtil;

import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UctProtoclClient {
	private static final UctProtoclClient INSTANCE = new UctProtoclClient();

	public static UctProtoclClient getInstance() {
		return INSTANCE;
	}

	/** Calls bean beanId (here, or at its cached register); the reply format follows params "ParamType". */
	public ResultEntity doService(String beanId, String methodKey, Map params) {
		return LoadRpcService.service().doServiceClient(beanId, methodKey, params, null);
	}

	/** Endpoint of server sys: bean sys+"Service" at the address and port read from settings ipKey and portKey. */
	public InterfaceRegister getInterfaceRegister(String sys, String ipKey, String portKey) {
		InterfaceRegister r = new InterfaceRegister();
		r.setBeanId(sys + "Service");
		r.setAddress(ConfigUtil.getInstance().getValueByKey(ipKey));
		r.setPort(ConfigUtil.getInstance().getValueByKey(portKey));
		return r;
	}
}
