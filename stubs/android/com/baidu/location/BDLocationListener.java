/*
 * Stand-in for the Baidu location SDK's BDLocationListener: receives the fixes of a
 * LocationClient on the main thread. onReceivePoi is never called by the stand-in.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
