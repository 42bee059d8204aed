package cn.lorsatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.os.Looper;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.URLs;
import cn.lorsatix.utils.HttpUtils;
import stubserver.OfficeServer;

/** Logs a seeded user in to the in-process stand-in server as the login screen leaves it; waits for background work. */
final class UserSession {
	static void login(OfficeServer server, String userName) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("login", 0).edit().putString("host", "127.0.0.1").putInt("port", server.port())
				.putString("path", "").commit();
		URLs urls = new URLs();
		urls.setHost("127.0.0.1", server.port(), "");
		AppContext.getInstance().setUrls(urls);
		HttpUtils.clearCookie(app);
		HttpUtils http = new HttpUtils();
		http.addParam("userName", userName);
		http.addParam("passWord", "123456");
		http.addParam("loginSubmit", 1);
		http.postRequest(app, urls.LOGIN_VALIDATE_HTTP);
		HttpUtils.saveCookie(app);
		AppContext.setLogin(true);
	}

	/** Idles the main looper until the condition holds, for at most 15 s. */
	static void waitUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
