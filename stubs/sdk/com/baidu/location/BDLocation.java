// A plain stand-in for the location service SDK: one fix with its province and city.
package com.baidu.location;

public class BDLocation {
	double latitude, longitude;
	String province, city;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}
}
