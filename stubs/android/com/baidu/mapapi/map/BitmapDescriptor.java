/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: an icon for the map, here only the
 * drawable resource id it was made from.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	private final int mResourceId;
	private boolean mRecycled;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	public void recycle() {
		mRecycled = true;
	}
}
