/*
 * Drives the customer, contact and follow-up forms end to end as Robolectric activities against
 * the test server, with a login before each test. Each test fills fields with type, submits with
 * navRight(…, 0) and follows the next started activity with next. It then checks both the text on
 * screen and the record the server stored. The helpers hold no state: loaded waits until a details
 * screen shows a name, and linkmanOf looks the server record up by that shown name, so it may only
 * run after loading.
 */
package cn.lorsatix.customers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;
import cn.lorsatix.ui.AddCustomers;
import cn.lorsatix.ui.AddFollowInfo;
import cn.lorsatix.ui.AddLinkMan;
import cn.lorsatix.ui.FollowInfoDetails;
import cn.lorsatix.ui.ModificationCustomers;
import cn.lorsatix.ui.ModificationLinkMan;
import cn.lorsatix.ui.MyCustomers;
import cn.lorsatix.ui.MyCustomersDetails;

/** J15 add and edit a customer, J16 add and edit a linkman and call one, J17 add a follow-up and open it. */
public class CustomerFormsTest extends ScreenTest {
	@Before
	public void login() throws Exception {
		login("zhangsan");
	}

	/**
	 * Sets the field's text directly rather than key by key; a view under that id that is not an
	 * EditText makes the cast throw.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Waits until the name label is filled, which marks the details reply as arrived, then returns
	 * the same screen so calls can chain.
	 */
	private static MyCustomersDetails loaded(final MyCustomersDetails d) throws Exception {
		waitFor(() -> text(d, R.id.tv_c_name).length() > 0);
		return d;
	}

	private static MyCustomersDetails details(String cid) throws Exception {
		return loaded(Robolectric.buildActivity(MyCustomersDetails.class, new Intent().putExtra("cid", cid)).setup().get());
	}

	/**
	 * Each group of this adapter is one contact, and its child row holds that contact's phone.
	 */
	private static ExpandableListAdapter linkmen(Activity details) {
		return ((ExpandableListView) details.findViewById(R.id.linkman_exlist)).getExpandableListAdapter();
	}

	@Test
	public void addACustomerThenEditIt() throws Exception {
		placeDevice(31.2304, 121.4737, "上海市黄浦区人民大道200号");
		MyCustomers list = Robolectric.buildActivity(MyCustomers.class).setup().get();
		// Button 0 on the right of the list's bar opens the add form.
		navRight(list, 0).performClick();
		final AddCustomers add = next(AddCustomers.class).get();
		final Spinner sort = (Spinner) add.findViewById(R.id.sp_sid);
		final Spinner degree = (Spinner) add.findViewById(R.id.sp_degree);
		// The form is used only once the address is filled and both spinners hold their 3 entries.
		waitFor(() -> text(add, R.id.et_address).length() > 0 && sort.getCount() == 3 && degree.getCount() == 3);
		assertEquals("上海市黄浦区人民大道200号", text(add, R.id.et_address));

		// Submitting with no name is refused with a toast, and the form stays open.
		navRight(add, 0).performClick();
		assertEquals("客户名称不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.et_name, "东方电子");
		type(add, R.id.et_linkman, "钱经理");
		type(add, R.id.et_phone, "13900000009");
		// Index 2 is the third sort, whose label the details screen shows later.
		sort.setSelection(2);
		idle();
		navRight(add, 0).performClick();

		MyCustomers again = next(MyCustomers.class).get();
		ListView rows = (ListView) again.findViewById(R.id.lv_customers);
		waitForRows(rows, 6);	// header, 4 rows, footer
		// Position 4 is the fourth data row, because the header sits at 0: the three seeded
		// customers, then the new one.
		rows.performItemClick(null, 4, 0);
		MyCustomersDetails d = next(MyCustomersDetails.class).get();
		final TextView name = (TextView) d.findViewById(R.id.tv_c_name);
		waitFor(() -> "东方电子".equals(name.getText().toString()));
		assertEquals("类型：成交客户", text(d, R.id.tv_c_sort));
		assertEquals("地址：上海市黄浦区人民大道200号", text(d, R.id.tv_c_address));

		navRight(d, 0).performClick();
		final ModificationCustomers edit = next(ModificationCustomers.class).get();
		final Spinner editSort = (Spinner) edit.findViewById(R.id.sp_sid);
		// Waits until the edit form has loaded its sorts and preselected the stored one, index 2
		// as chosen above.
		waitFor(() -> editSort.getCount() == 3 && editSort.getSelectedItemPosition() == 2);
		assertEquals("钱经理", text(edit, R.id.et_linkman));
		type(edit, R.id.et_name, "东方电子科技");
		type(edit, R.id.et_phone, "13900000010");
		navRight(edit, 0).performClick();
		d = next(MyCustomersDetails.class).get();
		final TextView renamed = (TextView) d.findViewById(R.id.tv_c_name);
		waitFor(() -> "东方电子科技".equals(renamed.getText().toString()));
		// The phone typed on the customer form ends up as the first contact's mobile in the stored
		// record.
		assertEquals("13900000010", linkmanOf(d, 0).optString("mobile"));
	}

	/**
	 * Looks up the server's customer by the name the details screen shows, then its i-th contact,
	 * so the name must already be shown.
	 */
	private JSONObject linkmanOf(MyCustomersDetails d, int i) throws Exception {
		return server.find("customers", "name", text(d, R.id.tv_c_name)).getJSONArray("linkman").getJSONObject(i);
	}

	@Test
	public void addAndEditALinkmanThenCallHim() throws Exception {
		MyCustomersDetails d = details("1");
		d.findViewById(R.id.tv_add_linkman).performClick();
		AddLinkMan add = next(AddLinkMan.class).get();
		type(add, R.id.et_name, "周秘书");
		type(add, R.id.et_duty, "秘书");
		type(add, R.id.et_phone, "13911111111");
		navRight(add, 0).performClick();

		d = loaded(next(MyCustomersDetails.class).get());
		ExpandableListView list = (ExpandableListView) d.findViewById(R.id.linkman_exlist);
		assertEquals(2, linkmen(d).getGroupCount());
		// Group 1 is the second contact, and titles number contacts from 1, which gives contact 2.
		TextView title = (TextView) linkmen(d).getGroupView(1, false, null, list).findViewById(R.id.tv_name);
		assertEquals("联系人 2：周秘书", title.getText().toString());
		assertEquals("秘书", linkmanOf(d, 1).optString("duty"));

		// the group view recycled from contact 1 edits contact 2
		linkmen(d).getGroupView(1, false, linkmen(d).getGroupView(0, false, null, list), list).findViewById(R.id.iv_edit).performClick();
		// The form opens with the second contact's phone, which proves the recycled view edited
		// the right contact.
		ModificationLinkMan edit = next(ModificationLinkMan.class).get();
		assertEquals("13911111111", text(edit, R.id.et_phone));
		type(edit, R.id.et_phone, "13922222222");
		navRight(edit, 0).performClick();

		d = loaded(next(MyCustomersDetails.class).get());
		list = (ExpandableListView) d.findViewById(R.id.linkman_exlist);
		View child = linkmen(d).getChildView(1, 0, true, null, list);
		assertEquals("手机：13922222222", text(child, R.id.tv_phoneNum));
		// The phone icon starts an ACTION_CALL intent whose data is a tel: URI of the new number.
		child.findViewById(R.id.iv_call_phone).performClick();
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13922222222", call.getDataString());
	}

	@Test
	public void failedRepliesShowAsFailures() throws Exception {
		// an add answered by an error page, after the sort and degree lists loaded
		server.route("crm/customer/my/add", true, r -> "<html>出错了</html>");
		AddCustomers add = Robolectric.buildActivity(AddCustomers.class).setup().get();
		// Lets the sort and degree requests finish first, so only the add itself fails.
		settle();
		type(add, R.id.et_name, "东方电子");
		navRight(add, 0).performClick();
		settle();
		assertEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());
		// No activity was started, so the form stays open after the failed add.
		assertEquals(null, shadowOf(add).getNextStartedActivity());

		// a degree list answered without its data
		server.route("crm/customer/default/getDegree", true, r -> new JSONObject().put("success", true));
		navRight(details("1"), 0).performClick();
		// Only the launch is needed; settle then lets the edit form's requests answer with the
		// empty degree reply.
		next(ModificationCustomers.class);
		settle();
		assertEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addAFollowUpAndOpenIt() throws Exception {
		MyCustomersDetails d = details("2");
		d.findViewById(R.id.tv_add_followInfo).performClick();
		final AddFollowInfo add = next(AddFollowInfo.class).get();
		final Spinner type = (Spinner) add.findViewById(R.id.sp_follow_type);
		final Spinner degree = (Spinner) add.findViewById(R.id.sp_degree);
		waitFor(() -> type.getCount() == 3 && degree.getCount() == 3);
		((Spinner) add.findViewById(R.id.sp_linkman)).setSelection(1);
		type.setSelection(1);
		degree.setSelection(2);
		idle();
		type(add, R.id.et_content, "上门演示新产品");
		type(add, R.id.et_time, "2014-06-20 09:30:00");
		type(add, R.id.et_next_time, "2014-06-27 09:30:00");
		// Ticking this box is what makes the stored follow-up's alarm read on.
		add.findViewById(R.id.cb_tixing).performClick();
		navRight(add, 0).performClick();

		d = next(MyCustomersDetails.class).get();
		ListView follows = (ListView) d.findViewById(R.id.lv_degrees);
		waitForRows(follows, 1);
		assertEquals("程度：非常重要", text(d, R.id.tv_c_degrees));
		// Builds row 0's view from the adapter and clicks its inner layout, which is what opens
		// the follow-up.
		follows.getAdapter().getView(0, null, follows).findViewById(R.id.lv_ll).performClick();

		final FollowInfoDetails info = next(FollowInfoDetails.class).get();
		waitFor(() -> text(info, R.id.tv_content).length() > 0);
		assertEquals("上门演示新产品", text(info, R.id.tv_content));
		assertEquals("陈会计", text(info, R.id.tv_linkman));
		assertEquals("上门拜访", text(info, R.id.tv_followtype));
		// The time is shown to the minute, and the typed seconds are dropped.
		assertEquals("2014-06-20 09:30", text(info, R.id.tv_time));
		assertEquals("非常重要", text(info, R.id.tv_degree));
		assertEquals("on", server.find("customers", "cid", 2).getJSONArray("followInfo").getJSONObject(0).getString("alarm"));
	}
}
