/*
 * Holds a hall's id, name and int icon. MapMainActivity shows name and icon, and treats the id
 * viewMap as the address row.
 */
package com.lorvito.conference.info;

/**
 * 会场
 */
public class ConHall {
	private String id;
	private String name;
	private int icon;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}
}
