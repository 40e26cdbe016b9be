/*
 * Holds a reply's success flag and msg. isSuccess returns the boxed Boolean, which is null until
 * setSuccess runs.
 */
package com.lorvito.conference.info;

/**
 * 服务器返回的消息
 */
public class JsonMsg {
	private Boolean success;
	private String msg;

	public Boolean isSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
