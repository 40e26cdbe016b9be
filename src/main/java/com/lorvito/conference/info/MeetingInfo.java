/*
 * Holds one conference of a list as strings (id, type, date_str, name and total), each null until
 * set. MeetingOptionAdapter shows name and date_str in a row.
 */
package com.lorvito.conference.info;

/**
 * 会议
 */
public class MeetingInfo {
	private String id;
	private String type;
	private String date_str;
	private String name;
	private String total;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate_str() {
		return date_str;
	}

	public void setDate_str(String date_str) {
		this.date_str = date_str;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}
