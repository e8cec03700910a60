/* Stand-in for the framework's service result: status text, message and payload. */
package com.norvevo.api.vo;

import java.io.Serializable;

public class ResultEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String result;
	private String message;
	private Object entity;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getEntity() {
		return entity;
	}

	public void setEntity(Object entity) {
		this.entity = entity;
	}
}
