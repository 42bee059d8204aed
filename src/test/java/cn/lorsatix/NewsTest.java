/*
 * Tests the news list and notice screens against the OfficeServer after an HTTP login. titles
 * reads the row maps' titles, skipping the header at position 0 and the footer at the end.
 * unreadBadge asks the server for the unread-notice count. The tests cover an unread notice that
 * is opened and then counts as read, a title search, paging fifteen rows at a time with a failed
 * and a repeated "more", and an empty read tab.
 */
package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.ui.NewsInfo;
import cn.lorsatix.ui.NewsList;
import cn.lorsatix.utils.HttpUtils;

/** J13: unread and read news, a notice's details, a title search, and the list's header offset and paging. */
public class NewsTest extends ScreenTest {
	/** The titles of the rows, without the list's pull-to-refresh header and "more" footer. */
	private static List<String> titles(Activity news) {
		ListAdapter a = ((ListView) news.findViewById(R.id.news_list)).getAdapter();
		List<String> out = new ArrayList<String>();
		// With two notices the adapter holds four items, header and footer included, so i runs
		// over positions 1 and 2 only.
		for (int i = 1; i < a.getCount() - 1; i++) {
			out.add((String) ((Map<?, ?>) a.getItem(i)).get("title"));
		}
		return out;
	}

	private static int unreadBadge() throws Exception {
		String qtip = new HttpUtils().getRequest(RuntimeEnvironment.getApplication(), AppContext.getInstance().getUrls().GET_QTIP);
		return new JSONObject(qtip).getInt("app_newsNotice");
	}

	@Test
	public void anUnreadNoticeOpensWithItsFieldsAndIsThenRead() throws Exception {
		login("zhangsan");
		assertEquals(2, unreadBadge());
		Activity news = Robolectric.buildActivity(NewsList.class).setup().get();
		settle();
		assertEquals(List.of("新办公楼启用通知", "六月销售例会安排"), titles(news));

		ListView list = (ListView) news.findViewById(R.id.news_list);
		// Position 2 is the second notice, because position 0 is the header.
		list.performItemClick(null, 2, 0);
		Activity info = next(NewsInfo.class).get();
		settle();
		assertEquals("六月销售例会安排", text(info, R.id.news_info_title));
		assertEquals("李四", text(info, R.id.news_info_user));
		assertEquals("2014-06-05 14:30", text(info, R.id.news_info_posttime));
		assertEquals("2014-06-09", text(info, R.id.news_info_stime));
		assertEquals("2014-06-09", text(info, R.id.news_info_etime));
		// The body is loaded as data with a base URL, so the HTML string itself is checked for the
		// expected text.
		String html = shadowOf((WebView) info.findViewById(R.id.news_info_content)).getLastLoadDataWithBaseURL().data;
		assertEquals(true, html.contains("三楼会议室"));
		ListView attachs = (ListView) info.findViewById(R.id.listView1);
		View row = attachs.getAdapter().getView(0, null, attachs);
		assertEquals("[TXT]会议议程.txt", text(row, R.id.textView1));
		// Opening the notice took the unread count from 2 to 1.
		assertEquals(1, unreadBadge());

		// addr_book_inside switches to the read tab, where the notice just opened now appears
		// first.
		news.findViewById(R.id.addr_book_inside).performClick();
		settle();
		assertEquals(List.of("六月销售例会安排", "关于端午节放假的通知"), titles(news));
	}

	@Test
	public void aTitleSearchNarrowsTheUnreadList() throws Exception {
		login("zhangsan");
		Activity news = Robolectric.buildActivity(NewsList.class).setup().get();
		settle();
		search(news, R.id.editText1, "通知");	// the read 端午节 notice is left out too
		settle();
		assertEquals(List.of("新办公楼启用通知"), titles(news));
	}

	@Test
	public void rowsSitBelowTheHeaderAndMoreAppendsTheNextPage() throws Exception {
		JSONArray all = server.array("news");
		// These are sixteen unread notices of user 1, ids 301 to 316, each posted a day before the
		// previous one, so they list after the seeded notices.
		for (int i = 1; i <= 16; i++) {
			all.put(new JSONObject().put("id", 300 + i).put("uid", 1).put("title", "旧公告" + i)
					.put("posttime", String.format("2014-01-%02d 08:00", 30 - i)).put("readBy", new JSONArray()));
		}
		login("zhangsan");
		Activity news = Robolectric.buildActivity(NewsList.class).setup().get();
		settle();
		List<String> page = titles(news);
		// The first page holds 15 rows: the two seeded unread notices, then old notices 1 to 13.
		assertEquals(15, page.size());
		assertEquals("旧公告13", page.get(14));

		ListView list = (ListView) news.findViewById(R.id.news_list);
		list.performItemClick(null, 1, 0);	// row 1 is the first notice
		// Position 1 opens the notice with nid 3, the first unread row, so the header offset is
		// not passed on as a row.
		assertEquals(3, shadowOf(news).getNextStartedActivity().getIntExtra("nid", 0));
		// a "more" that fails leaves the next one at the same page
		online(false);
		// Offline, this "more" fails. The next one, back online, must still fetch page two, which
		// gives 15 + 3 = 18 rows.
		news.findViewById(R.id.load_more).performClick();
		settle();
		online(true);
		news.findViewById(R.id.load_more).performClick();
		settle();
		page = titles(news);
		assertEquals(18, page.size());
		assertEquals(List.of("旧公告14", "旧公告15", "旧公告16"), page.subList(15, 18));
		// each tab pages on its own: the read tab starts at its first row, and back here "more" adds nothing twice
		news.findViewById(R.id.addr_book_inside).performClick();
		settle();
		assertEquals(List.of("关于端午节放假的通知"), titles(news));
		news.findViewById(R.id.addr_book_my).performClick();
		settle();
		// The unread tab keeps its own paging across the tab switch, so a further "more" adds
		// nothing past the 18 rows.
		news.findViewById(R.id.load_more).performClick();
		settle();
		assertEquals(18, titles(news).size());
	}

	@Test
	public void anEmptyTabShowsNoRowsAndNoFailure() throws Exception {
		login("wangwu");
		Activity news = Robolectric.buildActivity(NewsList.class).setup().get();
		settle();
		// For this user the read tab is empty, and an empty result shows no rows and no toast.
		news.findViewById(R.id.addr_book_inside).performClick();
		settle();
		assertEquals(List.of(), titles(news));
		assertNull(ShadowToast.getLatestToast());
	}
}
