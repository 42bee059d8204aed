/*
 * Walks visit sign-in, sign-out and manual sign-in against the test server, with the device placed
 * by placeDevice. The list shows nearby customers nearest first, each with a state label. Tapping
 * a row opens a card screen whose sign button opens a record screen; submit fills and sends it,
 * which returns to the list. Upload ids sit in static lists on the record screens, and the static
 * address cache AddressInfo.my_address is shared across screens, so tests that depend on it set it
 * first.
 */
package cn.lorsatix.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AddressInfo;
import cn.lorsatix.entity.Customers;
import cn.lorsatix.entity.Registration;
import cn.lorsatix.ui.ChooseCustomers;
import cn.lorsatix.ui.ManualSignIn;
import cn.lorsatix.ui.RegistrationSigningOut;
import cn.lorsatix.ui.SignIn;
import cn.lorsatix.ui.SignInTwo;
import cn.lorsatix.ui.SignOut;
import cn.lorsatix.ui.SignOutTwo;

/** J21 visit sign-in and sign-out near the device, J22 manual sign-in, and its two refusals. */
public class SignInTest extends ScreenTest {
	@Before
	public void login() throws Exception {
		login("zhangsan");
	}

	/** The nearby list once loaded, and the state label of its first (nearest) row. */
	private static String firstRow(RegistrationSigningOut screen, String name) throws Exception {
		// Waits for exactly three nearby customers, checks the nearest one's name and returns its
		// state label.
		final ListView rows = (ListView) screen.findViewById(R.id.lv_registration);
		waitFor(() -> rows.getAdapter().getCount() == 3);
		assertEquals(name, text(rows.getAdapter().getView(0, null, rows), R.id.tv_name));
		return text(rows.getAdapter().getView(0, null, rows), R.id.tv_singIn);
	}

	/** Waits for the record screen's lists, types the content and submits; the list screen follows. */
	private static RegistrationSigningOut submit(final Activity record, int sorts, String content) throws Exception {
		final Spinner sort = (Spinner) record.findViewById(R.id.sp_sid);
		final Spinner degree = (Spinner) record.findViewById(R.id.sp_degree);
		// sorts is how many sorts the screen must load; with 3, the last sort, index 2, is chosen.
		waitFor(() -> sort.getCount() == sorts && degree.getCount() == 3);
		sort.setSelection(sorts - 1);
		degree.setSelection(2);
		idle();
		((EditText) record.findViewById(R.id.et_content)).setText(content);
		// The sign button sends the record, and success returns to a new list screen.
		record.findViewById(R.id.ll_sign_in).performClick();
		return next(RegistrationSigningOut.class).get();
	}

	/** Uploads a file on the record screen and leaves it with the system Back key. */
	private static void abandon(Activity record, List<String> ids) throws Exception {
		// Writes a small file to external storage so the chooser has one to pick.
		Files.write(new File(Environment.getExternalStorageDirectory(), "报价.txt").toPath(), "报价".getBytes());
		((LinearLayout) record.findViewById(R.id.h_ll_1)).getChildAt(0).performClick();
		// Presses the negative button of the dialog that the first attach slot opened, then
		// chooseFile picks the written file.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		chooseFile("报价.txt");
		// Waits until the screen's static id list holds the one upload id, then leaves with Back.
		waitFor(() -> ids.size() == 1);
		record.onBackPressed();
	}

	private static void open(RegistrationSigningOut list) {
		((ListView) list.findViewById(R.id.lv_registration)).performItemClick(null, 0, 0);
	}

	@Test
	public void signInThenSignOutAtTheNearestCustomer() throws Exception {
		placeDevice(31.2305, 121.4738, "上海市黄浦区南京东路101号");
		RegistrationSigningOut list = Robolectric.buildActivity(RegistrationSigningOut.class).setup().get();
		assertEquals("签到", firstRow(list, "华东贸易有限公司"));

		open(list);
		SignIn card = next(SignIn.class).get();
		card.findViewById(R.id.ll_sign_in).performClick();
		// An upload left behind this way is not carried over: the record sent next lists no
		// attachments.
		abandon(next(SignInTwo.class).get(), SignInTwo.idsList);
		card.findViewById(R.id.ll_sign_in).performClick();
		SignInTwo in = next(SignInTwo.class).get();
		final Spinner linkman = (Spinner) in.findViewById(R.id.sp_linkman);
		// Customer 1 offers a single contact to choose.
		waitFor(() -> linkman.getCount() == 1);
		list = submit(in, 3, "洽谈续约");
		assertEquals("签退", firstRow(list, "华东贸易有限公司"));
		JSONObject record = server.array("signRecords").getJSONObject(0);
		// The record holds the type, customer 1, its contact, the device coordinates, the content
		// and an empty attachment list.
		assertEquals("signIn 1 1 31.2305 121.4738 洽谈续约 []", record.getString("type") + " " + record.getString("cid") + " "
				+ record.getString("linkman") + " " + record.getString("latitude") + " " + record.getString("longitude")
				+ " " + record.getString("content") + " " + record.get("attach"));
		// Choosing the last of 3 sorts stores sort id 3 on the customer.
		assertEquals("3", server.find("customers", "cid", 1).getString("sid"));

		open(list);
		SignOut leave = next(SignOut.class).get();
		leave.findViewById(R.id.ll_sign_in).performClick();
		abandon(next(SignOutTwo.class).get(), SignOutTwo.idsList);
		leave.findViewById(R.id.ll_sign_in).performClick();
		list = submit(next(SignOutTwo.class).get(), 3, "对方同意续约");
		assertEquals("[]", server.array("signRecords").getJSONObject(1).get("attach").toString());
		// After sign-out the row reads as visited, and opening it again only shows a toast.
		assertEquals("已拜访", firstRow(list, "华东贸易有限公司"));
		open(list);
		assertEquals("已经签到！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manualSignInPostsTheCachedCoordinates() throws Exception {
		// From this point the nearest customer is a different one, and the list shows it first.
		placeDevice(31.2351, 121.4801, "上海市黄浦区人民大道200号");
		RegistrationSigningOut list = Robolectric.buildActivity(RegistrationSigningOut.class).setup().get();
		// Used only to wait for the list; the manual screen is reached through the bar button.
		firstRow(list, "李记贸易行");
		navRight(list, 0).performClick();
		ManualSignIn manual = next(ManualSignIn.class).get();
		// The manual screen shows the address cached by placeDevice.
		assertEquals("上海市黄浦区人民大道200号", text(manual, R.id.tv_address));
		abandon(manual, ManualSignIn.idsList);
		navRight(list, 0).performClick();
		manual = next(ManualSignIn.class).get();

		manual.findViewById(R.id.tv_name).performClick();
		ChooseCustomers choose = next(ChooseCustomers.class).get();
		final ListView customers = (ListView) choose.findViewById(R.id.lv_customers);
		// Reuses the customer list's row count, which ignores the header and footer.
		waitFor(() -> MyCustomersTest.rows(customers) == 3);
		// a search after "more" starts again from the first page
		choose.findViewById(R.id.load_more).performClick();
		settle();
		((EditText) choose.findViewById(R.id.et_search)).setText("李记");
		choose.findViewById(R.id.iv_search).performClick();
		waitFor(() -> MyCustomersTest.rows(customers) == 1);
		// Position 1 is the first data row after the header; choosing it returns to a new manual
		// screen.
		customers.performItemClick(null, 1, 0);
		manual = next(ManualSignIn.class).get();
		assertEquals("李记贸易行", text(manual, R.id.tv_name));
		submit(manual, 3, "路过拜访");
		JSONObject record = server.array("signRecords").getJSONObject(0);
		// The record carries customer 2 with the coordinates and address cached by placeDevice,
		// and no attachments.
		assertEquals("2 31.2351 121.4801 上海市黄浦区人民大道200号 []", record.getString("cid") + " " + record.getString("latitude")
				+ " " + record.getString("longitude") + " " + record.getString("address") + " " + record.get("attach"));
	}

	@Test
	public void screensLeftEarlyStopTheirWork() throws Exception {
		placeDevice(31.2305, 121.4738, "上海市黄浦区南京东路101号");
		// the list left while its customers load closes its mask
		ActivityController<RegistrationSigningOut> list = Robolectric.buildActivity(RegistrationSigningOut.class).setup();
		// Runs queued work so loading has started, with its mask up, before the screen is
		// destroyed.
		idle();
		list.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// a record screen left before its first fix stops locating
		Registration r = new Registration();
		r.setCid("1");
		String seen = "";
		for (Class<? extends Activity> screen : Arrays.asList(SignInTwo.class, SignOutTwo.class, ManualSignIn.class)) {
			// Cleared before each screen so that an address written by any of them would show up
			// in seen.
			AddressInfo.my_address = "";
			// Goes from create to destroy at once, before any location fix could arrive.
			Robolectric.buildActivity(screen, new Intent().putExtra("registration", r)).create().start().resume().pause().stop()
					.destroy();
			// Lets pending work run after destroy; none of it may write an address.
			settle();
			seen += AddressInfo.my_address + "|";
		}
		// Three screens each add an empty address and a bar, which gives three bars.
		assertEquals("|||", seen);
	}

	/**
	 * Opens the manual screen with the given extras, waits for its 3 degrees, presses sign and
	 * returns the toast shown.
	 */
	private static String refusal(Intent intent) throws Exception {
		final ManualSignIn manual = Robolectric.buildActivity(ManualSignIn.class, intent).setup().get();
		final Spinner degree = (Spinner) manual.findViewById(R.id.sp_degree);
		waitFor(() -> degree.getCount() == 3);
		manual.findViewById(R.id.ll_sign_in).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void manualSignInWithoutACustomerIsRefused() throws Exception {
		// The address is present, so only the missing customer can cause this refusal.
		AddressInfo.my_address = "上海市黄浦区人民大道200号";
		assertEquals("请先选择客户", refusal(new Intent()));
		// A refusal posts no record.
		assertEquals(0, server.array("signRecords").length());
	}

	@Test
	public void manualSignInWithoutAnAddressIsRefused() throws Exception {
		AddressInfo.my_address = "";	// and the device has no place, so locating gives no address
		Customers c = new Customers();
		c.setCid("2");
		c.setName("李记贸易行");
		// A customer is given but no address can be found, so sign-in is refused.
		assertEquals("无法获取位置信息，请稍后再试", refusal(new Intent().putExtra("customers", c)));
		assertEquals(0, server.array("signRecords").length());
	}
}
