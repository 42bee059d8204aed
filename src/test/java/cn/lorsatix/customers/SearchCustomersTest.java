/*
 * Covers the all-customer search and the near-customers map. In the search, a customer followed by
 * another user opens a refusal screen instead of details. On the map, the markers follow the
 * radius spinner. titles reads marker titles in the map's order, and the checks compare them as
 * one string.
 */
package cn.lorsatix.customers;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import cn.lorsatix.ScreenTest;
import cn.lorsatix.app.R;
import cn.lorsatix.ui.CanNotLook;
import cn.lorsatix.ui.MyCustomersDetails;
import cn.lorsatix.ui.NearCustomers;
import cn.lorsatix.ui.SearchCustomers;

/** J19 search all customers (a foreign one can't be looked at), J20 near customers on the map. */
public class SearchCustomersTest extends ScreenTest {
	@Before
	public void login() throws Exception {
		login("zhangsan");
	}

	@Test
	public void aForeignCustomerCanNotBeLookedAt() throws Exception {
		SearchCustomers search = Robolectric.buildActivity(SearchCustomers.class).setup().get();
		((TextView) search.findViewById(R.id.et_name)).setText("商行");
		search.findViewById(R.id.tv_sure).performClick();
		ListView rows = (ListView) search.findViewById(R.id.lv_search_customers);
		waitForRows(rows, 1);
		// The row names the customer's follower, who is another user, which is why tapping it
		// opens CanNotLook.
		assertEquals("跟进人：李四", text(rows.getAdapter().getView(0, null, rows), R.id.tv_linkman));

		rows.performItemClick(null, 0, 0);
		CanNotLook look = next(CanNotLook.class).get();
		assertEquals("星光商行", text(look, R.id.tv_name));
	}

	private static List<String> titles(BaiduMap map) {
		List<String> names = new ArrayList<String>();
		for (Marker m : map.getMarkers()) names.add(m.getTitle());
		return names;
	}

	@Test
	public void nearCustomersWithinTheChosenRadius() throws Exception {
		// The device sits at a fixed point, so each radius selects a fixed set of customers.
		placeDevice(31.2304, 121.4737, "上海市黄浦区人民大道200号");
		SearchCustomers search = Robolectric.buildActivity(SearchCustomers.class).setup().get();
		navRight(search, 0).performClick();
		NearCustomers near = next(NearCustomers.class).get();
		final BaiduMap map = ((MapView) near.findViewById(R.id.bmapView)).getMap();
		Spinner radius = (Spinner) near.findViewById(R.id.distance_sp);
		radius.setSelection(1);	// 300 m
		// Two customers lie within 300 m; widening to 1000 m adds two more after them.
		waitFor(() -> map.getMarkers().size() == 2);
		assertEquals("[华东贸易有限公司, 李记贸易行]", titles(map).toString());

		radius.setSelection(3);	// 1000 m
		waitFor(() -> map.getMarkers().size() == 4);
		assertEquals("[华东贸易有限公司, 李记贸易行, 远东科技有限公司, 新月餐饮管理有限公司]", titles(map).toString());

		// Tapping the third marker shows its info window, and that window's view opens the
		// customer's details.
		map.performMarkerClick(map.getMarkers().get(2));
		map.getInfoWindow().getView().performClick();
		final MyCustomersDetails d = next(MyCustomersDetails.class).get();
		waitFor(() -> text(d, R.id.tv_c_name).length() > 0);
		assertEquals("远东科技有限公司", text(d, R.id.tv_c_name));

		// back to 100 m after a wider radius
		radius.setSelection(0);
		// The narrower radius replaces the markers rather than adding to them, which leaves one.
		waitFor(() -> map.getMarkers().size() == 1);
		assertEquals("[华东贸易有限公司]", titles(map).toString());

		// a customer without coordinates is left off the map
		server.route("crm/customer/near/getList", true, r -> new JSONObject().put("success", true).put("data", new JSONArray()
				.put(new JSONObject().put("cid", "3").put("name", "远东科技有限公司").put("latitude", "31.2376").put("longitude", "121.4737"))
				.put(new JSONObject().put("cid", "6").put("name", "新月餐饮管理有限公司").put("latitude", "").put("longitude", ""))));
		// Selecting another radius fetches again, and the customer with empty coordinates gets no
		// marker.
		radius.setSelection(2);
		settle();
		assertEquals("[远东科技有限公司]", titles(map).toString());
	}
}
