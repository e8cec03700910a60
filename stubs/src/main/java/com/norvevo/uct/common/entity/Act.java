/* Stand-in for the user centre's permission (act) bean. */
package com.norvevo.uct.common.entity;

import java.io.Serializable;

public class Act implements Serializable {
	private String actId;
	private String actEname;
	private String actCname;

	public String getActId() {
		return actId;
	}

	public void setActId(String actId) {
		this.actId = actId;
	}

	public String getActEname() {
		return actEname;
	}

	public void setActEname(String actEname) {
		this.actEname = actEname;
	}

	public String getActCname() {
		return actCname;
	}

	public void setActCname(String actCname) {
		this.actCname = actCname;
	}
}
