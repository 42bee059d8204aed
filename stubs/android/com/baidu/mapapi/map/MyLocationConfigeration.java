/*
 * Stand-in for the Baidu map SDK's MyLocationConfigeration (spelt so): how the map would show the
 * device's position. No map is drawn, so it keeps nothing.
 */
package com.baidu.mapapi.map;

public class MyLocationConfigeration {
	public enum LocationMode {
		NORMAL
	}

	public MyLocationConfigeration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
	}
}
