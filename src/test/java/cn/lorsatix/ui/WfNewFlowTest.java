/*
 * Drives the new-flow path end to end under Robolectric: category list, flow list, the form's
 * WebView, the next-step screen, and back to the form to send. Then, logged in as the chosen
 * handler, it opens the to-do list and checks the new flow and its attachment. The page's
 * JavaScript is never run, so the test plays the page itself. It calls the bridge object's methods
 * directly and reads the answers the app loads back as "javascript:" URLs. Each screen is built
 * from the Intent the previous screen started, so the steps must run in this order. The second
 * test opens the form directly and checks that the selector keeps picks across a search and that
 * 12-hour times show the afternoon mark.
 */
package cn.lorsatix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;
import cn.lorsatix.widget.DateTimePicker;
import cn.lorsatix.widget.FileUploadView;
import cn.lorsatix.widget.Selector;

/** J5: a new flow, its form with an attachment (J9), the next step and handler, sent; the handler finds it with the file. */
public class WfNewFlowTest extends ScreenTest {

	/** Calls the page's bridge as the browser does, from a thread of its own. */
	private static void onBridge(Runnable call) throws InterruptedException {
		// join makes the call finish before the test goes on. An exception thrown on this thread
		// is not rethrown by join, so a failing bridge call shows only as a later wait that never
		// succeeds.
		Thread bridge = new Thread(call);
		bridge.start();
		bridge.join();
	}

	/**
	 * The small qualifier screen (320 by 470 dp) is what lets six attachments overflow their area,
	 * as checked further down.
	 */
	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void aNewRequestWaitsWithItsAttachmentInTheChosenHandlersTodoList() throws Exception {
		login("zhangsan");
		WfSortList sorts = Robolectric.buildActivity(WfSortList.class).setup().get();
		tapRow((ListView) sorts.findViewById(R.id.wf_sort_list), "人事考勤");
		WfNewList flows = next(WfNewList.class).get();
		final ListView flowList = (ListView) flows.findViewById(R.id.wf_new_list);
		// The flow rows arrive after the screen is set up, so the row is awaited rather than
		// tapped at once.
		waitFor(() -> row(flowList, "请假申请") >= 0);
		// a pull while "more" still loads leaves "more" ready again
		flows.findViewById(R.id.load_more).performClick();
		pull(flowList);
		settle();
		assertEquals("更多", text(flows, R.id.load_more));
		tapRow(flowList, "请假申请");
		WfForm form = next(WfForm.class).get();
		final WebView page = (WebView) form.findViewById(R.id.wf_form);
		// The object the app registered under "javaInterface", taken from the shadow so the test
		// can call it as the page's script would.
		WfForm.MyJavaScriptInterface js = (WfForm.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("javaInterface");

		// what the page does: ask for the form, check it, hand over its values
		js.getFormInfo();
		// The form's JSON goes back to the page in an initForm call; it must include the field id
		// att_leave_12, which the date picker below is given.
		waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:flowForm.initForm("));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"id\":\"att_leave_12\""));
		// Run on a thread of its own, as the page would call it; the dialog is then awaited rather
		// than expected at once.
		onBridge(() -> js.showDateTime("Y-m-d H:i", "att_leave_12"));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DateTimePicker);
		// Accepts whatever time the picker shows; only the form of the answer, a setDateTime URL,
		// is checked.
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:JavaBridge.setDateTime("));
		// A single-choice user selector with nothing chosen beforehand; its answer is addressed to
		// the field "agent".
		onBridge(() -> js.showSelector("user", false, "", "agent"));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof Selector);
		pick("李四");
		// The answer carries the picked row's id, then its name, then the field it is for.
		assertEquals("javascript:JavaBridge.setSelectorValue(\"2\", \"李四\", \"agent\")", shadowOf(page).getLastLoadedUrl());
		// an image that the gallery no longer has
		form.onUploadImage();
		Uri gone = Uri.parse("content://media/external/images/media/9");
		// An empty cursor for that Uri, so looking the image up finds no row.
		shadowOf(form.getContentResolver()).setCursor(gone, new RoboCursor());
		// The result goes back under the Intent the form started for a result, so it reaches the
		// same request.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(gone));
		assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());
		// a file goes up on the form, as a camera or gallery result hands it to the upload view
		final FileUploadView attach = (FileUploadView) form.findViewById(R.id.wf_form_attach);
		File note = new File(form.getCacheDir(), "sick-note.pdf");
		// Only the file name is checked later, so a few header bytes are enough content.
		Files.write(note.toPath(), "%PDF-1.4".getBytes());
		attach.onUpload(note);
		// Each upload must finish before the next one starts, so the count grows by exactly one
		// each time.
		waitFor(() -> attach.getValue().size() == 1 && attach.isUploadComplete());
		// with six files the form keeps its room on a small screen and the attachment area scrolls
		for (int i = 2; i <= 6; i++) {
			attach.onUpload(note);
			// An effectively final copy of i, which the lambda needs.
			final int files = i;
			waitFor(() -> attach.getValue().size() == files && attach.isUploadComplete());
		}
		idle();
		// the WebView of Robolectric keeps no frame, but it is measured
		assertTrue(page.getMeasuredHeight() > 0 && ((View) attach.getParent()).getHeight() < attach.getHeight());
		// This menu makes the form ask the page for a check (checkForm(1)); the test then answers
		// with the values as the page would.
		tapMenu(form, "转交下一步");
		waitFor(() -> "javascript:JavaBridge.checkForm(1)".equals(shadowOf(page).getLastLoadedUrl()));
		// The same values are sent again at submit time.
		String values = "{\"title\":\"张三病假\",\"att_leave_12\":\"2014-06-20 09:00 至  2014-06-21 09:00\","
				+ "\"att_days_12\":\"1\",\"agent\":\"3\",\"reason\":\"感冒\"}";
		js.checkForm(values);

		// The form starts the next-step screen for a result; building it from that Intent passes
		// the same extras the app passes.
		Intent toNext = shadowOf(form).getNextStartedActivityForResult().intent;
		WfNextStep next = Robolectric.buildActivity(WfNextStep.class, toNext).setup().get();
		final ViewGroup users = (ViewGroup) next.findViewById(R.id.next_users);
		// Exactly one handler row is expected for the next step.
		waitFor(() -> users.getChildCount() == 1);
		assertTrue(shows(users.getChildAt(0), "李四"));
		users.getChildAt(0).performClick();
		tapMenu(next, "确定");
		// Result code 1 is what is handed back to the form at the receiveResult call below.
		assertEquals(1, shadowOf(next).getResultCode());
		Intent chosen = shadowOf(next).getResultIntent();
		// Step 2 and uid "2", the same id the user selector answered with for the picked name.
		assertEquals(2, chosen.getIntExtra("nextStepId", 0));
		assertEquals("2", chosen.getStringExtra("nextUid"));

		// Once given the chosen step, the form asks the page to submit as a new flow.
		shadowOf(form).receiveResult(toNext, 1, chosen);
		waitFor(() -> "javascript:JavaBridge.submitForm(\"new\")".equals(shadowOf(page).getLastLoadedUrl()));
		onBridge(() -> js.submitForm(values));
		waitFor(() -> "已发送".equals(ShadowToast.getTextOfLatestToast()));
		// After sending, the form returns to the new-flow list.
		assertEquals(WfNewList.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		login("lisi");
		WfTodoList todo = Robolectric.buildActivity(WfTodoList.class).setup().get();
		final ListView list = (ListView) todo.findViewById(R.id.wf_todo_list);
		final int first = list.getHeaderViewsCount();
		// first is the adapter position of the first data row, since a ListView adapter counts
		// headers first and footers last. Three rows are expected: the new one and the two numbers
		// excluded below.
		waitFor(() -> list.getAdapter().getCount() - first - list.getFooterViewsCount() == 3);
		Map<?, ?> newest = (Map<?, ?>) list.getAdapter().getItem(first);
		assertEquals("请假申请", newest.get("flowName"));
		assertEquals("张三", newest.get("userName"));
		// Not one of the two numbers already in the list, so this row is the flow just sent.
		assertTrue(!"QJ-0001 QJ-0003".contains(newest.get("flowNumber").toString()));
		tapRow(list, newest.get("flowNumber").toString());
		WfForm handling = next(WfForm.class).get();
		final FileUploadView files = (FileUploadView) handling.findViewById(R.id.wf_form_attach);
		((WfForm.MyJavaScriptInterface) shadowOf((WebView) handling.findViewById(R.id.wf_form)).getJavascriptInterface("javaInterface")).getFormInfo();
		waitFor(() -> shows(files, "sick-note.pdf"));
	}

	@Test
	public void theFormsPickersGiveWhatWasPickedAfterASearchAndInTheAfternoon() throws Exception {
		login("zhangsan");
		// Opened straight from an Intent with the extras the flow list would give, skipping the
		// list screens.
		WfForm form = Robolectric.buildActivity(WfForm.class, new Intent().putExtra("from", "new").putExtra("flowId", 1)).setup().get();
		WebView page = (WebView) form.findViewById(R.id.wf_form);
		WfForm.MyJavaScriptInterface js = (WfForm.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("javaInterface");
		// one station picked, then a search lists it first
		js.showSelector("station", false, "", "s");
		// The row is tapped before searching, and the search lists 2 rows including it.
		pickAfterSearch("销售经理", "销售", 2);
		// The pick made before the search is still the answer: id "2".
		assertEquals("javascript:JavaBridge.setSelectorValue(\"2\", \"销售经理\", \"s\")", shadowOf(page).getLastLoadedUrl());
		// of two users given as chosen, one is unticked before a search that lists it
		js.showSelector("user", true, "1,2", "u");
		pickAfterSearch("李四", "销售", 2);
		// With "1,2" given as chosen, the tap unticks id 2, so only id 1 is left after the search.
		assertEquals("javascript:JavaBridge.setSelectorValue(\"1\", \"张三\", \"u\")", shadowOf(page).getLastLoadedUrl());

		// The default zone is JVM-wide, so it is restored in finally for the tests that follow.
		TimeZone zone = TimeZone.getDefault();
		// Offset = 15 minus the current UTC hour, so local time reads 15 o'clock. For example, at
		// 09 UTC the offset is +6. UTC hours 0 to 23 give offsets from +15 to -8, inside the range
		// ZoneOffset allows.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		try {
			js.showDateTime("h:i a", "t");	// at 15 o'clock
			press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
			// In "h:i a" the hour is on a 12-hour clock, so 15 o'clock shows as 03 with the
			// afternoon mark.
			assertTrue(shadowOf(page).getLastLoadedUrl().matches(".*\"03:\\d\\d 下午\".*"));
			js.showDateTime("h:i a", "t");
			AlertDialog noon = (AlertDialog) ShadowDialog.getLatestDialog();
			((TimePicker) noon.findViewById(R.id.time_picker)).setCurrentHour(12);
			press(noon, DialogInterface.BUTTON_POSITIVE);
			assertTrue(shadowOf(page).getLastLoadedUrl().matches(".*\"12:\\d\\d 下午\".*"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** Taps the row in the selector shown last, searches, waits for the rows found and confirms. */
	private static void pickAfterSearch(String name, String search, int found) throws InterruptedException {
		AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) selector.findViewById(R.id.selector_list);
		// The tap comes before the search, so the search must keep it.
		tapRow(list, name);
		((EditText) selector.findViewById(R.id.et_search)).setText(search);
		selector.findViewById(R.id.iv_search).performClick();
		waitForRows(list, found);
		press(selector, DialogInterface.BUTTON_POSITIVE);
		// Lets the answer URL load before the caller asserts on it.
		idle();
	}
}
