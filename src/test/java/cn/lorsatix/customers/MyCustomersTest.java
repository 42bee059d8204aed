package cn.lorsatix.customers;

import static cn.lorsatix.customers.CustomerSession.follow;
import static cn.lorsatix.customers.CustomerSession.navRight;
import static cn.lorsatix.customers.CustomerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.lorsatix.app.R;
import cn.lorsatix.entity.Customers;
import cn.lorsatix.ui.MyCustomers;
import cn.lorsatix.ui.MyCustomersDetails;
import cn.lorsatix.ui.SearchCustomers;
import cn.lorsatix.widget.CustomExpandableListView;
import cn.lorsatix.widget.Selector;
import stubserver.OfficeServer;

/** J14 my customers, searched, and one customer's details; J18 transfer, release (claimed back) and delete. */
@RunWith(RobolectricTestRunner.class)
public class MyCustomersTest {
	private OfficeServer server;

	@Before
	public void login() throws Exception {
		server = CustomerSession.start("zhangsan");
	}

	@After
	public void stop() {
		server.stop();
	}

	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void listSearchAndOpenDetails() throws Exception {
		MyCustomers screen = Robolectric.buildActivity(MyCustomers.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.lv_customers);
		waitFor(() -> rows(list) == 3);

		EditText search = (EditText) screen.findViewById(R.id.et_search);
		search.setText("李记");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rows(list) == 1);
		list.performItemClick(null, 1, 0);

		final MyCustomersDetails details = follow(screen, MyCustomersDetails.class);
		final TextView name = (TextView) details.findViewById(R.id.tv_c_name);
		waitFor(() -> name.getText().length() > 0);
		assertEquals("李记贸易行", name.getText().toString());
		assertEquals("类型：潜在客户", ((TextView) details.findViewById(R.id.tv_c_sort)).getText().toString());
		CustomExpandableListView linkmen = (CustomExpandableListView) details.findViewById(R.id.linkman_exlist);
		assertEquals(2, linkmen.getExpandableListAdapter().getGroupCount());
		assertEquals(0, ((ListView) details.findViewById(R.id.lv_degrees)).getAdapter().getCount());
	}

	/** The edit button's popup item, then the checkbox of the given row, then the action button. */
	private static void choose(MyCustomers screen, int item, int row) {
		ListView list = (ListView) screen.findViewById(R.id.lv_customers);
		navRight(screen, 1).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list.getAdapter().getView(1 + row, null, list).findViewById(R.id.checkbox).performClick();
		screen.findViewById(R.id.tv_customer_edit).performClick();
	}

	@Test
	public void transferReleaseAndDelete() throws Exception {
		MyCustomers screen = Robolectric.buildActivity(MyCustomers.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.lv_customers);
		waitFor(() -> rows(list) == 3);

		choose(screen, R.id.ll_zhuanyi, 0);
		Selector selector = (Selector) ShadowDialog.getLatestDialog();
		final ListView users = (ListView) selector.findViewById(R.id.selector_list);
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 3);
		for (int i = 0; i < users.getAdapter().getCount(); i++) {
			View row = users.getAdapter().getView(i, null, users);
			if ("李四".equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
				users.performItemClick(row, i, i);
			}
		}
		selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list) == 2);
		assertEquals(2, server.find("customers", "cid", 1).optInt("flowmanuid"));

		choose(screen, R.id.ll_shifang, 0);
		waitFor(() -> rows(list) == 1);
		assertEquals(0, server.find("customers", "cid", 2).optInt("flowmanuid"));

		SearchCustomers search = Robolectric.buildActivity(SearchCustomers.class).setup().get();
		((TextView) search.findViewById(R.id.et_name)).setText("李记");
		search.findViewById(R.id.tv_sure).performClick();
		final ListView found = (ListView) search.findViewById(R.id.lv_search_customers);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		final MyCustomersDetails details = follow(search, MyCustomersDetails.class);
		waitFor(() -> ((TextView) details.findViewById(R.id.tv_c_name)).getText().length() > 0);
		navRight(details, 0).performClick();
		follow(details, SearchCustomers.class);
		assertEquals(1, server.find("customers", "cid", 2).optInt("flowmanuid"));

		choose(screen, R.id.ll_delete, 0);	// 远东, the list then holds the claimed one again
		waitFor(() -> rows(list) == 1 && "李记贸易行".equals(((Customers) list.getItemAtPosition(1)).getName()));
		assertEquals(null, server.find("customers", "cid", 3));
	}
}
