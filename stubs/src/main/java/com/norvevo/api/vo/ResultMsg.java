/* Stand-in for the framework's short reply: a flag ("T", "F", "H") and a message. */
package com.norvevo.api.vo;

import java.io.Serializable;

public class ResultMsg implements Serializable {
	private static final long serialVersionUID = 1L;

	private String flag;
	private String msg;

	public ResultMsg(String flag, String msg) {
		this.flag = flag;
		this.msg = msg;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
