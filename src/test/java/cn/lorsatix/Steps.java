package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppLogin;
import cn.lorsatix.common.UpdateManager;
import cn.lorsatix.ui.Main;
import stubserver.OfficeServer;

/** A user's steps on the app's screens: waits for the app's background work and opens the screens it starts. */
public final class Steps {

	/** Idles the main looper until done holds, at most 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("the app did not get there within 10 s");
	}

	/** Opens the next screen that the app starts, as Android would, checking that it is the expected one. */
	public static <T extends Activity> ActivityController<T> next(Class<T> expected) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitFor(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Types the address, user and password on the login screen and taps login. */
	public static void login(AppLogin screen, String url, String user, String password) {
		((EditText) screen.findViewById(R.id.login_url)).setText(url);
		((EditText) screen.findViewById(R.id.login_user)).setText(user);
		((EditText) screen.findViewById(R.id.login_password)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
	}

	/** Starts the app at its login screen, logs in as the seeded user and opens the main grid. */
	public static ActivityController<Main> loginToMain(OfficeServer server, String user) throws InterruptedException {
		AppLogin screen = Robolectric.buildActivity(AppLogin.class).setup().get();
		// the start's update check (no address saved yet) ends first, as when a user types
		waitFor(() -> UpdateManager.IS_AUTO_CHECKED);
		login(screen, "127.0.0.1:" + server.port(), user, "123456");
		return next(Main.class);
	}
}
