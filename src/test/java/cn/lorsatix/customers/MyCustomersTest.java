/*
 * Checks the own-customer list against the test server: loading, search, paging past a failed
 * "more", opening details, and the batch actions chosen from a popup. rows counts only the wrapped
 * adapter, so the header and footer never count, while list positions still put the header at 0.
 * Each test starts from the same three customers of the logged-in user, and later steps change
 * them on the server.
 */
package cn.lorsatix.customers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;
import cn.lorsatix.entity.Customers;
import cn.lorsatix.ui.MyCustomers;
import cn.lorsatix.ui.MyCustomersDetails;
import cn.lorsatix.ui.SearchCustomers;
import cn.lorsatix.widget.CustomExpandableListView;

/** J14 my customers, searched, paged, and one customer's details; J18 transfer, release (claimed back) and delete. */
public class MyCustomersTest extends ScreenTest {
	@Before
	public void login() throws Exception {
		login("zhangsan");
	}

	/**
	 * Unwraps the header adapter, so a list showing 3 customers gives 3, though the ListView
	 * itself also counts its header and footer.
	 */
	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void listSearchAndOpenDetails() throws Exception {
		MyCustomers screen = Robolectric.buildActivity(MyCustomers.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.lv_customers);
		waitFor(() -> rows(list) == 3);

		search(screen, R.id.et_search, "李记");
		waitFor(() -> rows(list) == 1);
		// Position 1 is the only match, because the header takes position 0.
		list.performItemClick(null, 1, 0);

		final MyCustomersDetails details = next(MyCustomersDetails.class).get();
		final TextView name = (TextView) details.findViewById(R.id.tv_c_name);
		waitFor(() -> name.getText().length() > 0);
		assertEquals("李记贸易行", name.getText().toString());
		assertEquals("类型：潜在客户", text(details, R.id.tv_c_sort));
		CustomExpandableListView linkmen = (CustomExpandableListView) details.findViewById(R.id.linkman_exlist);
		// The found customer has two contacts and no follow-ups yet.
		assertEquals(2, linkmen.getExpandableListAdapter().getGroupCount());
		assertEquals(0, ((ListView) details.findViewById(R.id.lv_degrees)).getAdapter().getCount());
	}

	@Test
	public void moreAppendsTheNextPage() throws Exception {
		// Fourteen more customers with owner id 1 make 17, and the first page shows 15 of them.
		for (int i = 1; i <= 14; i++) {	// 17 customers of zhangsan
			server.array("customers").put(new JSONObject().put("cid", 100 + i).put("name", "客户" + i).put("flowmanuid", 1));
		}
		MyCustomers screen = Robolectric.buildActivity(MyCustomers.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.lv_customers);
		waitFor(() -> rows(list) == 15);
		// a "more" without network, then one with it, gets the next page
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored after the offline click.
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no network the first click loads no page; the later wait for exactly 17 shows that
		// no page was skipped or repeated.
		shadowOf(cm).setActiveNetworkInfo(null);
		screen.findViewById(R.id.load_more).performClick();
		settle();
		shadowOf(cm).setActiveNetworkInfo(net);
		screen.findViewById(R.id.load_more).performClick();
		waitFor(() -> rows(list) == 17);
		// Seeded customers come first from position 1 and the added ones follow in order, so
		// positions 16 and 17 hold the last two.
		assertEquals("华东贸易有限公司", ((Customers) list.getItemAtPosition(1)).getName());
		assertEquals("客户13", ((Customers) list.getItemAtPosition(16)).getName());
		assertEquals("客户14", ((Customers) list.getItemAtPosition(17)).getName());

		// a reload answered by an error page keeps the rows
		server.route("crm/customer/my/getList", true, r -> "<html>出错了</html>");
		// An empty search reloads the list, and the reply is now an error page.
		search(screen, R.id.et_search, "");
		settle();
		assertEquals(17, rows(list));
	}

	/** The edit button's popup item, then the checkbox of the given row, then the action button. */
	private static void choose(MyCustomers screen, int item, int row) {
		ListView list = (ListView) screen.findViewById(R.id.lv_customers);
		// Button 1 on the right of the bar opens the popup of batch actions.
		navRight(screen, 1).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		// Lets the chosen mode apply before row views are built, so each row shows its checkbox.
		idle();
		// Row r sits at position 1 + r, because the header takes position 0.
		list.getAdapter().getView(1 + row, null, list).findViewById(R.id.checkbox).performClick();
		screen.findViewById(R.id.tv_customer_edit).performClick();
	}

	@Test
	public void transferReleaseAndDelete() throws Exception {
		MyCustomers screen = Robolectric.buildActivity(MyCustomers.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.lv_customers);
		waitFor(() -> rows(list) == 3);

		// Transferring row 0 to another user removes it from this list and sets its owner id to 2
		// on the server.
		choose(screen, R.id.ll_zhuanyi, 0);
		pick("李四");
		waitFor(() -> rows(list) == 2);
		assertEquals(2, server.find("customers", "cid", 1).optInt("flowmanuid"));

		// Releasing the new row 0 clears that customer's owner id to 0.
		choose(screen, R.id.ll_shifang, 0);
		waitFor(() -> rows(list) == 1);
		assertEquals(0, server.find("customers", "cid", 2).optInt("flowmanuid"));

		SearchCustomers search = Robolectric.buildActivity(SearchCustomers.class).setup().get();
		((TextView) search.findViewById(R.id.et_name)).setText("李记");
		search.findViewById(R.id.tv_sure).performClick();
		ListView found = (ListView) search.findViewById(R.id.lv_search_customers);
		waitForRows(found, 1);
		found.performItemClick(null, 0, 0);
		final MyCustomersDetails details = next(MyCustomersDetails.class).get();
		waitFor(() -> text(details, R.id.tv_c_name).length() > 0);
		// On a released customer the details button claims it back, which sets the owner to 1
		// again.
		navRight(details, 0).performClick();
		next(SearchCustomers.class).get();
		assertEquals(1, server.find("customers", "cid", 2).optInt("flowmanuid"));

		choose(screen, R.id.ll_delete, 0);	// 远东, the list then holds the claimed one again
		waitFor(() -> rows(list) == 1 && "李记贸易行".equals(((Customers) list.getItemAtPosition(1)).getName()));
		// The deleted customer is gone from the server's store.
		assertEquals(null, server.find("customers", "cid", 3));
	}
}
