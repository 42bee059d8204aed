/*
 * Stand-in for the Baidu map SDK's Marker: a marker on a BaiduMap, made by addOverlay from
 * MarkerOptions. It keeps the options' position and title.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	private final BaiduMap mMap;
	private final LatLng mPosition;
	private final String mTitle;

	Marker(BaiduMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.position;
		mTitle = options.title;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	/** Takes the marker off its map. */
	public void remove() {
		mMap.removeMarker(this);
	}
}
