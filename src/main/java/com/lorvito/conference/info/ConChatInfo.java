/*
 * Holds one message board entry as five strings (message, picture, nickname, send_date and total)
 * with plain getters and setters and no checks. Each is null until set, and total is kept as text
 * like the others.
 */
package com.lorvito.conference.info;

/**
 * 会议留言
 */
public class ConChatInfo {
	private String message;
	private String picture;
	private String nickname;
	private String send_date;
	private String total;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSend_date() {
		return send_date;
	}

	public void setSend_date(String send_date) {
		this.send_date = send_date;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}
