/*
 * Part of the stand-in office server: field sign-in at customers. Records live in the seed's
 * "signRecords": {id, uid, cid, type ("signIn"/"signOut"), sort (a sort's sid), degreeId, linkman
 * (a linkman's lid), latitude, longitude, address (as posted), content, attach: [upload ids],
 * time (epoch seconds)}. A user's records of today decide each of his customers' signType.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class SignApi {
	static void register(final OfficeServer s) {
		s.route("crm/sign/default/getCustomers", true, r -> {
			double lat, lng;
			try {
				lat = Double.parseDouble(r.get("latitude"));
				lng = Double.parseDouble(r.get("longitude"));
			} catch (NumberFormatException e) {
				return CustomerApi.fail("无法获取位置信息");
			}
			// the user's customers with a known place, nearest first
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject c : CustomerApi.list(s)) {
				if (c.optInt("flowmanuid") != r.uid() || !c.has("latitude")) continue;
				JSONArray ls = c.getJSONArray("linkman");
				rows.add(new JSONObject().put("cid", c.optString("cid")).put("name", c.optString("name"))
						.put("sortId", c.optString("sid"))
						.put("sort", CustomerApi.name(s, "customerSorts", "sid", c.optString("sid"), "sortName"))
						.put("degreeId", c.optString("degreeId"))
						.put("degree", CustomerApi.name(s, "customerDegrees", "id", c.optString("degreeId"), "name"))
						.put("mobile", ls.length() > 0 ? ls.getJSONObject(0).optString("mobile") : "")
						.put("latitude", c.optString("latitude")).put("longitude", c.optString("longitude"))
						.put("address", c.optString("address"))
						.put("distance", Math.round(CustomerApi.metres(lat, lng, c.getDouble("latitude"), c.getDouble("longitude"))))
						.put("signType", signType(s, r.uid(), c.optString("cid"))));
			}
			rows.sort(Comparator.comparingLong(o -> o.optLong("distance")));
			return CustomerApi.ok().put("data", new JSONArray(rows));
		});
		for (final String type : new String[] { "signIn", "signOut" }) {
			s.route("crm/sign/default/" + type, true, r -> {
				JSONObject c = CustomerApi.own(s, r, r.get("cid"));
				if (c == null) return CustomerApi.fail("只能在自己的客户处签到");
				JSONObject record = new JSONObject().put("id", s.newId()).put("uid", r.uid())
						.put("cid", c.optString("cid")).put("type", type).put("sort", CustomerApi.id(r.get("sort")))
						.put("degreeId", CustomerApi.id(r.get("degreeId"))).put("linkman", CustomerApi.id(r.get("linkman")))
						.put("latitude", r.get("latitude")).put("longitude", r.get("longitude"))
						.put("address", r.get("address")).put("content", r.get("content"))
						.put("attach", new JSONArray(r.all("attach[]"))).put("time", System.currentTimeMillis() / 1000);
				// the visit's sort and degree become the customer's
				if (!record.optString("sort").isEmpty()) c.put("sid", record.optString("sort"));
				if (!record.optString("degreeId").isEmpty()) c.put("degreeId", record.optString("degreeId"));
				s.array("signRecords").put(record);
				return CustomerApi.ok();
			});
		}
	}

	/** signIn before today's sign-in, signOut after it, isSign once signed out too. */
	static String signType(OfficeServer s, int uid, String cid) {
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		boolean in = false, out = false;
		JSONArray a = s.array("signRecords");
		for (int i = 0; i < a.length(); i++) {
			JSONObject x = a.optJSONObject(i);
			if (x.optInt("uid") == uid && x.optString("cid").equals(cid) && x.optLong("time") >= today) {
				if ("signIn".equals(x.optString("type"))) in = true;
				else out = true;
			}
		}
		return !in ? "signIn" : !out ? "signOut" : "isSign";
	}
}
