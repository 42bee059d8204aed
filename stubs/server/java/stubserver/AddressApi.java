/*
 * Part of the stand-in office server: the address book. "my" holds each user's own contacts (keyed by
 * uid), the inside book is the company's users, "common" the shared outside contacts.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class AddressApi {
	static final String BOOK = "user/addressbook/default/";

	static void register(final OfficeServer s) {
		s.route(BOOK + "getMyAddress", true, r -> list(myBook(s, r), r));
		s.route(BOOK + "getInsideAddress", true, r -> {
			JSONArray users = s.array("users"), rows = new JSONArray();
			for (int i = 0; i < users.length(); i++) {
				rows.put(inside(s, users.getJSONObject(i)));
			}
			return list(rows, r);
		});
		s.route(BOOK + "getOutsideAddress", true, r -> list(s.state.getJSONObject("addressBook").getJSONArray("common"), r));
		s.route(BOOK + "getMyInfo", true, r -> info(byId(myBook(s, r), r.get("id"))));
		s.route(BOOK + "getInsideInfo", true, r -> {
			JSONObject u = s.user(r.getInt("id", 0));
			return info(u == null ? null : inside(s, u));
		});
		s.route(BOOK + "getOutsideInfo", true, r -> {
			JSONObject c = byId(s.state.getJSONObject("addressBook").getJSONArray("common"), r.get("id"));
			if (c == null) return info(null);
			JSONObject sharer = s.user(c.optInt("sharerUid"));
			return new JSONObject(c.toString()).put("sharer", sharer == null ? "" : sharer.optString("truename"));
		});
	}

	static JSONArray myBook(OfficeServer s, OfficeServer.Request r) throws Exception {
		JSONArray a = s.state.getJSONObject("addressBook").getJSONObject("my").optJSONArray(String.valueOf(r.uid()));
		return a == null ? new JSONArray() : a;
	}

	/** A user as an inside contact; the initial is that of the (pinyin) login name. */
	static JSONObject inside(OfficeServer s, JSONObject u) throws Exception {
		JSONObject dept = s.find("depts", "id", u.optInt("deptId"));
		JSONObject station = s.find("stations", "id", u.optInt("stationId"));
		return new JSONObject().put("id", u.optInt("uid")).put("name", u.optString("truename"))
				.put("firstWord", u.optString("userName").substring(0, 1)).put("sex", u.optString("sex"))
				.put("department", dept == null ? "" : dept.optString("name"))
				.put("profession", station == null ? "" : station.optString("name"))
				.put("qq", u.optString("qq")).put("mobile", u.optString("mobile")).put("email", u.optString("email"));
	}

	/** The rows whose name holds the optional "truename", as {id, mobile, name, firstWord}. */
	static JSONObject list(JSONArray book, OfficeServer.Request r) throws Exception {
		String name = r.get("truename").trim();
		JSONArray data = new JSONArray();
		for (int i = 0; i < book.length(); i++) {
			JSONObject c = book.getJSONObject(i);
			if (c.optString("name").contains(name)) {
				data.put(new JSONObject().put("id", c.optInt("id")).put("mobile", c.optString("mobile"))
						.put("name", c.optString("name")).put("firstWord", c.optString("firstWord")));
			}
		}
		return new JSONObject().put("success", true).put("data", data);
	}

	static JSONObject byId(JSONArray book, String id) {
		for (int i = 0; i < book.length(); i++) {
			if (book.optJSONObject(i).optString("id").equals(id)) return book.optJSONObject(i);
		}
		return null;
	}

	/** One contact as the flat object the detail screen reads. */
	static JSONObject info(JSONObject c) throws Exception {
		return c == null ? new JSONObject().put("success", false).put("msg", "联系人不存在") : c;
	}
}
