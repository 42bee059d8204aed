/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a change of the map's centre or zoom, made by
 * MapStatusUpdateFactory.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final LatLng target;	// null: centre unchanged
	final Float zoom;		// null: zoom unchanged

	MapStatusUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
