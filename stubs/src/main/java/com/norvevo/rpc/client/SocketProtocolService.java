/* Stand-in for the framework's socket RPC client: calls a bean at the set register's address and port,
   through LoadRpcService (a bean of this process runs here; otherwise HTTP). */
package com.norvevo.rpc.client;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.rpc.entity.InterfaceRegister;

import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SocketProtocolService {
	private InterfaceRegister register;

	public void setRegister(InterfaceRegister register) {
		this.register = register;
	}

	public ResultEntity doService(String beanId, String methodKey, Map params) {
		return LoadRpcService.service().doServiceClient(beanId, methodKey, params, register);
	}
}
