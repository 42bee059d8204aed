package cn.lorsatix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;

/** J7: the done list, searched, opens a flow's form read-only with its flow id. */
public class WfDoneTest extends ScreenTest {

	@Test
	public void aSearchedDoneFlowOpensItsFormReadOnly() throws Exception {
		login("zhangsan");
		// 2 seeded + 15 added = 17 done flows. The numbers run from QJ-0111 (i = 1) to QJ-0125 (i
		// = 15).
		for (int i = 1; i <= 15; i++) {	// 17 done flows of zhangsan, the seed's two the oldest
			server.array("flows").put(new JSONObject().put("uFlowId", 100 + i).put("flowId", 1).put("uid", 1)
					.put("flowNumber", "QJ-01" + (10 + i)).put("status", "已结束")
					.put("records", new JSONArray().put(new JSONObject("{uStepId:" + (100 + i) + ",uid:1,done:1}"))));
		}
		AlreadyFlow done = Robolectric.buildActivity(AlreadyFlow.class).setup().get();
		final ListView list = (ListView) done.findViewById(R.id.lv_customers);
		// QJ-0125, the newest flow, is on the first page.
		waitFor(() -> row(list, "QJ-0125") >= 0);
		int port = server.port();	// a "more" that fails skips no page
		// The server is restarted on the same port, so the app's server address still reaches it.
		server.stop();
		done.findViewById(R.id.load_more).performClick();
		settle();
		server.listen(port);
		done.findViewById(R.id.load_more).performClick();
		// The second page holds the seed's two oldest flows.
		waitFor(() -> row(list, "QJ-0003") >= 0 && row(list, "CG-0002") >= 0);
		// a search after "more" starts again from the first page
		search(done, R.id.et_search, "采购");
		// The search replaces the rows instead of adding to them, so QJ-0003 drops out.
		waitFor(() -> row(list, "QJ-0003") < 0);
		server.route("wf/flow/done/getDoneList", true, r -> "<p>busy</p>");	// a reply that is no JSON keeps the rows
		search(done, R.id.et_search, "采购");
		settle();
		// CG-0002 must still be listed after the failed search.
		tapRow(list, "CG-0002");

		Intent open = shadowOf(done).getNextStartedActivity();
		// The form is opened in "done" mode with the flow's flowId, 2.
		assertEquals("done", open.getStringExtra("from"));
		assertEquals(2, open.getIntExtra("flowId", 0));
		WfForm form = Robolectric.buildActivity(WfForm.class, open).setup().get();
		final WebView page = (WebView) form.findViewById(R.id.wf_form);
		((WfForm.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("javaInterface")).getFormInfo();
		waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:flowForm.initForm("));
		String url = shadowOf(page).getLastLoadedUrl();
		// The form data carries the flow name, a field value and a label, no field marked readonly
		// false, and "done" as the last argument.
		assertTrue(url, url.contains("\"flowName\":\"采购申请\"") && url.contains("\"value\":\"办公用品采购\"")
				&& url.contains("\"label\":\"总经理办公室\"") && !url.contains("\"readonly\":false") && url.endsWith(",\"done\")"));
		server.stop();	// with the server gone the page gets the failure, the app goes on
		((WfForm.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("javaInterface")).getFormInfo();
		// The failure reaches the page as success:false.
		waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("\"success\":false"));
	}
}
