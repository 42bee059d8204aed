package cn.lorsatix.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.utils.HttpUtils;
import com.baidu.location.LocationClient;

import stubserver.OfficeServer;

/**
 * A seeded user logged in to the stand-in server as the login screen would do it; waits for
 * background work, follows the screens that the app starts and places the device.
 */
final class CustomerSession {
	private CustomerSession() {
	}

	static OfficeServer start(String user) throws Exception {
		OfficeServer server = OfficeServer.start(0);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("login", 0).edit().putString("host", "127.0.0.1").putInt("port", server.port())
				.putString("path", "").commit();
		HttpUtils http = new HttpUtils();
		http.addParam("userName", user);
		http.addParam("passWord", "123456");
		http.addParam("loginSubmit", 1);
		assertTrue(new JSONObject(http.postRequest(app, AppContext.getInstance().getUrls().LOGIN_VALIDATE_HTTP))
				.getBoolean("success"));
		HttpUtils.saveCookie(app);
		AppContext.setLogin(true);
		return server;
	}

	/** Runs the main looper until the condition holds (background work posts back to it), at most 10 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}

	/** The screen that the activity starts next (waiting for it), created as Android would. */
	static <T extends Activity> T follow(final Activity from, Class<T> expected) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** The right nav bar button or text at the index (the one added last is first). */
	static View navRight(Activity screen, int index) {
		return ((ViewGroup) screen.findViewById(R.id.nav_bar_right)).getChildAt(index);
	}

	/** The device's last known GPS position and the address that the geocoder gives for it. */
	static void placeDevice(double latitude, double longitude, String address) {
		Application app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		shadowOf(LocationClient.getGeocoder(app)).setFromLocation(Collections.singletonList(a));
	}
}
