/*
 * Stand-in for the Baidu location SDK's LocationClientOption. LocationClient reads openGps
 * (whether the GPS provider is asked first) and addrType ("all" asks for an address); the other
 * settings are only kept.
 */
package com.baidu.location;

public class LocationClientOption {
	String prodName;
	boolean openGps;
	String coorType;
	String addrType;
	int scanSpan;
	int priority;

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Kept only: coordinates are passed on as the device gives them, without conversion. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	/** Kept only: the stand-in delivers one fix per start(), it does not repeat. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
