/*
 * Serializable value holder pairing a province name with an id, filled either through the
 * two-argument constructor or the setters, with toString giving both for logging.
 */
package com.lorvito.conference.info;

import java.io.Serializable;

public class WeatherProvince implements Serializable {
	private static final long serialVersionUID = 1L;
	private String Province;
	private String id;

	public String getProvince() {
		return Province;
	}

	public void setProvince(String province) {
		this.Province = province;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "WeatherProvince [Province=" + Province + ", id=" + id + "]";
	}

	public WeatherProvince() {
	}

	/**
	 * Stores both values as given, with no check for null or empty.
	 */
	public WeatherProvince(String Province, String id) {
		this.Province = Province;
		this.id = id;
	}

}
