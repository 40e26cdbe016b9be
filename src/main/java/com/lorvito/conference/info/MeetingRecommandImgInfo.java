/*
 * Four strings (thumb, title, link_type and link), read and written through plain accessors with
 * no checks or conversion. Each keeps exactly the text it was given, and null before that.
 */
package com.lorvito.conference.info;

/**
 * 推荐页轮播广告
 */
public class MeetingRecommandImgInfo {
	private String thumb;
	private String title;
	private String link_type;
	private String link;

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink_type() {
		return link_type;
	}

	public void setLink_type(String link_type) {
		this.link_type = link_type;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
