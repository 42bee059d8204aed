/*
 * Stand-in for the Baidu location SDK's LocationClientOption. LocationClient reads openGps
 * (whether the GPS provider is asked first) and addrType ("all" asks for an address); the other
 * settings are ignored.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String addrType;

	public void setProdName(String prodName) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Ignored: coordinates are passed on as the device gives them, without conversion. */
	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	/** Ignored: the stand-in delivers one fix per start(), it does not repeat. */
	public void setScanSpan(int scanSpan) {
	}

	public void setPriority(int priority) {
	}
}
