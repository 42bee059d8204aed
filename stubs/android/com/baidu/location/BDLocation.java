/*
 * Stand-in for the Baidu location SDK's BDLocation: one fix delivered by LocationClient.
 * A fix that could not be made has locType 62, latitude and longitude 4.9E-324
 * (Double.MIN_VALUE), radius 0 and a null address.
 */
package com.baidu.location;

public class BDLocation {
	/** A fix from the GPS provider. */
	static final int TYPE_GPS = 61;
	/** No position could be had. */
	static final int TYPE_CRITERIA_EXCEPTION = 62;
	/** A fix from the network provider. */
	static final int TYPE_NETWORK = 161;

	private final int locType;
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final String addrStr;

	BDLocation(int locType, double latitude, double longitude, float radius, String addrStr) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.addrStr = addrStr;
	}

	/** 61 GPS, 161 network, 62 no position. */
	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	/** The address joined from the geocoder's address lines, or null when it gave none. */
	public String getAddrStr() {
		return addrStr;
	}
}
