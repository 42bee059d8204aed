package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.base.AppLogin;
import cn.lorsatix.common.URLs;
import cn.lorsatix.common.UpdateManager;
import cn.lorsatix.ui.Main;
import cn.lorsatix.utils.HttpUtils;
import com.baidu.location.LocationClient;
import stubserver.OfficeServer;

/**
 * Base of the tests that drive the app's screens under Robolectric against the in-process stand-in server:
 * starts the server for each test, logs seeded users in, waits for the app's background work, opens the
 * screens that the app starts, finds rows and taps menus. Its subclasses run under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	/** The AsyncTasks started and not yet done, so that a test can wait until their work is over. */
	private static final AtomicInteger TASKS = new AtomicInteger();

	protected OfficeServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; every address is built from server.port().
		server = OfficeServer.start(0);
		// the tasks still run on the app's own serial executor, only counted
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// The task is counted before it is queued, so settle() never sees 0 while a task waits
			// in the queue.
			TASKS.incrementAndGet();
			// The serial executor keeps the app's one-at-a-time order of tasks.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					// The decrement sits in finally, so a task that throws still counts as done.
					TASKS.decrementAndGet();
				}
			});
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Points the app at the server, as a saved login does, and logs the seeded user in. */
	protected void login(String userName) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// These are the same values a saved login leaves, so screens that read preferences find
		// this server.
		app.getSharedPreferences("login", 0).edit().putString("host", "127.0.0.1").putInt("port", server.port())
				.putString("path", "").commit();
		URLs urls = new URLs();
		urls.setHost("127.0.0.1", server.port(), "");
		AppContext.getInstance().setUrls(urls);
		// Clearing the cookie keeps a session from an earlier test from carrying over.
		HttpUtils.clearCookie(app);
		HttpUtils http = new HttpUtils();
		http.addParam("userName", userName);
		http.addParam("passWord", "123456");
		http.addParam("loginSubmit", 1);
		assertTrue(new JSONObject(http.postRequest(app, urls.LOGIN_VALIDATE_HTTP)).getBoolean("success"));
		// The saved cookie lets later requests from the app carry this session.
		HttpUtils.saveCookie(app);
		AppContext.setLogin(true);
	}

	/** Types the address, user and password on the login screen and taps login. */
	public static void loginOnScreen(AppLogin screen, String address, String user, String password) {
		((EditText) screen.findViewById(R.id.login_url)).setText(address);
		((EditText) screen.findViewById(R.id.login_user)).setText(user);
		((EditText) screen.findViewById(R.id.login_password)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
	}

	/** Starts the app at its login screen, logs in as the seeded user and opens the main grid. */
	protected ActivityController<Main> loginToMain(String user) throws InterruptedException {
		// the update offer is SettingsScreenTest's; here Main makes no automatic check
		UpdateManager.IS_AUTO_CHECKED = true;
		AppLogin screen = Robolectric.buildActivity(AppLogin.class).setup().get();
		loginOnScreen(screen, "127.0.0.1:" + server.port(), user, "123456");
		return next(Main.class);
	}

	/** Takes the device off the network, or back on. */
	public static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network info is changed in place, so the app's next connectivity check sees
		// the new state.
		shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Pulls the list down past its header and lets go, as the user asks for a refresh. */
	public static void pull(ListView list) {
		// The move to y 1000 from y 0 goes well past the header's height, which triggers the
		// refresh on release.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1000, 0));
	}

	/** Runs the main looper's work that is due, its clock moved on by a frame (20 ms) as a device's would. */
	public static void idle() {
		// Moving the clock on also runs messages that were posted with a delay up to 20 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Idles the main looper (background work posts back to it) until the condition holds, for at most 15 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, since background threads run in real time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling comes first, so the looper always runs at least once before the check.
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there within 15 s");
			// The sleep gives background threads time to post back.
			Thread.sleep(10);
		}
	}

	/** Idles the main looper until the AsyncTasks, and the tasks and messages that they start, are done. */
	public static void settle() throws InterruptedException {
		// a task posts its result before it counts as done, so a looper idle after the count has it all
		waitFor(() -> TASKS.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Waits until the list or spinner has its adapter and the adapter holds the number of rows. */
	public static void waitForRows(final AdapterView<?> list, final int rows) throws InterruptedException {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
	}

	/** Opens the next screen that the app starts (waiting for it), checked to be the expected one, as Android would. */
	public static <T extends Activity> ActivityController<T> next(Class<T> expected) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// peek leaves the intent queued until it has arrived; get then removes it.
		waitFor(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Building from the started intent passes its extras on. setup() runs create, start and
		// resume.
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Presses a button of a dialog; the dialog runs its listener through the main looper. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The button's listener runs on the main looper, so the looper must idle after the click.
		idle();
	}

	/** The message of the alert shown last. */
	public static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Waits for the row showing the name in the selector shown last, taps it and confirms. */
	public static void pick(String name) throws InterruptedException {
		AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
		tapRow((ListView) selector.findViewById(R.id.selector_list), name);
		press(selector, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the file's row in the file dialog shown last (it lists external storage) and confirms. */
	public static void chooseFile(String name) {
		Dialog files = ShadowDialog.getLatestDialog();
		ListView list = (ListView) files.findViewById(R.id.file_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("name"))) list.performItemClick(null, i, i);
		}
		files.findViewById(R.id.btn_comfirm).performClick();
	}

	/** The list position of the row showing the text, or -1. */
	public static int row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
			// isEnabled skips headers and separators, so p is a list position that
			// performItemClick accepts.
			if (adapter.isEnabled(p) && shows(adapter.getView(p, null, list), text)) return p;
		}
		return -1;
	}

	/** Waits for the row showing the text and taps it. */
	public static void tapRow(final ListView list, final String text) throws InterruptedException {
		waitFor(() -> row(list, text) >= 0);
		int p = row(list, text);
		// A freshly built view is passed, not the on-screen child.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	/** The right nav bar button or text at the index (the one added last is first). */
	public static View navRight(Activity screen, int index) {
		return ((ViewGroup) screen.findViewById(R.id.nav_bar_right)).getChildAt(index);
	}

	/** Opens the nav bar's pop menu (the right button) and taps the item. */
	public static void tapMenu(Activity screen, String item) {
		// Child 0 is the menu button, because the button added last comes first.
		navRight(screen, 0).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) menu.getContentView().findViewById(R.id.meun_list);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			View v = list.getAdapter().getView(p, null, list);
			if (shows(v, item)) {
				// The item's own view takes the click; its listener is on menu_item, not on the
				// list.
				v.findViewById(R.id.menu_item).performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Types the text into the screen's search field and presses the keyboard's search key. */
	public static void search(Activity screen, int field, String text) {
		EditText search = (EditText) screen.findViewById(field);
		shadowOf(screen).setCurrentFocus(search);	// the user typed into it
		search.setText(text);
		// This sends the search action to the field's editor listener, as the keyboard's key
		// would.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Whether the view or one of its children shows the text. */
	public static boolean shows(View v, String text) {
		// Only an exact match of the whole text counts.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The device's last known GPS position and the address that the geocoder gives for it. */
	public static void placeDevice(double latitude, double longitude, String address) {
		Application app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// The position is set only for the GPS provider.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		// Every lookup through this geocoder returns this one address.
		shadowOf(LocationClient.getGeocoder(app)).setFromLocation(Collections.singletonList(a));
	}
}
