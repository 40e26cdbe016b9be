// A plain stand-in for the location service SDK: the options a LocationClient is given.
package com.baidu.location;

public class LocationClientOption {
	String coorType, addrType;
	int scanSpan;

	/**
	 * Ignored here; fixes keep platform coordinates.
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
