/*
 * Opens the next-step screen directly from an Intent, as the form would, and checks what the
 * confirm menus allow. A confirm is refused with an alert until a step, a handler under that step
 * and, for a concurrent step, a convergence user are given. When accepted, the chosen step and
 * handlers come back in the result Intent. Every test logs in first and waits for the handler rows
 * before tapping.
 */
package cn.lorsatix.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;
import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;

/** The next-step rules: a step, a handler under the chosen step, a convergence user for a concurrent step. */
public class WfNextStepTest extends ScreenTest {

	/**
	 * jsonStr carries a minimal form value with just a title.
	 */
	private static WfNextStep open(String from, int flowId, int uFlowId, int uStepId) {
		Intent i = new Intent().putExtra("from", from).putExtra("flowId", flowId).putExtra("uFlowId", uFlowId)
				.putExtra("uStepId", uStepId).putExtra("jsonStr", "{\"title\":\"测试\"}");
		return Robolectric.buildActivity(WfNextStep.class, i).setup().get();
	}

	private static ViewGroup users(WfNextStep next) throws InterruptedException {
		final ViewGroup users = (ViewGroup) next.findViewById(R.id.next_users);
		// Handler rows load after setup, so at least one is awaited.
		waitFor(() -> users.getChildCount() > 0);
		return users;
	}

	/**
	 * Clicks every row showing the name, not just the first.
	 */
	private static void tapUser(ViewGroup users, String name) {
		for (int i = 0; i < users.getChildCount(); i++) {
			if (shows(users.getChildAt(i), name)) users.getChildAt(i).performClick();
		}
	}

	@Test
	public void aStepThatIsNoLongerOpenOffersNoNextStep() throws Exception {
		login("lisi");
		// Step 4 of flow instance 2 gives the user no next step. Loading fails with a toast, and
		// the confirm then asks for a step.
		WfNextStep next = open("todo", 2, 2, 4);
		waitFor(() -> "数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
		tapMenu(next, "确定");
		assertEquals("请选择下一步骤", alertMessage());
	}

	@Test
	public void theHandlerSentIsTheOnePickedUnderTheChosenStep() throws Exception {
		login("lisi");
		WfNextStep next = open("new", 1, 0, 0);	// normal steps 2 (李四) and 3 (张三) follow
		ViewGroup users = users(next);
		tapMenu(next, "确定");
		// A step is shown, but no handler is ticked yet.
		assertEquals("请选择办理人", alertMessage());

		tapUser(users, "李四");
		Spinner steps = (Spinner) next.findViewById(R.id.next_steps);
		// The pick stays under the first step, so confirming under the second gives no result, as
		// the null below shows.
		steps.setSelection(1);
		idle();
		tapMenu(next, "确定");	// 李四 was picked under the other step
		assertEquals(null, shadowOf(next).getResultIntent());
		tapUser(users, "张三");
		tapMenu(next, "确定");
		Intent chosen = shadowOf(next).getResultIntent();
		// Step 3 with uid "1", the handler ticked under that step.
		assertEquals(3, chosen.getIntExtra("nextStepId", 0));
		assertEquals("1", chosen.getStringExtra("nextUid"));
	}

	@Test
	public void aConcurrentStepSendsEachChildsHandlerAndNeedsAConvergenceUser() throws Exception {
		login("zhangsan");
		WfNextStep next = open("new", 2, 0, 0);
		ViewGroup users = users(next);
		tapUser(users, "李四");
		tapUser(users, "王五");
		// The SMS confirm is cancelled, then the plain confirm accepted. isSMS false shows that
		// the cancelled choice left nothing behind.
		tapMenu(next, "确定并短信提醒");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		tapMenu(next, "确定");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent chosen = shadowOf(next).getResultIntent();
		assertEquals(false, chosen.getBooleanExtra("isSMS", true));
		assertEquals(12, chosen.getIntExtra("nextStepId", 0));
		// Child step ids and handler uids alternate, one pair for each of the two ticked users.
		assertEquals("13,2,14,3", chosen.getStringExtra("nextUid"));
		// No convergence user is tapped here, so this value comes from the screen itself.
		assertEquals(1, chosen.getIntExtra("convergenenUid", 0));

		// Flow 3 has the same two users ticked, but confirming stops at the convergence prompt
		// with no result set.
		next = open("new", 3, 0, 0);
		users = users(next);
		tapUser(users, "李四");
		tapUser(users, "王五");
		tapMenu(next, "确定");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("请选择汇聚人", alertMessage());
		assertEquals(null, shadowOf(next).getResultIntent());
	}
}
