package cn.lorsatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.URLs;
import cn.lorsatix.utils.HttpUtils;
import stubserver.OfficeServer;

/** Drives the app's screens against the in-process stand-in server: login, waiting, rows, menus. */
public class ScreenDriver {

	/** Points the app at the server, as a saved login does, and logs the seeded user in. */
	public static void login(OfficeServer server, String userName) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences("login", 0).edit().putString("host", "127.0.0.1")
				.putInt("port", server.port()).putString("path", "").commit();
		URLs urls = new URLs();
		urls.setHost("127.0.0.1", server.port(), "");
		AppContext.getInstance().setUrls(urls);
		HttpUtils.clearCookie(ctx);
		HttpUtils http = new HttpUtils();
		http.addParam("userName", userName);
		http.addParam("passWord", "123456");
		http.addParam("loginSubmit", 1);
		assertTrue(new JSONObject(http.postRequest(ctx, urls.LOGIN_VALIDATE_HTTP)).getBoolean("success"));
		HttpUtils.saveCookie(ctx);
		AppContext.setLogin(true);
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Presses a button of a dialog; the dialog runs its listener through the main looper. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list position of the row showing the text, or -1. */
	public static int row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
			if (adapter.isEnabled(p) && shows(adapter.getView(p, null, list), text)) return p;
		}
		return -1;
	}

	/** Waits for the row showing the text and taps it. */
	public static void tapRow(final ListView list, final String text) throws InterruptedException {
		waitFor(() -> row(list, text) >= 0);
		int p = row(list, text);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	/** Opens the nav bar's pop menu (the right button) and taps the item. */
	public static void tapMenu(Activity screen, String item) {
		ViewGroup right = (ViewGroup) screen.findViewById(R.id.nav_bar_right);
		right.getChildAt(0).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) menu.getContentView().findViewById(R.id.meun_list);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			View v = list.getAdapter().getView(p, null, list);
			if (shows(v, item)) {
				v.findViewById(R.id.menu_item).performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Whether the view or one of its children shows the text. */
	public static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
