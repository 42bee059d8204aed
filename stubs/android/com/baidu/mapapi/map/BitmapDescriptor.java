/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: an icon for the map. No map is drawn, so
 * it keeps nothing and recycle does nothing.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	BitmapDescriptor() {
	}

	public void recycle() {
	}
}
