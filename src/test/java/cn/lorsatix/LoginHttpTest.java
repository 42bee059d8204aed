/*
 * Checks the JSON replies to a refused and an accepted login, then a qtip query under the session,
 * then logout. A qtip query after logout must hand the screen over to AppLogin.
 */
package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.base.AppLogin;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.URLs;
import cn.lorsatix.utils.HttpUtils;

/** Logs in and out through HttpUtils and URLs against the stand-in server. */
public class LoginHttpTest extends ScreenTest {
	/**
	 * Posts the user name, the given password and loginSubmit=1 to LOGIN_VALIDATE_HTTP, and parses
	 * the reply as JSON.
	 */
	private static JSONObject login(Activity ctx, URLs urls, String password) throws Exception {
		HttpUtils http = new HttpUtils();
		http.addParam("userName", "zhangsan");
		http.addParam("passWord", password);
		http.addParam("loginSubmit", 1);
		return new JSONObject(http.postRequest(ctx, urls.LOGIN_VALIDATE_HTTP));
	}

	@Test
	public void loginQtipLogoutAndTheSessionEnds() throws Exception {
		Activity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
		URLs urls = new URLs();
		// Points a fresh URLs at the local server and installs it on AppContext; clearing the
		// cookie means no earlier session is carried in.
		urls.setHost("127.0.0.1", server.port(), "/");
		AppContext.getInstance().setUrls(urls);
		HttpUtils.clearCookie(screen);

		JSONObject wrong = login(screen, urls, "bad");
		assertFalse(wrong.optBoolean("success"));
		assertEquals("用户名或密码错误", wrong.getString("msg"));

		JSONObject right = login(screen, urls, "123456");
		assertTrue(right.optBoolean("success"));
		assertEquals("1", right.getJSONObject("user").getString("uid"));
		// The session cookie is saved after the accepted login, and the qtip request then answers
		// as a logged-in user.
		HttpUtils.saveCookie(screen);
		JSONObject qtip = new JSONObject(new HttpUtils().getRequest(screen, urls.GET_QTIP));
		assertEquals(1, qtip.getJSONObject("app_funcs").getInt("existDiary"));

		JSONObject logout = new JSONObject(new HttpUtils().getRequest(screen, urls.LOGOUT_VALIDATE_HTTP));
		assertTrue(logout.getBoolean("isLogout"));
		// The same query after logout reports isLogin false.
		JSONObject after = new JSONObject(new HttpUtils().getRequest(screen, urls.GET_QTIP));
		assertFalse(after.getBoolean("isLogin"));
		// an ended session sends the user back to the login screen with the out-of-date alert
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AppLogin.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("outDate", false));
		assertTrue(screen.isFinishing());
	}
}
