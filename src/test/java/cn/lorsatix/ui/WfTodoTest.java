/*
 * Checks the to-do path: agreeing with an opinion, rejecting, and searching and paging the to-do
 * list. Each test runs after a login in @Before. loadForm must finish before the form's menus are
 * used, because the menus and the bridge answers rely on the page having been given the form. The
 * answers that a real page would return are handed to the bridge by the test. The done list is
 * checked afterwards to see how each flow ended.
 */
package cn.lorsatix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;

/** J6: a to-do agreed with an opinion up to the archive step, then in the done list; a rejected one; the list searched and paged. */
public class WfTodoTest extends ScreenTest {
	@Before
	public void login() throws Exception {
		login("lisi");
	}

	private static WebView loadForm(WfForm form) throws InterruptedException {
		final WebView page = (WebView) form.findViewById(R.id.wf_form);
		// The form is sent to the page only after the page asks for it, so the test makes the
		// page's call and waits for the initForm URL.
		js(page).getFormInfo();
		waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:flowForm.initForm("));
		return page;
	}

	private static WfForm.MyJavaScriptInterface js(WebView page) {
		return (WfForm.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("javaInterface");
	}

	private static void writeOpinion(String say) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(say);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void waitForRow(final ListView list, final String number, String status) throws InterruptedException {
		waitFor(() -> row(list, number) >= 0);
		// The row's view is built from the adapter to read the status text it shows.
		assertTrue(shows(list.getAdapter().getView(row(list, number), null, list), status));
	}

	@Test
	public void agreedToTheArchiveStepItEndsAndShowsAsDone() throws Exception {
		WfTodoList todo = Robolectric.buildActivity(WfTodoList.class).setup().get();
		tapRow((ListView) todo.findViewById(R.id.wf_todo_list), "QJ-0001");
		WfForm form = next(WfForm.class).get();
		final WebView page = loadForm(form);
		// Agreeing asks for an opinion first; the form then asks the page to check the form.
		tapMenu(form, "同意");
		writeOpinion("同意，准假");
		waitFor(() -> "javascript:JavaBridge.checkForm(1)".equals(shadowOf(page).getLastLoadedUrl()));
		String values = "{\"title\":\"王五事假\",\"att_leave_12\":\"2014-06-12 09:00 至  2014-06-14 09:00\","
				+ "\"att_days_12\":\"2\",\"agent\":\"2\",\"reason\":\"家中有事\"}";
		js(page).checkForm(values);

		Intent toNext = shadowOf(form).getNextStartedActivityForResult().intent;
		WfNextStep next = Robolectric.buildActivity(WfNextStep.class, toNext).setup().get();
		Spinner steps = (Spinner) next.findViewById(R.id.next_steps);
		// Two steps are offered; the second has no handlers, as the empty user area below shows.
		waitForRows(steps, 2);
		steps.setSelection(1);
		idle();
		assertEquals(0, ((ViewGroup) next.findViewById(R.id.next_users)).getChildCount());
		tapMenu(next, "确定");
		Intent chosen = shadowOf(next).getResultIntent();
		assertEquals(4, chosen.getIntExtra("nextStepId", 0));
		// A step without handlers gives an empty uid list rather than null.
		assertEquals("", chosen.getStringExtra("nextUid"));

		// The screen's own result code is passed back, not a fixed one.
		shadowOf(form).receiveResult(toNext, shadowOf(next).getResultCode(), chosen);
		waitFor(() -> "javascript:JavaBridge.submitForm(\"todo\")".equals(shadowOf(page).getLastLoadedUrl()));
		js(page).submitForm(values);
		waitFor(() -> "已办理".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(WfTodoList.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		AlreadyFlow done = Robolectric.buildActivity(AlreadyFlow.class).setup().get();
		waitForRow((ListView) done.findViewById(R.id.lv_customers), "QJ-0001", "已结束");
	}

	@Test
	public void rejectedWithAReasonTheFlowEnds() throws Exception {
		// Rejecting needs no next-step screen: after the opinion the form sends and returns to the
		// to-do list.
		Intent open = new Intent().putExtra("from", "todo").putExtra("flowId", 1).putExtra("uFlowId", 3).putExtra("uStepId", 8);
		WfForm form = Robolectric.buildActivity(WfForm.class, open).setup().get();
		loadForm(form);
		tapMenu(form, "退回");
		writeOpinion("请改期");
		waitFor(() -> "已退回".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(WfTodoList.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		AlreadyFlow done = Robolectric.buildActivity(AlreadyFlow.class).setup().get();
		waitForRow((ListView) done.findViewById(R.id.lv_customers), "QJ-0003", "已退回");
	}

	/** The flow numbers of the list's rows, without its header and "more" footer. */
	private static String numbers(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Positions run from the header count to count minus footers, so only data rows are read.
		for (int p = list.getHeaderViewsCount(); p < list.getAdapter().getCount() - list.getFooterViewsCount(); p++) {
			sb.append(sb.length() > 0 ? " " : "").append(((Map<?, ?>) list.getAdapter().getItem(p)).get("flowNumber"));
		}
		return sb.toString();
	}

	@Test
	public void aSearchedNumberNarrowsTheListAndMoreAppendsTheNextPage() throws Exception {
		// Fifteen flows are added, numbered by i: i=1 gives QJ-0101 and i=15 gives QJ-0115. Each
		// has one open record at step 2.
		for (int i = 1; i <= 15; i++) {	// 17 to-dos of lisi, the newest first
			// Unquoted keys are accepted by org.json's parser.
			JSONArray open = new JSONArray().put(new JSONObject("{uStepId:" + (100 + i) + ",stepId:2,uid:2,done:0}"));
			server.array("flows").put(new JSONObject().put("uFlowId", 100 + i).put("flowId", 1).put("uid", 3)
					.put("flowNumber", String.format("QJ-01%02d", i)).put("posttime", "2014-06-10 09:00").put("records", open));
		}
		WfTodoList todo = Robolectric.buildActivity(WfTodoList.class).setup().get();
		final ListView list = (ListView) todo.findViewById(R.id.wf_todo_list);
		// The newest first: QJ-0115, then QJ-0114.
		waitFor(() -> numbers(list).startsWith("QJ-0115 QJ-0114"));
		search(todo, R.id.et_search, "0003");
		settle();
		assertEquals("QJ-0003", numbers(list));

		// An empty search brings back the full first page.
		search(todo, R.id.et_search, "");
		settle();
		// The first page holds 15 of the 17, leaving two for "more".
		assertEquals(15, numbers(list).split(" ").length);
		int port = server.port();	// a "more" that fails skips no page
		// With the server stopped, this "more" fails.
		server.stop();
		todo.findViewById(R.id.load_more).performClick();
		settle();
		// The same port is reused, so the app's configured address reaches the server again.
		server.listen(port);
		todo.findViewById(R.id.load_more).performClick();
		settle();
		// The last two flows follow the first page's last row. Had the failed "more" advanced the
		// page, QJ-0003 and QJ-0001 would be missing.
		assertTrue(numbers(list), numbers(list).startsWith("QJ-0115 ") && numbers(list).endsWith(" QJ-0101 QJ-0003 QJ-0001"));
		// a search after "more" starts again from the first page
		search(todo, R.id.et_search, "0003");
		settle();
		assertEquals("QJ-0003", numbers(list));
		// a search while "more" still loads leaves "more" ready again
		todo.findViewById(R.id.load_more).performClick();
		// The search starts before "more" has settled.
		search(todo, R.id.et_search, "0003");
		settle();
		assertEquals("更多", text(todo, R.id.load_more));
	}
}
