package cn.lorsatix;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Application;
import android.os.Looper;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.URLs;
import cn.lorsatix.utils.HttpUtils;
import stubserver.OfficeServer;

/** Logs a seeded user in to the stand-in server as the login screen leaves it, and waits for the screens' tasks. */
final class ServerLogin {
	/** The AsyncTasks' background thread, so that a test can wait until their work is done. */
	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

	static void login(OfficeServer server, String userName) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("login", 0).edit().putString("host", "127.0.0.1").putInt("port", server.port())
				.putString("path", "").commit();
		URLs urls = new URLs();
		urls.setHost("127.0.0.1", server.port(), "");
		AppContext.getInstance().setUrls(urls);
		ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
		HttpUtils.clearCookie(app);
		HttpUtils http = new HttpUtils();
		http.addParam("userName", userName);
		http.addParam("passWord", "123456");
		http.addParam("loginSubmit", 1);
		http.postRequest(app, urls.LOGIN_VALIDATE_HTTP);
		HttpUtils.saveCookie(app);
		AppContext.setLogin(true);
	}

	/** Idles the main looper until the background tasks, and the tasks they start, are done. */
	static void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			BACKGROUND.submit(() -> { }).get(20, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
