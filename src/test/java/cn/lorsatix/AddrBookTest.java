/*
 * Robolectric tests for the address book screens, run as user "zhangsan" against the server object
 * inherited from ScreenTest. Each test builds AddrBook, calls settle before reading the screen,
 * and reads the shown contacts through groups, which flattens the expandable adapter into
 * "initial:names" strings. One test walks the tabs, a search, a contact's details and the dial
 * Intents. Another holds the server lock so that replies arrive after a later tab choice, and a
 * third checks a search that matches nothing.
 */
package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import cn.lorsatix.app.R;
import cn.lorsatix.ui.AddrBook;
import cn.lorsatix.ui.AddrBookInfo;

/** J12: the address book's tabs, its search, a contact's details and a call. */
public class AddrBookTest extends ScreenTest {
	/**
	 * Runs before every test, so each one starts logged in.
	 */
	@Before
	public void login() throws Exception {
		login("zhangsan");
	}

	/** The shown groups as "initial:name,name" strings. */
	private static List<String> groups(Activity book) {
		// Reads whatever adapter the list holds at that moment, so the result reflects the latest
		// tab or search.
		ExpandableListAdapter a = ((ExpandableListView) book.findViewById(R.id.addr_book_list)).getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			StringBuilder s = new StringBuilder(a.getGroup(g) + ":");
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				// Children are maps; only the "name" value is kept, joined by commas in adapter
				// order, for example "Z:赵六,周八".
				s.append(c > 0 ? "," : "").append(((Map<?, ?>) a.getChild(g, c)).get("name"));
			}
			out.add(s.toString());
		}
		return out;
	}

	@Test
	public void tabsGroupByInitialSearchNarrowsAndAContactCalls() throws Exception {
		Activity book = Robolectric.buildActivity(AddrBook.class).setup().get();
		settle();
		// The default tab shows the same groups that the second test expects from the my tab.
		assertEquals(List.of("C:陈七", "Z:赵六,周八"), groups(book));
		book.findViewById(R.id.addr_book_inside).performClick();
		settle();
		assertEquals(List.of("L:李四", "W:王五", "Z:张三"), groups(book));
		book.findViewById(R.id.addr_book_common).performClick();
		settle();
		assertEquals(List.of("L:刘经理", "W:吴小姐"), groups(book));

		search(book, R.id.editText1, "吴");
		settle();
		assertEquals(List.of("W:吴小姐"), groups(book));
		ExpandableListView list = (ExpandableListView) book.findViewById(R.id.addr_book_list);
		list.performItemClick(null, 1, 0);	// the first child of the first group
		Intent open = shadowOf(book).getNextStartedActivity();
		assertEquals(AddrBook.ADDR_BOOK_COMMON, open.getIntExtra("type", -1));
		// Robolectric only records started activities, so the detail screen is built from the
		// captured Intent.
		Activity info = Robolectric.buildActivity(AddrBookInfo.class, open).setup().get();
		settle();
		assertEquals("吴小姐", text(info, R.id.user_info_name));
		assertEquals("李记贸易", text(info, R.id.user_info_company));
		assertEquals("李四", text(info, R.id.user_info_sharer));
		info.findViewById(R.id.user_info_mobile).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		// A mobile click must produce a direct ACTION_CALL with a tel: URI, not a dialer view.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700000202", call.getDataString());

		// my contact's company phone dials that number
		Activity mine = Robolectric.buildActivity(AddrBookInfo.class,
				new Intent().putExtra("uid", 101).putExtra("type", AddrBook.ADDR_BOOK_MY)).setup().get();
		settle();
		mine.findViewById(R.id.user_info_comphone).performClick();
		assertEquals("tel:021-66660003", shadowOf(mine).getNextStartedActivity().getDataString());

		// a contact that is gone shows the failure, not an empty form
		Robolectric.buildActivity(AddrBookInfo.class, new Intent().putExtra("uid", 999).putExtra("type", AddrBook.ADDR_BOOK_MY)).setup();
		settle();
		// info only supplies the string resource; any activity of the app resolves the same text.
		assertEquals(info.getString(R.string.load_failure), ShadowToast.getTextOfLatestToast());
	}

	/** Waits until a request of the app waits for the server, which the test holds. */
	private static void waitForHeldRequest() throws InterruptedException {
		// BLOCKED means a thread is waiting to enter a monitor. A blocked thread with
		// OfficeServer.serve on its stack is a request waiting on the lock that
		// synchronized(server) holds.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.BLOCKED
				&& Arrays.toString(t.getStackTrace()).contains("OfficeServer.serve")));
	}

	@Test
	public void aTabChosenWhileABookOrASearchLoadsShowsOnlyItsOwnBook() throws Exception {
		Activity book;
		// While the lock is held the first book load cannot be answered, so the tab click comes
		// before that reply. After release, only the inside tab's groups may show.
		synchronized (server) {
			book = Robolectric.buildActivity(AddrBook.class).setup().get();
			waitForHeldRequest();
			book.findViewById(R.id.addr_book_inside).performClick();
		}
		settle();
		assertEquals(List.of("L:李四", "W:王五", "Z:张三"), groups(book));
		synchronized (server) {
			// The same race with a search: its reply arrives after the common tab was chosen and
			// must not replace it.
			search(book, R.id.editText1, "李");
			waitForHeldRequest();
			book.findViewById(R.id.addr_book_common).performClick();
		}
		settle();
		assertEquals(List.of("L:刘经理", "W:吴小姐"), groups(book));
		// The my tab then shows its full book, unaffected by the earlier search reply.
		book.findViewById(R.id.addr_book_my).performClick();
		settle();
		assertEquals(List.of("C:陈七", "Z:赵六,周八"), groups(book));
	}

	@Test
	public void aSearchWithNoMatchShowsNoGroupsAndNoFailure() throws Exception {
		Activity book = Robolectric.buildActivity(AddrBook.class).setup().get();
		settle();
		search(book, R.id.editText1, "欧阳");
		settle();
		// No match gives an empty group list rather than an error.
		assertEquals(List.of(), groups(book));
		// The latest toast covers the whole test, so neither the first load nor the search may
		// show any toast.
		assertNull(ShadowToast.getLatestToast());
	}
}
