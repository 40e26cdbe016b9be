/*
 * Holds an account's description and avatar as strings, both null until their setters run.
 */
package com.lorvito.conference.info;

/**
 * 账号信息
 */
public class Account {
	private String desc;
	private String avatar;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
