package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.base.AppLogin;
import cn.lorsatix.ui.About;
import cn.lorsatix.ui.Main;
import cn.lorsatix.ui.Settings;
import cn.lorsatix.ui.SettingsNetwork;
import stubserver.OfficeServer;

/** J3: settings, saved addresses, about, the update check and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private OfficeServer server;
	private Main main;
	private Settings settings;

	@Before
	public void openSettings() throws Exception {
		server = OfficeServer.start(0);
		main = Steps.loginToMain(server, "zhangsan").get();
		((ViewGroup) main.findViewById(R.id.nav_bar_right)).getChildAt(0).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.meun_list);
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.menu_item).performClick();
		settings = Steps.next(Settings.class).get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The newest alert once it differs from the one shown before. */
	private static AlertDialog nextAlert(AlertDialog before) throws InterruptedException {
		Steps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void savedAddressesCanBeEditedAndAboutShowsTheVersion() throws Exception {
		settings.findViewById(R.id.network).performClick();
		SettingsNetwork network = Steps.next(SettingsNetwork.class).get();
		assertEquals("127.0.0.1:" + server.port(), ((EditText) network.findViewById(R.id.network_one)).getText().toString());
		((EditText) network.findViewById(R.id.network_one)).setText("");
		((EditText) network.findViewById(R.id.network_two)).setText("oa.example/oa");
		((ViewGroup) network.findViewById(R.id.nav_bar_right)).getChildAt(0).performClick();
		assertEquals("[\"oa.example\\/oa\"]", network.getSharedPreferences("userInfo", 0).getString("urlJson", ""));

		settings.findViewById(R.id.about).performClick();
		About about = Steps.next(About.class).get();
		assertEquals("Android v1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void updateCheckOffersTheNewerVersionAndInstallsItOrSaysThisIsTheLatest() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings.findViewById(R.id.check_version).performClick();
		AlertDialog offer = nextAlert(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(settings.getString(R.string.soft_version_update) + " 1.1", shadowOf(offer).getTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Steps.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("stand-in package of version 1.1",
				new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));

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
		AppLogin login = Steps.next(AppLogin.class).get();
		assertTrue(login.getIntent().getBooleanExtra("isLogout", false));
		assertFalse(AppContext.isLogin());
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aLogoutThatFailsKeepsTheUserIn() throws Exception {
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
