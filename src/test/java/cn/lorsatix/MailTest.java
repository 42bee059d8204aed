package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.ui.EmailInbox;
import cn.lorsatix.ui.EmailInfo;
import cn.lorsatix.ui.EmailSend;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.FileUploadView;
import cn.lorsatix.widget.Selector;
import stubserver.OfficeServer;

/** Jobs J10 and J11: write, read and reply to mail between seeded users. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
	private OfficeServer server;

	@Before
	public void start() throws Exception {
		server = OfficeServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void mailWrittenByOneUserIsReadByAnother() throws Exception {
		UserSession.login(server, "zhangsan");
		EmailInbox mine = Robolectric.buildActivity(EmailInbox.class).setup().get();
		navRight(mine).performClick();
		EmailSend send = Robolectric.buildActivity(EmailSend.class, shadowOf(mine).getNextStartedActivity()).setup().get();
		pick(send, R.id.email_send_receiver, "李四");
		pick(send, R.id.email_send_cc, "王五");
		((EditText) send.findViewById(R.id.email_send_title)).setText("六月报表");
		((EditText) send.findViewById(R.id.email_send_content)).setText("报表见附件");
		// the attachment goes up through the upload view's file dialog
		Files.write(new File(Environment.getExternalStorageDirectory(), "report.txt").toPath(), "q2".getBytes());
		final FileUploadView attach = (FileUploadView) send.findViewById(R.id.email_send_attach);
		attach.getChildAt(1).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		Dialog files = ShadowDialog.getLatestDialog();
		ListView fileList = (ListView) files.findViewById(R.id.file_list);
		for (int i = 0; i < fileList.getCount(); i++) {
			if ("report.txt".equals(((Map<?, ?>) fileList.getItemAtPosition(i)).get("name"))) fileList.performItemClick(null, i, i);
		}
		files.findViewById(R.id.btn_comfirm).performClick();
		UserSession.waitUntil(() -> attach.getValue().size() == 1 && attach.isUploadComplete());
		String code = attach.getValue().get(0).getValue();
		navRight(send).performClick();
		UserSession.waitUntil(() -> "邮件发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(EmailInbox.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
		assertEquals(code, lastMail().getString("attach"));

		UserSession.login(server, "lisi");
		final EmailInbox inbox = Robolectric.buildActivity(EmailInbox.class).setup().get();
		UserSession.waitUntil(() -> titles(inbox).contains("六月报表"));
		((ListView) inbox.findViewById(R.id.email_inbox_list)).performItemClick(null, 1, 1);
		final EmailInfo info = Robolectric.buildActivity(EmailInfo.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
		UserSession.waitUntil(() -> text(info, R.id.email_info_title).length() > 0);
		assertEquals("六月报表 张三 李四 王五", text(info, R.id.email_info_title) + " " + text(info, R.id.email_info_sender)
				+ " " + text(info, R.id.email_info_receiver) + " " + text(info, R.id.email_info_cc));
		assertEquals(View.VISIBLE, info.findViewById(R.id.email_cc_label).getVisibility());
		ListView attachList = (ListView) info.findViewById(R.id.listView1);
		assertEquals("[TXT]report.txt", text(attachList.getAdapter().getView(0, null, attachList), R.id.textView1));
		// once read, it is listed under "read"
		inbox.findViewById(R.id.addr_book_inside).performClick();
		UserSession.waitUntil(() -> titles(inbox).contains("请提交第二季度销售报表"));
		assertEquals("[六月报表, 请提交第二季度销售报表]", titles(inbox).toString());
	}

	@Test
	public void replyPreloadsTheSenderAndTitleAndArrives() throws Exception {
		UserSession.login(server, "lisi");
		final EmailInfo info = Robolectric.buildActivity(EmailInfo.class, new Intent().putExtra("eid", 4)).setup().get();
		UserSession.waitUntil(() -> text(info, R.id.email_info_title).length() > 0);
		assertEquals(View.GONE, info.findViewById(R.id.email_cc_label).getVisibility());
		navRight(info).performClick();
		final EmailSend reply = Robolectric.buildActivity(EmailSend.class, shadowOf(info).getNextStartedActivity()).setup().get();
		UserSession.waitUntil(() -> text(reply, R.id.email_send_receiver).length() > 0);
		assertEquals("张三 回复：请提交第二季度销售报表", text(reply, R.id.email_send_receiver) + " " + text(reply, R.id.email_send_title));
		navRight(reply).performClick();
		UserSession.waitUntil(() -> "邮件发送成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject arrived = lastMail();
		assertEquals("1 李四 回复：请提交第二季度销售报表 0", arrived.getInt("owner") + " " + arrived.getString("sender") + " "
				+ arrived.getString("title") + " " + arrived.getInt("isRead"));
	}

	@Test
	public void noReceiverAndNoTitleAreRefused() throws Exception {
		UserSession.login(server, "zhangsan");
		EmailSend send = Robolectric.buildActivity(EmailSend.class).setup().get();
		navRight(send).performClick();
		assertEquals(send.getString(R.string.email_no_receiver), alertMessage());
		pick(send, R.id.email_send_receiver, "李四");
		navRight(send).performClick();
		assertEquals(send.getString(R.string.email_no_title), alertMessage());
		assertEquals(4, server.array("mails").length());
	}

	@Test
	public void inboxSearchesByTitleAndPagesWithMore() throws Exception {
		UserSession.login(server, "lisi");
		for (int i = 0; i < 16; i++) {
			HttpUtils http = new HttpUtils();
			http.addParam("receiverUids", "1");
			http.addParam("title", "日报" + i);
			http.postRequest(RuntimeEnvironment.getApplication(), AppContext.getInstance().getUrls().EMAIL_SEND);
		}
		UserSession.login(server, "zhangsan");
		final EmailInbox inbox = Robolectric.buildActivity(EmailInbox.class).setup().get();
		UserSession.waitUntil(() -> titles(inbox).size() == 15);
		EditText search = (EditText) inbox.findViewById(R.id.et_search);
		shadowOf(inbox).setCurrentFocus(search);
		search.setText("例会");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		UserSession.waitUntil(() -> titles(inbox).size() == 1);
		assertEquals("[关于六月份销售例会的通知]", titles(inbox).toString());
		search.setText("");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		UserSession.waitUntil(() -> titles(inbox).size() == 15);
		ListView list = (ListView) inbox.findViewById(R.id.email_inbox_list);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load_more).performClick();
		UserSession.waitUntil(() -> titles(inbox).size() == 17);
		assertEquals("关于六月份销售例会的通知", titles(inbox).get(16));
	}

	@Test
	public void aStationSelectorSearchesItsOwnListAndPicksOne() throws Exception {
		UserSession.login(server, "zhangsan");
		Selector selector = new Selector(Robolectric.buildActivity(BaseActivity.class).setup().get(), Selector.STATION, false);
		selector.show();
		final ListView list = (ListView) selector.findViewById(R.id.selector_list);
		UserSession.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		((EditText) selector.findViewById(R.id.et_search)).setText("销售");
		selector.findViewById(R.id.iv_search).performClick();
		UserSession.waitUntil(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("3 销售员", selector.getValue() + " " + selector.getRawValue());
	}

	/** Picks a user by name in the selector that a tap on the field opens, and confirms. */
	static void pick(Activity screen, int field, String name) throws Exception {
		screen.findViewById(field).performClick();
		Selector selector = (Selector) ShadowDialog.getLatestDialog();
		final ListView list = (ListView) selector.findViewById(R.id.selector_list);
		UserSession.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.label).equals(name)) list.performItemClick(row, i, i);
		}
		press(selector, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps a dialog button; its listener runs through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View navRight(Activity screen) {
		return ((ViewGroup) screen.findViewById(R.id.nav_bar_right)).getChildAt(0);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static List<String> titles(EmailInbox inbox) {
		ListView list = (ListView) inbox.findViewById(R.id.email_inbox_list);
		List<String> out = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			out.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("title")));
		}
		return out;
	}

	private JSONObject lastMail() throws Exception {
		JSONArray mails = server.array("mails");
		return mails.getJSONObject(mails.length() - 1);
	}
}
