/*
 * Stand-in for the Baidu map SDK's BaiduMap: draws nothing, but keeps the markers, the shown
 * info window, the map status (centre and zoom) and the marker click listener. The location
 * settings and the map click listener are ignored: nothing is drawn and the map is never tapped.
 * For tests, getMarkers lists the markers on the map and performMarkerClick fires the marker
 * click listener; a click on the shown info window's view fires its listener.
 */
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView mMapView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private InfoWindow mInfoWindow;
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom = 12.0f;
	private OnMarkerClickListener mMarkerClickListener;
	private final Projection mProjection = new Projection(this);

	BaiduMap(MapView mapView) {
		mMapView = mapView;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.target != null)
			mTarget = update.target;
		if (update.zoom != null)
			mZoom = update.zoom.floatValue();
	}

	/** Applied at once, without animation. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationConfigeration(MyLocationConfigeration config) {
	}

	public void setMyLocationData(MyLocationData data) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public Projection getProjection() {
		return mProjection;
	}

	/** Only marker options exist here, so the overlay added is always a Marker. */
	public Marker addOverlay(OverlayOptions options) {
		Marker marker = new Marker(this, (MarkerOptions) options);
		mMarkers.add(marker);
		return marker;
	}

	/** Removes every marker and hides the info window. */
	public void clear() {
		mMarkers.clear();
		hideInfoWindow();
	}

	/**
	 * Replaces any shown info window. Its view is added to the MapView, and a click on the view
	 * fires the window's listener.
	 */
	public void showInfoWindow(InfoWindow infoWindow) {
		hideInfoWindow();
		mInfoWindow = infoWindow;
		final InfoWindow shown = infoWindow;
		View view = infoWindow.getView();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shown.mListener != null)
					shown.mListener.onInfoWindowClick();
			}
		});
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		mMapView.addView(view);
	}

	public void hideInfoWindow() {
		if (mInfoWindow == null)
			return;
		View view = mInfoWindow.getView();
		mInfoWindow = null;
		if (view.getParent() == mMapView)
			mMapView.removeView(view);
	}

	/** For tests: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	/** For tests: the info window shown, or null. */
	public InfoWindow getInfoWindow() {
		return mInfoWindow;
	}

	/** For tests: a tap on the marker; returns the listener's answer, false without listener. */
	public boolean performMarkerClick(Marker marker) {
		return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
	}

	void removeMarker(Marker marker) {
		mMarkers.remove(marker);
	}

	LatLng getTarget() {
		return mTarget;
	}

	float getZoom() {
		return mZoom;
	}

	int getViewWidth() {
		return mMapView.getWidth();
	}

	int getViewHeight() {
		return mMapView.getHeight();
	}
}
