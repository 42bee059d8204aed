/*
 * Stand-in for the Baidu map SDK's BitmapDescriptorFactory: makes a BitmapDescriptor, which
 * keeps nothing of the resource.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
