/*
 * Holds a category's id, name and selection flag. The setter takes a boolean, but getIsSelected
 * returns a Boolean that is null until first set.
 */
package com.lorvito.conference.info;

/**
 * 会议分类
 */
public class MeetingCategoryInfo {
	private String id;
	private String name;
	private Boolean isSelected;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
