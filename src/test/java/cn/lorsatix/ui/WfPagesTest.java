/*
 * Opens a finished flow's form and calls three bridge methods that each start a web page screen.
 * For each one, checkPage checks the screen class, the URL its WebView loaded, and part of the
 * page content. The content is fetched again over HTTP because Robolectric's WebView does not
 * render it.
 */
package cn.lorsatix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.utils.HttpUtils;

/** J8: the flow step list, event list and detail table pages that a form opens. */
public class WfPagesTest extends ScreenTest {

	/** Opens the page screen that the form started, checks its URL and that the page shows the text. */
	private static void checkPage(WfForm form, Class<? extends Activity> screen, String query, String text) {
		// The last screen the form started, so each bridge call must be checked before the next
		// one is made.
		Intent started = shadowOf(form).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(screen, started).setup().get();
		String url = shadowOf((WebView) shown.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertEquals(AppContext.getInstance().getUrls().URL_API_INDEX + "?app=wf&func=flow&action=use&modul=todo&task=" + query, url);
		// The page is fetched with the screen as context, reading the same URL the WebView loaded.
		String html = new HttpUtils().getRequest(shown, url);
		assertTrue(html, html.contains(text));
	}

	@Test
	public void aDoneFlowsStepsEventsAndDetailTable() throws Exception {
		login("zhangsan");
		// A flow already handled by the user, opened from the done list.
		Intent open = new Intent().putExtra("from", "done").putExtra("flowId", 2).putExtra("uFlowId", 2).putExtra("uStepId", 6);
		WfForm form = Robolectric.buildActivity(WfForm.class, open).setup().get();
		WfForm.MyJavaScriptInterface js = (WfForm.MyJavaScriptInterface) shadowOf((WebView) form.findViewById(R.id.wf_form))
				.getJavascriptInterface("javaInterface");

		js.showFlowStep();
		checkPage(form, ShowFlowStepActivity.class, "getStepList&flowType=0&flowId=2&uFlowId=2", "<td>　└ 财务审核</td><td>李四</td>");
		js.showFlowEvent();
		checkPage(form, ShowFlowEventActivity.class, "getEventList&flowType=0&flowId=2&uFlowId=2", "<td>预算内</td>");
		// The table id goes in as a string and appears as tableId=5 in the URL.
		js.showDetailTable("5");
		checkPage(form, ShowDetailTableActivity.class, "showDetailTable&flowId=2&uFlowId=2&tableId=5", "<td>打印纸</td><td>20</td>");
	}
}
