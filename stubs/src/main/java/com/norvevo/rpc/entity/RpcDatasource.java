/* Stand-in for the framework's data-source record: name, type and JDBC settings of a database. */
package com.norvevo.rpc.entity;

import java.io.Serializable;

public class RpcDatasource implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dataName;
	private String databaseType;
	private String sysEname;
	private String driverClassName;
	private String jdbcUrl;
	private String jdbcUsername;
	private String jdbcPassword;
	private String datasource1;
	private String datasource2;

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	public String getSysEname() {
		return sysEname;
	}

	public void setSysEname(String sysEname) {
		this.sysEname = sysEname;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getJdbcUsername() {
		return jdbcUsername;
	}

	public void setJdbcUsername(String jdbcUsername) {
		this.jdbcUsername = jdbcUsername;
	}

	public String getJdbcPassword() {
		return jdbcPassword;
	}

	public void setJdbcPassword(String jdbcPassword) {
		this.jdbcPassword = jdbcPassword;
	}

	public String getDatasource1() {
		return datasource1;
	}

	public void setDatasource1(String datasource1) {
		this.datasource1 = datasource1;
	}

	public String getDatasource2() {
		return datasource2;
	}

	public void setDatasource2(String datasource2) {
		this.datasource2 = datasource2;
	}
}
