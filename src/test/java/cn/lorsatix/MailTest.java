/*
 * Runs the mail screens as seeded users, switching between them with login. It covers composing
 * with receivers, cc and an uploaded attachment, reading the mail as another user, and replying.
 * It also covers refusals of an incomplete mail, inbox search and paging, and search inside the
 * selectors. Extra mails are sent straight through HttpUtils to fill an inbox. Results are checked
 * on the screens and in the server's mails array, whose last entry is the newest mail.
 */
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
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.ui.EmailInbox;
import cn.lorsatix.ui.EmailInfo;
import cn.lorsatix.ui.EmailSend;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.FileUploadView;
import cn.lorsatix.widget.Selector;

/** Jobs J10 and J11: write, read and reply to mail between seeded users. */
public class MailTest extends ScreenTest {
	@Test
	public void mailWrittenByOneUserIsReadByAnother() throws Exception {
		login("zhangsan");
		EmailInbox mine = Robolectric.buildActivity(EmailInbox.class).setup().get();
		navRight(mine, 0).performClick();
		EmailSend send = next(EmailSend.class).get();
		send.findViewById(R.id.email_send_receiver).performClick();
		// After the receiver field is tapped, pick chooses that name in the selector that opens.
		pick("李四");
		send.findViewById(R.id.email_send_cc).performClick();
		pick("王五");
		((EditText) send.findViewById(R.id.email_send_title)).setText("六月报表");
		((EditText) send.findViewById(R.id.email_send_content)).setText("报表见附件");
		// the attachment goes up through the upload view's file dialog
		Files.write(new File(Environment.getExternalStorageDirectory(), "report.txt").toPath(), "q2".getBytes());
		final FileUploadView attach = (FileUploadView) send.findViewById(R.id.email_send_attach);
		attach.getChildAt(1).performClick();
		// The negative button of the source alert opens the file dialog, where chooseFile picks
		// the file written above.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		chooseFile("report.txt");
		waitFor(() -> attach.getValue().size() == 1 && attach.isUploadComplete());
		// The upload's code is what the server must later store as the mail's attach.
		String code = attach.getValue().get(0).getValue();
		navRight(send, 0).performClick();
		waitFor(() -> "邮件发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful send starts EmailInbox.
		assertEquals(EmailInbox.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
		assertEquals(code, lastMail().getString("attach"));

		login("lisi");
		final EmailInbox inbox = Robolectric.buildActivity(EmailInbox.class).setup().get();
		waitFor(() -> titles(inbox).contains("六月报表"));
		((ListView) inbox.findViewById(R.id.email_inbox_list)).performItemClick(null, 1, 1);
		final EmailInfo info = next(EmailInfo.class).get();
		waitFor(() -> text(info, R.id.email_info_title).length() > 0);
		// Title, sender, receiver and cc are joined with spaces, so one assertion checks all four.
		assertEquals("六月报表 张三 李四 王五", text(info, R.id.email_info_title) + " " + text(info, R.id.email_info_sender)
				+ " " + text(info, R.id.email_info_receiver) + " " + text(info, R.id.email_info_cc));
		assertEquals(View.VISIBLE, info.findViewById(R.id.email_cc_label).getVisibility());
		ListView attachList = (ListView) info.findViewById(R.id.listView1);
		// An attachment row shows the file type in brackets before the name.
		assertEquals("[TXT]report.txt", text(attachList.getAdapter().getView(0, null, attachList), R.id.textView1));
		// once read, it is listed under "read"
		inbox.findViewById(R.id.addr_book_inside).performClick();
		waitFor(() -> titles(inbox).contains("请提交第二季度销售报表"));
		// The read list holds the new mail first, then the one seeded earlier.
		assertEquals("[六月报表, 请提交第二季度销售报表]", titles(inbox).toString());
	}

	@Test
	public void replyPreloadsTheSenderAndTitleAndArrives() throws Exception {
		login("lisi");
		final EmailInfo info = Robolectric.buildActivity(EmailInfo.class, new Intent().putExtra("eid", 4)).setup().get();
		waitFor(() -> text(info, R.id.email_info_title).length() > 0);
		// Mail 4 has no cc, so the cc label is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.email_cc_label).getVisibility());
		navRight(info, 0).performClick();
		final EmailSend reply = next(EmailSend.class).get();
		waitFor(() -> text(reply, R.id.email_send_receiver).length() > 0);
		// The reply fills the receiver with the original sender and prefixes the title.
		assertEquals("张三 回复：请提交第二季度销售报表", text(reply, R.id.email_send_receiver) + " " + text(reply, R.id.email_send_title));
		navRight(reply, 0).performClick();
		waitFor(() -> "邮件发送成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject arrived = lastMail();
		// Owner 1 is zhangsan's uid, as LoginHttpTest shows; the reply arrives unread, with isRead
		// 0.
		assertEquals("1 李四 回复：请提交第二季度销售报表 0", arrived.getInt("owner") + " " + arrived.getString("sender") + " "
				+ arrived.getString("title") + " " + arrived.getInt("isRead"));
	}

	@Test
	public void noReceiverAndNoTitleAreRefused() throws Exception {
		login("zhangsan");
		EmailSend send = Robolectric.buildActivity(EmailSend.class).setup().get();
		navRight(send, 0).performClick();
		// With no receiver, sending shows the email_no_receiver alert; once a receiver is picked,
		// the missing title is refused next.
		assertEquals(send.getString(R.string.email_no_receiver), alertMessage());
		send.findViewById(R.id.email_send_receiver).performClick();
		pick("李四");
		navRight(send, 0).performClick();
		assertEquals(send.getString(R.string.email_no_title), alertMessage());
		// Four mails is the seeded count, so neither refused send reached the server.
		assertEquals(4, server.array("mails").length());

		// a picked image that the gallery no longer has
		send.onUploadImage();
		Intent gallery = shadowOf(send).getNextStartedActivityForResult().intent;
		Uri gone = Uri.parse("content://media/external/images/media/9");
		// The content resolver answers the picked Uri with a cursor that has no first row; the
		// screen reports this with a toast.
		shadowOf(send.getContentResolver()).setCursor(gone, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return false;	// no rows
			}

			@Override
			public void close() {
			}
		});
		shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(gone));
		assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inboxSearchesByTitleAndPagesWithMore() throws Exception {
		login("lisi");
		// 31 mails to uid 1, plus its one seeded inbox mail, make 32. Pages of 15 load 15, then
		// 30, then the last 2.
		for (int i = 0; i < 31; i++) {
			HttpUtils http = new HttpUtils();
			http.addParam("receiverUids", "1");
			http.addParam("title", "日报" + i);
			http.postRequest(RuntimeEnvironment.getApplication(), AppContext.getInstance().getUrls().EMAIL_SEND);
		}
		login("zhangsan");
		new Instrumentation().setInTouchMode(true);	// the user's finger on the screen: no row is selected
		final EmailInbox inbox = Robolectric.buildActivity(EmailInbox.class).setup().get();
		waitFor(() -> titles(inbox).size() == 15);
		// Only one seeded title matches this search.
		search(inbox, R.id.et_search, "例会");
		waitFor(() -> titles(inbox).size() == 1);
		assertEquals("[关于六月份销售例会的通知]", titles(inbox).toString());
		search(inbox, R.id.et_search, "");
		waitFor(() -> titles(inbox).size() == 15);
		ListView list = (ListView) inbox.findViewById(R.id.email_inbox_list);
		// The last adapter position holds the load_more view.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load_more);
		more.performClick();
		waitFor(() -> titles(inbox).size() == 30);
		// after a "more" the header is back to normal, and the next "more" and a pull both load
		assertEquals(inbox.getString(R.string.pull_to_refresh), text(inbox, R.id.head_tipsTextView));
		// a "more" that fails leaves the next one at the same page
		online(false);
		// This "more" fails with the network off. Had it advanced the page, the next one would ask
		// past the end and the list would never reach 32.
		more.performClick();
		settle();
		online(true);
		more.performClick();
		waitFor(() -> titles(inbox).size() == 32);
		// At index 31 the seeded mail closes the list.
		assertEquals("关于六月份销售例会的通知", titles(inbox).get(31));
		// A pull reloads from the first page, back to 15 rows.
		pull(list);
		waitFor(() -> titles(inbox).size() == 15);
		// a search after "more", or while it loads, starts again from the first page and leaves "more" ready
		more.performClick();
		search(inbox, R.id.et_search, "例会");
		waitFor(() -> titles(inbox).size() == 1);
		// After the search, the footer text is back to its ready label.
		assertEquals("更多", text(inbox, R.id.load_more));
	}

	@Test
	public void aStationSelectorSearchesItsOwnListAndPicksOne() throws Exception {
		login("zhangsan");
		// Builds a station Selector on a bare BaseActivity and shows it. The full list has three
		// rows, and the search narrows it to two.
		Selector selector = new Selector(Robolectric.buildActivity(BaseActivity.class).setup().get(), Selector.STATION, false);
		selector.show();
		ListView list = (ListView) selector.findViewById(R.id.selector_list);
		waitForRows(list, 3);
		((EditText) selector.findViewById(R.id.et_search)).setText("销售");
		selector.findViewById(R.id.iv_search).performClick();
		waitForRows(list, 2);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The picked row's value and raw value, joined by a space.
		assertEquals("3 销售员", selector.getValue() + " " + selector.getRawValue());
	}

	@Test
	public void receiversTappedWhileASearchRunsCountAndASearchDuringTheLoadShowsOnlyItsRows() throws Exception {
		login("zhangsan");
		EmailSend send = Robolectric.buildActivity(EmailSend.class).setup().get();
		send.findViewById(R.id.email_send_receiver).performClick();
		AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) selector.findViewById(R.id.selector_list);
		waitForRows(list, 3);
		((EditText) selector.findViewById(R.id.et_search)).setText("李四");
		selector.findViewById(R.id.iv_search).performClick();
		// The tap uses 王五's position in the full list, before the search for 李四 replaces the rows;
		// the pick must still count.
		int p = row(list, "王五");	// tapped before the search's rows arrive
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
		waitForRows(list, 1);
		press(selector, DialogInterface.BUTTON_POSITIVE);
		assertEquals("王五", text(send, R.id.email_send_receiver));

		send.findViewById(R.id.email_send_cc).performClick();
		selector = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) selector.findViewById(R.id.et_search)).setText("王");
		// Search is pressed while the full list is still loading; only the single match may show
		// afterwards.
		selector.findViewById(R.id.iv_search).performClick();	// while the whole list still loads
		list = (ListView) selector.findViewById(R.id.selector_list);
		waitForRows(list, 1);
		pick("王五");
		assertEquals("王五", text(send, R.id.email_send_cc));
		send.findViewById(R.id.email_send_cc).performClick();
		// Opening cc again shows all three rows, not the earlier search result.
		waitForRows(list, 3);
	}

	/**
	 * Skips position 0 and the last position, which holds the more button, and reads the title
	 * from each row's map.
	 */
	private static List<String> titles(EmailInbox inbox) {
		ListView list = (ListView) inbox.findViewById(R.id.email_inbox_list);
		List<String> out = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			out.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("title")));
		}
		return out;
	}

	/**
	 * The newest mail on the server is the last entry of its mails array.
	 */
	private JSONObject lastMail() throws Exception {
		JSONArray mails = server.array("mails");
		return mails.getJSONObject(mails.length() - 1);
	}
}
