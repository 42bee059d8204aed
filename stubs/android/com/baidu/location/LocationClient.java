/*
 * Stand-in for the Baidu location SDK's LocationClient: after start() it delivers one BDLocation
 * to the registered listeners, posted to the main thread. The fix is Android's last known
 * location (GPS provider first when setOpenGps(true), then the network provider), read from the
 * application's LocationManager when the post runs; its address comes from the Geocoder returned
 * by getGeocoder, only when setAddrType("all"). With no last known location the listeners get a
 * BDLocation with coordinates 4.9E-324 and no address.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static Context sGeocoderContext;
	private static Geocoder sGeocoder;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final Runnable mDeliver = new Runnable() {
		@Override
		public void run() {
			if (!mStarted)
				return;
			BDLocation location = locate();
			// A copy, so a listener may register or unregister while being called.
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
	}

	/**
	 * The Geocoder that every LocationClient of this application uses for addresses, so that a
	 * test can give it its answer through the Geocoder shadow. A new application gets a new one.
	 */
	public static synchronized Geocoder getGeocoder(Context context) {
		Context app = context.getApplicationContext();
		if (app == null)
			app = context;
		if (sGeocoder == null || sGeocoderContext != app) {
			sGeocoder = new Geocoder(app);
			sGeocoderContext = app;
		}
		return sGeocoder;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option != null ? option : new LocationClientOption();
	}

	/** Posts one delivery; does nothing if already started. */
	public void start() {
		if (mStarted)
			return;
		mStarted = true;
		mHandler.post(mDeliver);
	}

	/** A delivery not yet made is dropped. */
	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mDeliver);
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		if (lm != null) {
			if (mOption.openGps)
				last = lastKnown(lm, LocationManager.GPS_PROVIDER);
			if (last == null)
				last = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
		}
		if (last == null)
			return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, 0f, null);
		String addr = null;
		if ("all".equals(mOption.addrType))
			addr = lookUpAddress(last.getLatitude(), last.getLongitude());
		return new BDLocation(last.getLatitude(), last.getLongitude(), last.getAccuracy(), addr);
	}

	private static Location lastKnown(LocationManager lm, String provider) {
		try {
			return lm.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The first result's address lines joined without separator, or null. */
	private String lookUpAddress(double latitude, double longitude) {
		List<Address> list;
		try {
			list = getGeocoder(mContext).getFromLocation(latitude, longitude, 1);
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (list == null || list.isEmpty())
			return null;
		Address a = list.get(0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			String line = a.getAddressLine(i);
			if (line != null)
				sb.append(line);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
