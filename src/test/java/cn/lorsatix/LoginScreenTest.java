/*
 * Drives AppLogin end to end against the local server. It covers a login that opens Main and a
 * second start while logged in. It also checks refusals of empty or malformed fields and of a
 * wrong password, and credentials and addresses remembered across starts. The server address is
 * rebuilt before each test from its port. loadMasksShown counts LoadMask dialogs, which separates
 * refusals that never show the mask from logins that do.
 */
package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.base.AppLogin;
import cn.lorsatix.ui.Main;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.LoadMask;
import stubserver.OfficeServer;

/** J1: the login screen against the stand-in server. */
public class LoginScreenTest extends ScreenTest {
	/**
	 * host:port of the server, in the form typed into the address field.
	 */
	private String address;

	@Before
	public void address() {
		address = "127.0.0.1:" + server.port();
	}

	private static long loadMasksShown() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadMask).count();
	}

	@Test
	public void loginOpensMainWithTheSessionAndAStartWhileLoggedInKeepsIt() throws Exception {
		AppLogin screen = Robolectric.buildActivity(AppLogin.class).setup().get();
		loginOnScreen(screen, address, "zhangsan", "123456");
		next(Main.class);
		assertTrue(screen.isFinishing());
		assertTrue(AppContext.isLogin());
		String cookie = HttpUtils.getCookie(screen);
		// The stored cookie must be the server's session cookie.
		assertTrue(cookie, cookie.startsWith(OfficeServer.SESSION_COOKIE + "="));
		// the password is kept only when the user asks for it
		assertEquals("", screen.getSharedPreferences("userInfo", 0).getString("passWord", ""));

		// A second start while logged in goes straight to Main and keeps the same cookie.
		AppLogin again = Robolectric.buildActivity(AppLogin.class).setup().get();
		next(Main.class);
		assertTrue(again.isFinishing());
		assertEquals(cookie, HttpUtils.getCookie(again));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
		AppLogin screen = Robolectric.buildActivity(AppLogin.class).setup().get();
		loginOnScreen(screen, address, "", "123456");
		assertEquals(screen.getString(R.string.login_user_is_empty), ShadowToast.getTextOfLatestToast());
		loginOnScreen(screen, address, "zhangsan", "");
		assertEquals(screen.getString(R.string.login_password_is_empty), ShadowToast.getTextOfLatestToast());
		loginOnScreen(screen, "", "zhangsan", "123456");
		assertEquals(screen.getString(R.string.login_url_is_empty), ShadowToast.getTextOfLatestToast());
		// None of the three empty-field refusals showed a LoadMask.
		assertEquals(0, loadMasksShown());
		loginOnScreen(screen, "127.0.0.1:80a", "zhangsan", "123456");	// a mistyped port
		assertEquals(screen.getString(R.string.input_url_error), ShadowToast.getTextOfLatestToast());
		// The port check refuses the address, and the latest dialog is not left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		loginOnScreen(screen, address, "zhangsan", "654321");
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppContext.isLogin());
		// A wrong password leaves the user logged out and starts no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void rememberedLoginRefillsAndLogsInOnTheNextStartButNotAfterLogout() throws Exception {
		// Seeds three saved addresses; on start, the first one fills the address field.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("urlJson", "[\"a.example\",\"b.example\",\"c.example\"]").commit();
		AppLogin first = Robolectric.buildActivity(AppLogin.class).setup().get();
		assertEquals("a.example", text(first, R.id.login_url));
		((CheckBox) first.findViewById(R.id.cb_password)).setChecked(true);
		((CheckBox) first.findViewById(R.id.cb_auto)).setChecked(true);
		loginOnScreen(first, address, "lisi", "123456");
		next(Main.class);

		// the next start is a new process: not logged in yet
		AppContext.setLogin(false);
		AppLogin second = Robolectric.buildActivity(AppLogin.class).setup().get();
		assertEquals("lisi", text(second, R.id.login_user));
		assertEquals("123456", text(second, R.id.login_password));
		next(Main.class);
		assertTrue(AppContext.isLogin());

		AppContext.setLogin(false);
		Intent afterLogout = new Intent(RuntimeEnvironment.getApplication(), AppLogin.class).putExtra("isLogout", true);
		// A start flagged isLogout refills the password but does not log in. The mask count stays
		// at two: the manual login plus the automatic one.
		AppLogin third = Robolectric.buildActivity(AppLogin.class, afterLogout).setup().get();
		assertEquals("123456", text(third, R.id.login_password));
		assertEquals(2, loadMasksShown());

		// the saved addresses, newest first and at most three; a pick fills the address
		third.findViewById(R.id.btn_url).performClick();
		ListView urls = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// After logging in at address the list is address, a.example, b.example; the new address
		// comes first and c.example is dropped. Item 1 picks a.example.
		assertEquals(3, urls.getAdapter().getCount());
		assertEquals(address, urls.getAdapter().getItem(0));
		assertEquals("b.example", urls.getAdapter().getItem(2));
		shadowOf(urls).performItemClick(1);
		assertEquals("a.example", text(third, R.id.login_url));
	}
}
