/*
 * Stand-in for the Baidu map SDK's InfoWindow: a view shown on the map, with a listener for a
 * click on it (see BaiduMap.showInfoWindow). The view is added to the MapView as it is, so the
 * position is not kept.
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	private final View mView;
	final OnInfoWindowClickListener mListener;

	public InfoWindow(View view, LatLng position, OnInfoWindowClickListener listener) {
		mView = view;
		mListener = listener;
	}

	public View getView() {
		return mView;
	}
}
