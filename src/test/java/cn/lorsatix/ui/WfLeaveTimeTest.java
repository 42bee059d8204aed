/*
 * Tests a workflow form's leave-time field. The form's script bridge asks for a leave control, and
 * the app opens the time screen for a result. The returned days and range are then written back
 * into the page by loading a JavaScript URL. pick drives the date-time dialog through its day
 * wheel.
 */
package cn.lorsatix.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;
import net.simonvt.numberpicker.NumberPicker;

/** The leave field: both times are needed; the server's days go back into the form's days field. */
public class WfLeaveTimeTest extends ScreenTest {

	/** Picks a time in the date-time dialog that the button opened, turning the day wheel by the given days. */
	private static void pick(Button button, int days) throws Exception {
		button.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		NumberPicker day = (NumberPicker) dialog.findViewById(R.id.day_date);
		// The day wheel's change listener is private, so it is fetched by reflection and called
		// directly with the old and new value, as a user scroll would.
		Field listener = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
		listener.setAccessible(true);
		((NumberPicker.OnValueChangeListener) listener.get(day)).onValueChange(day, day.getValue(), day.getValue() + days);
		// Confirming with the positive button sets the chosen time on the button.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void aMissingTimeIsRefusedAndTheDaysFillTheForm() throws Exception {
		login("zhangsan");
		WfForm form = Robolectric.buildActivity(WfForm.class, new Intent().putExtra("from", "new").putExtra("flowId", 1)).setup().get();
		final WebView page = (WebView) form.findViewById(R.id.wf_form);
		((WfForm.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("javaInterface")).showAttLeaveCtrl("att_leave_12");
		// For control att_leave_12 the time screen gets id 12, with request code 100.
		ShadowActivity.IntentForResult toTime = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(100, toTime.requestCode);
		assertEquals("12", toTime.intent.getStringExtra("id"));

		SelectStartEndTimeActivity time = Robolectric.buildActivity(SelectStartEndTimeActivity.class, toTime.intent).setup().get();
		navRight(time, 0).performClick();
		// Confirming without a start time is refused; once a start is picked, the missing end is
		// refused next.
		assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
		Button start = (Button) time.findViewById(R.id.button1);
		pick(start, 0);
		navRight(time, 0).performClick();
		assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());
		Button end = (Button) time.findViewById(R.id.button2);
		// The end is picked two days past the start, so the returned days read 2.
		pick(end, 2);

		navRight(time, 0).performClick();
		waitFor(time::isFinishing);
		Intent result = shadowOf(time).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
		assertEquals("2", result.getStringExtra("days"));
		// The start returned is the text shown on the start button.
		assertEquals(start.getText().toString(), result.getStringExtra("stime"));

		// Hands the result back to the form, just as the finished screen would.
		shadowOf(form).receiveResult(toTime.intent, Activity.RESULT_OK, result);
		waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:JavaBridge.setAttValue("));
		// Days go into att_days_12 and the start-to-end range into field 12, both within one
		// JavaScript URL.
		assertEquals("javascript:JavaBridge.setAttValue(\"2\",\"att_days_12\");JavaBridge.setAttValue(\""
				+ start.getText() + " 至  " + end.getText() + "\",\"12\")", shadowOf(page).getLastLoadedUrl());
	}
}
