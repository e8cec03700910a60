/* Stand-in for the user centre's signed-in user: ids, flags, data scopes (comma lists ending in ","), the user and its acts by ename. */
package com.norvevo.uct.common;

import com.norvevo.uct.common.entity.Act;
import com.norvevo.uct.common.entity.User;
import java.io.Serializable;
import java.util.Map;

public class LoginUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userId;
	private String userEname;
	private String orgId;
	private String deptId;
	private String sysFlag;
	private String delStatus;
	private String dataOrgIds;
	private String dataDeptIds;
	private User user;
	private Map<String, Act> actMap;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserEname() {
		return userEname;
	}

	public void setUserEname(String userEname) {
		this.userEname = userEname;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getSysFlag() {
		return sysFlag;
	}

	public void setSysFlag(String sysFlag) {
		this.sysFlag = sysFlag;
	}

	public String getDelStatus() {
		return delStatus;
	}

	public void setDelStatus(String delStatus) {
		this.delStatus = delStatus;
	}

	public String getDataOrgIds() {
		return dataOrgIds;
	}

	public void setDataOrgIds(String dataOrgIds) {
		this.dataOrgIds = dataOrgIds;
	}

	public String getDataDeptIds() {
		return dataDeptIds;
	}

	public void setDataDeptIds(String dataDeptIds) {
		this.dataDeptIds = dataDeptIds;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Map<String, Act> getActMap() {
		return actMap;
	}

	public void setActMap(Map<String, Act> actMap) {
		this.actMap = actMap;
	}
}
