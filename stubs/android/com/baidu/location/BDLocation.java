/*
 * Stand-in for the Baidu location SDK's BDLocation: one fix delivered by LocationClient.
 * A fix that could not be made has latitude and longitude 4.9E-324 (Double.MIN_VALUE),
 * radius 0 and a null address.
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final String addrStr;

	BDLocation(double latitude, double longitude, float radius, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.addrStr = addrStr;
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
