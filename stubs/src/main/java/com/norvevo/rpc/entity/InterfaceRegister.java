/* Stand-in for the framework's RPC endpoint record: which bean, where (address, port) and how (callType). */
package com.norvevo.rpc.entity;

import java.io.Serializable;

public class InterfaceRegister implements Serializable {
	private static final long serialVersionUID = 1L;

	private String registerId;
	private String beanId;
	private String beanName;
	private String address;
	private String port;
	private String methodName;
	private String callType;
	private String flag;
	private String reserve1;
	private String reserve2;
	private long timestampCreate;
	private String userIdCreate;

	public String getRegisterId() {
		return registerId;
	}

	public void setRegisterId(String registerId) {
		this.registerId = registerId;
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getReserve1() {
		return reserve1;
	}

	public void setReserve1(String reserve1) {
		this.reserve1 = reserve1;
	}

	public String getReserve2() {
		return reserve2;
	}

	public void setReserve2(String reserve2) {
		this.reserve2 = reserve2;
	}

	public long getTimestampCreate() {
		return timestampCreate;
	}

	public void setTimestampCreate(long timestampCreate) {
		this.timestampCreate = timestampCreate;
	}

	public String getUserIdCreate() {
		return userIdCreate;
	}

	public void setUserIdCreate(String userIdCreate) {
		this.userIdCreate = userIdCreate;
	}
}
