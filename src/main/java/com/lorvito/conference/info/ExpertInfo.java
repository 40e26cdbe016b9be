/*
 * Holds one person as strings (total, id, avatar, company, department, position, title, name and
 * friendAccount) plus an int status. ExpertListActivity keeps a list of these in its expertList
 * field, as the tests read it.
 */
package com.lorvito.conference.info;

/**
 * 专家/通讯录
 */
public class ExpertInfo {
	private String total;
	private String id;
	private String avatar;
	private String company;
	private String department;
	private String position;
	private String title;
	private String name;
	private String friendAccount;
	/**
	 * Being a primitive int, status reads 0 before setStatus runs, while every string field reads
	 * null.
	 */
	private int status;

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFriendAccount() {
		return friendAccount;
	}

	public void setFriendAccount(String friendAccount) {
		this.friendAccount = friendAccount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
