/*
 * Tests the settings screen and the screens it opens, after a login through the real login screen.
 * The @Before opens Settings from Main's menu and keeps both activities. nextAlert waits, by
 * identity, for a showing alert newer than a given one. The tests cover saved server addresses and
 * the about version, the update check with its download and install intent, the latest-version
 * reply, and a logout that succeeds or fails.
 */
package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ProgressBar;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.base.AppLogin;
import cn.lorsatix.ui.About;
import cn.lorsatix.ui.Main;
import cn.lorsatix.ui.Settings;
import cn.lorsatix.ui.SettingsNetwork;

/** J3: settings, saved addresses, about, the update check and logout. */
public class SettingsScreenTest extends ScreenTest {
	/**
	 * Kept so the logout tests can check that the main grid and Settings both finish.
	 */
	private Main main;
	private Settings settings;

	@Before
	public void openSettings() throws Exception {
		main = loginToMain("zhangsan").get();
		tapMenu(main, "设置");
		settings = next(Settings.class).get();
	}

	/** The newest alert once it differs from the one shown before. */
	private static AlertDialog nextAlert(AlertDialog before) throws InterruptedException {
		// A null before lets the first alert shown qualify.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void savedAddressesCanBeEditedAndAboutShowsTheVersion() throws Exception {
		settings.findViewById(R.id.network).performClick();
		SettingsNetwork network = next(SettingsNetwork.class).get();
		// The first address field starts with the address typed at login.
		assertEquals("127.0.0.1:" + server.port(), text(network, R.id.network_one));
		((EditText) network.findViewById(R.id.network_one)).setText("");
		((EditText) network.findViewById(R.id.network_two)).setText("oa.example/oa");
		navRight(network, 0).performClick();
		// Saving drops the emptied first field, so the JSON array holds only the second address,
		// with its slash written as \/.
		assertEquals("[\"oa.example\\/oa\"]", network.getSharedPreferences("userInfo", 0).getString("urlJson", ""));

		settings.findViewById(R.id.about).performClick();
		About about = next(About.class).get();
		assertEquals("Android v1.0", text(about, R.id.version));
	}

	@Test
	public void updateCheckOffersTheNewerVersionAndInstallsItOrSaysThisIsTheLatest() throws Exception {
		// Set so that the download finds external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings.findViewById(R.id.check_version).performClick();
		AlertDialog offer = nextAlert(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(settings.getString(R.string.soft_version_update) + " 1.1", shadowOf(offer).getTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The install intent marks the end of the download. By then the progress dialog shows 100
		// and the file holds the server's package bytes.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("stand-in package of version 1.1",
				new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));

		// Lowering the server's latest version to code 1, name 1.0 turns the next check's reply
		// into the latest-version message.
		server.state.getJSONObject("latestVersion").put("versionCode", 1).put("versionName", "1.0");
		settings.findViewById(R.id.check_version).performClick();
		AlertDialog latest = nextAlert(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(settings.getString(R.string.latest_version), shadowOf(latest).getMessage());
	}

	@Test
	public void logoutEndsTheSessionAndTheLoginScreenDoesNotLogInAgain() throws Exception {
		settings.findViewById(R.id.btn_logout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.sure_logout), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLogin login = next(AppLogin.class).get();
		// The login screen is started with isLogout true, and the login flag is already cleared.
		assertTrue(login.getIntent().getBooleanExtra("isLogout", false));
		assertFalse(AppContext.isLogin());
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aLogoutThatFailsKeepsTheUserIn() throws Exception {
		// With the server stopped, the logout request fails. A failure alert follows the
		// confirmation, the login flag stays set and Settings stays open.
		server.stop();
		settings.findViewById(R.id.btn_logout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog failed = nextAlert(ask);
		assertEquals(settings.getString(R.string.logout_failure), shadowOf(failed).getMessage());
		assertTrue(AppContext.isLogin());
		assertFalse(settings.isFinishing());
	}
}
