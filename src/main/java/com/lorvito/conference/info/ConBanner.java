/*
 * Holds a banner's pic_path and title beside errorCode and errorMsg in one object. All four are
 * unchecked strings, null until their setters run.
 */
package com.lorvito.conference.info;

/**
 * 会议主页banner
 */
public class ConBanner {
	private String pic_path;
	private String title;
	private String errorCode;
	private String errorMsg;

	public String getPic_path() {
		return pic_path;
	}

	public void setPic_path(String pic_path) {
		this.pic_path = pic_path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
