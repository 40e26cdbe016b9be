/*
 * Holds an address as four strings: provice, city, area and addr. MapMainActivity joins them in
 * that order, without separators, into a geo: search.
 */
package com.lorvito.conference.info;

/**
 * 会议地址
 */
public class MapAddr {
	private String provice;
	private String city;
	private String area;
	private String addr;

	public void setProvice(String provice) {
		this.provice = provice;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getProvice() {
		return provice;
	}

	public String getCity() {
		return city;
	}

	public String getArea() {
		return area;
	}

	public String getAddr() {
		return addr;
	}
}
