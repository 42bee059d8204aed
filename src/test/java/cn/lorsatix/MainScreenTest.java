/*
 * Tests the main grid activity against the in-process OfficeServer: each test seeds the server's
 * JSON state, logs a user in through the real login screen and reads the grid back as strings.
 * cells renders every adapter position as "title" or "title:badge", tapCell clicks a cell by that
 * string, and polls finds the live threads created inside a given Main. The tests check badge
 * counts and their refresh after a stop and start, the back-key and exit flow, the update offer on
 * a first login, the return to login once the server has forgotten the session, and the module
 * pages with their session cookie.
 */
package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.base.AppLogin;
import cn.lorsatix.common.URLs;
import cn.lorsatix.common.UpdateManager;
import cn.lorsatix.ui.AddrBook;
import cn.lorsatix.ui.Att;
import cn.lorsatix.ui.Main;
import cn.lorsatix.ui.MyDiary;
import cn.lorsatix.ui.MyDisk;
import cn.lorsatix.ui.MyTask;
import cn.lorsatix.ui.News2;
import cn.lorsatix.ui.Settings;
import stubserver.OfficeServer;

/** J2 the main grid, J4 an ended session, J23 the module pages. */
public class MainScreenTest extends ScreenTest {
	/** Each cell as "title" or "title:badge". */
	private static List<String> cells(Main main) {
		// Each position gets a freshly inflated view (null convertView), so the text comes from
		// the adapter's current data. A badge counts only when VISIBLE: a shown badge reading 2
		// under 待办流程 gives "待办流程:2".
		GridView grid = (GridView) main.findViewById(R.id.main_GridView);
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			TextView badge = (TextView) cell.findViewById(R.id.main_qtip);
			cells.add(((TextView) cell.findViewById(R.id.main_textItem)).getText()
					+ (badge.getVisibility() == View.VISIBLE ? ":" + badge.getText() : ""));
		}
		return cells;
	}

	/** The grid's live poll threads. */
	private static List<Thread> polls(Main main) {
		List<Thread> out = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			try {
				// Inner classes of Main carry a synthetic this$0 field naming their enclosing
				// instance. A thread class without that field throws NoSuchFieldException, which
				// is caught below, so that thread is skipped.
				Field outer = t.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				if (outer.get(t) == main && t.isAlive()) out.add(t);
			} catch (ReflectiveOperationException e) {
				// not a thread of an activity
			}
		}
		return out;
	}

	private static void tapCell(Main main, String title) {
		GridView grid = (GridView) main.findViewById(R.id.main_GridView);
		// indexOf matches the whole cell string, so a cell with a visible badge must be given as
		// "title:n". A title that matches no cell gives position -1.
		int pos = cells(main).indexOf(title);
		grid.performItemClick(null, pos, pos);
	}

	@Test
	public void gridShowsTheUsersModulesWithCountsAndOpensThem() throws Exception {
		// wangwu's open records: one alone, one beside zhangsan's in a concurrent step
		server.state.put("flows", new JSONArray("[{\"records\":[{\"uid\":3,\"done\":0}]},"
				+ "{\"records\":[{\"uid\":1,\"done\":0},{\"uid\":3,\"done\":0}]},{\"records\":[{\"uid\":1,\"done\":0}]}]"));
		// The expected counts for uid 3 are two to-do flows, since the first two flows hold an
		// undone uid 3 record. There is also one unread notice, because only the first lists 3 in
		// readBy, and one unread mail, the owner-3 mail with isRead 0.
		server.state.put("news", new JSONArray("[{\"readBy\":[3]},{\"readBy\":[1]}]"));
		server.state.put("mails", new JSONArray("[{\"owner\":3,\"isRead\":0},{\"owner\":3,\"isRead\":1}]"));
		ActivityController<Main> screen = loginToMain("wangwu");
		Main main = screen.get();
		List<String> expected = Arrays.asList("新建流程", "待办流程:2", "已办流程", "内部邮件:1", "通讯录",
				"公告通知:1", "任务", "考勤", "新闻");
		waitFor(() -> cells(main).equals(expected));
		// with no to-do flow left, the mail and news cells keep their own counts
		server.state.put("flows", new JSONArray());
		// Stopping ends the running poll and resuming starts a new one, which reads the emptied
		// flows, so the to-do cell loses its badge.
		screen.pause().stop().start().resume();
		waitFor(() -> cells(main).equals(Arrays.asList("新建流程", "待办流程", "已办流程", "内部邮件:1", "通讯录",
				"公告通知:1", "任务", "考勤", "新闻")));
		// the stop ended the old poll: one poll waits for the next turn
		waitFor(() -> polls(main).stream().allMatch(t -> t.getState() == Thread.State.TIMED_WAITING) && polls(main).size() > 0);
		// The count is taken only once every matching thread sleeps between polls. A poll from
		// before the stop that is still finishing keeps waitFor going until it ends, so it cannot
		// make the count two.
		assertEquals(1, polls(main).size());

		tapCell(main, "通讯录");
		assertEquals(AddrBook.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tapMenu(main, "设置");
		Settings settings = next(Settings.class).get();

		// Back asks, then every screen closes
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sure_exit), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());
		tapMenu(main, "退出");
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void theFirstLoginsGridOffersTheNewerVersion() throws Exception {
		// the start's own check has no server address yet, so the grid checks again
		UpdateManager.IS_AUTO_CHECKED = false;
		// IS_AUTO_CHECKED stays false here, and the login screen is built directly, because
		// loginToMain would set it true and turn off the check this test waits for.
		AppLogin login = Robolectric.buildActivity(AppLogin.class).setup().get();
		loginOnScreen(login, "127.0.0.1:" + server.port(), "zhangsan", "123456");
		Main main = next(Main.class).get();
		String offer = main.getString(R.string.soft_version_update) + " 1.1";
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& d.isShowing() && offer.equals(shadowOf((AlertDialog) d).getTitle())));
	}

	@Test
	public void anEndedSessionBringsBackTheLoginScreenWithTheAlert() throws Exception {
		ActivityController<Main> main = loginToMain("zhangsan");
		// the server restarts and forgets its sessions; the user comes back to the app
		int port = server.port();
		// The new server listens on the port the app saved at login, so the app reaches it, but
		// the old session cookie no longer matches a session.
		server.stop();
		server = new OfficeServer(OfficeServer.readSeed());
		server.listen(port);
		main.pause().stop().start().resume();

		AppLogin login = next(AppLogin.class).get();
		assertTrue(main.get().isFinishing());
		assertFalse(AppContext.isLogin());
		String outDate = login.getString(R.string.login_out_date);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& d.isShowing() && outDate.equals(shadowOf((AlertDialog) d).getMessage())));
	}

	@Test
	public void moduleCellsOpenTheirPagesWithTheSession() throws Exception {
		Main main = loginToMain("zhangsan").get();
		URLs urls = AppContext.getInstance().getUrls();
		// Each row holds a cell title, the page's activity class, the id of its WebView and the
		// URL that WebView must load.
		Object[][] modules = { { "工作日志", MyDiary.class, R.id.my_diary, urls.MY_DIARY },
				{ "网络硬盘", MyDisk.class, R.id.my_disk, urls.MY_DISK }, { "任务", MyTask.class, R.id.my_task, urls.MY_TASK },
				{ "考勤", Att.class, R.id.att, urls.ATT }, { "新闻", News2.class, R.id.news2, urls.NEWS2 } };
		for (Object[] m : modules) {
			tapCell(main, (String) m[0]);
			@SuppressWarnings("unchecked")
			Activity page = next((Class<Activity>) m[1]).get();
			assertEquals(m[3], shadowOf((WebView) page.findViewById((Integer) m[2])).getLastLoadedUrl());
		}
		// The API host's cookie must hold the server's session cookie name followed by "=", so the
		// pages carry the logged-in session. The cookie text itself is the failure message.
		String cookie = CookieManager.getInstance().getCookie(urls.URL_API_HOST);
		assertTrue(cookie, cookie.contains(OfficeServer.SESSION_COOKIE + "="));
	}
}
