/*
 * Stand-in for the Baidu map SDK's Projection: converts between positions and MapView pixels
 * around the map's centre, with 256 * 2^zoom pixels for 360 degrees on both axes (a flat
 * approximation; no map is drawn).
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
	private final BaiduMap mMap;

	Projection(BaiduMap map) {
		mMap = map;
	}

	private double pixelsPerDegree() {
		return 256.0 * Math.pow(2.0, mMap.getZoom()) / 360.0;
	}

	public Point toScreenLocation(LatLng position) {
		LatLng target = mMap.getTarget();
		double scale = pixelsPerDegree();
		int x = mMap.getViewWidth() / 2 + (int) Math.round((position.longitude - target.longitude) * scale);
		int y = mMap.getViewHeight() / 2 - (int) Math.round((position.latitude - target.latitude) * scale);
		return new Point(x, y);
	}

	public LatLng fromScreenLocation(Point point) {
		LatLng target = mMap.getTarget();
		double scale = pixelsPerDegree();
		double longitude = target.longitude + (point.x - mMap.getViewWidth() / 2) / scale;
		double latitude = target.latitude - (point.y - mMap.getViewHeight() / 2) / scale;
		return new LatLng(latitude, longitude);
	}
}
