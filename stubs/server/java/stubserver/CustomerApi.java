/*
 * Part of the stand-in office server: customer management. One store, the seed's "customers":
 *   {cid, name, sid, degreeId, address, latitude, longitude (numbers, absent when unknown),
 *    flowmanuid (owner's uid, 0 = no owner),
 *    linkman: [{lid, name, mobile, qq, email, duty (kept as added)}],
 *    followInfo: [{pid, linkmanid, type, sid, degreeId, content, time, nexttime, posttime
 *                  (epoch seconds), alarm ("on"/"off"), attach: [upload ids]}]}
 * (a follow-up's attachments are answered from the "uploads" store through UploadApi.attach),
 * with the lists "customerSorts" {sid, sortName}, "customerDegrees" {id, name} and
 * "followTypes" {id, name}. A user sees his own customers and those without owner.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers the customer routes. They read and change the shared "customers" array and the sort,
 * degree and type lists through s.array and s.find, and answer with ok() or fail(msg). Reading
 * routes go through viewable, which accepts a customer owned by the caller or with owner 0.
 * Changing routes go through own, which accepts only the caller's. Delete and the setOwner routes
 * check every id before changing any, so a refused list leaves the store as it was. fill writes
 * the form's name, sort, degree and address into the customer, and its contact fields into the
 * first linkman, which it creates with a fresh id when the list is empty. Follow-up times become
 * epoch seconds through seconds. near/getList keeps customers whose great-circle distance from
 * metres is within the radius; for example, one degree of latitude apart gives about 111195 m.
 */
class CustomerApi {
	static void register(final OfficeServer s) {
		s.route("crm/customer/my/getList", true, r -> {
			String search = r.get("search");
			JSONArray mine = new JSONArray();
			for (JSONObject c : list(s)) {
				if (c.optInt("flowmanuid") == r.uid() && c.optString("name").contains(search)) {
					mine.put(new JSONObject().put("cid", c.optString("cid")).put("name", c.optString("name")));
				}
			}
			int start = Math.max(0, r.getInt("start", 0));
			int limit = r.getInt("limit", 15);
			JSONArray page = new JSONArray();
			for (int i = start; i < mine.length() && i < start + limit; i++) {
				page.put(mine.get(i));
			}
			return ok().put("data", page);
		});
		s.route("crm/customer/my/getInfo", true, r -> {
			JSONObject c = viewable(s, r, r.get("cid"));
			if (c == null) return fail("没有权限查看该客户");
			JSONArray follows = new JSONArray();
			JSONArray fs = c.getJSONArray("followInfo");
			for (int i = fs.length() - 1; i >= 0; i--) {
				JSONObject f = fs.getJSONObject(i);
				follows.put(new JSONObject().put("pid", f.optString("pid")).put("content", f.optString("content"))
						.put("posttime", f.optString("posttime")).put("attach", f.getJSONArray("attach").length() > 0));
			}
			return ok().put("data", new JSONObject().put("cid", c.optString("cid")).put("name", c.optString("name"))
					.put("sid", c.optString("sid")).put("sort", name(s, "customerSorts", "sid", c.optString("sid"), "sortName"))
					.put("degreeId", c.optString("degreeId"))
					.put("degree", name(s, "customerDegrees", "id", c.optString("degreeId"), "name"))
					.put("address", c.optString("address")).put("linkman", c.getJSONArray("linkman"))
					.put("followInfo", follows));
		});
		s.route("crm/customer/default/getSort", true, r -> ok().put("data", s.array("customerSorts")));
		s.route("crm/customer/default/getDegree", true, r -> ok().put("data", s.array("customerDegrees")));
		s.route("crm/follow/default/getType", true, r -> ok().put("data", s.array("followTypes")));
		s.route("crm/linkman/default/getList", true, r -> {
			JSONObject c = viewable(s, r, r.get("cid"));
			if (c == null) return fail("没有权限查看该客户");
			JSONArray data = new JSONArray();
			JSONArray ls = c.getJSONArray("linkman");
			for (int i = 0; i < ls.length(); i++) {
				data.put(new JSONObject().put("id", ls.getJSONObject(i).optString("lid"))
						.put("name", ls.getJSONObject(i).optString("name")));
			}
			return ok().put("data", data);
		});
		s.route("crm/customer/my/add", true, r -> {
			if (r.get("name").trim().isEmpty()) return fail("客户名称不能为空");
			JSONObject c = new JSONObject().put("cid", s.newId()).put("flowmanuid", r.uid())
					.put("linkman", new JSONArray()).put("followInfo", new JSONArray());
			fill(s, c, r);
			s.array("customers").put(c);
			return ok().put("cid", c.optString("cid"));
		});
		s.route("crm/customer/my/update", true, r -> {
			JSONObject c = own(s, r, r.get("cid"));
			if (c == null) return fail("只能修改自己的客户");
			if (r.get("name").trim().isEmpty()) return fail("客户名称不能为空");
			fill(s, c, r);
			return ok();
		});
		s.route("crm/linkman/default/add", true, r -> {
			JSONObject c = own(s, r, r.get("cid"));
			if (c == null) return fail("只能修改自己的客户");
			if (r.get("name").trim().isEmpty()) return fail("姓名不能为空");
			JSONObject l = new JSONObject().put("lid", s.newId());
			c.getJSONArray("linkman").put(linkman(l, r.get("name"), r).put("duty", r.get("duty")));
			return ok().put("lid", l.optString("lid"));
		});
		s.route("crm/linkman/default/update", true, r -> {
			JSONObject c = own(s, r, r.get("cid"));
			if (c == null) return fail("只能修改自己的客户");
			JSONObject l = byField(c.getJSONArray("linkman"), "lid", r.get("lid"));
			if (l == null) return fail("联系人不存在");
			if (r.get("name").trim().isEmpty()) return fail("姓名不能为空");
			linkman(l, r.get("name"), r);
			return ok();
		});
		s.route("crm/follow/default/add", true, r -> {
			JSONObject c = own(s, r, r.get("cid"));
			if (c == null) return fail("只能跟进自己的客户");
			if (r.get("content").trim().isEmpty()) return fail("内容不能为空");
			Long time = seconds(r.get("time")), next = seconds(r.get("nexttime"));
			if (time == null || next == null) return fail("时间格式不正确");
			JSONObject f = new JSONObject().put("pid", s.newId()).put("linkmanid", id(r.get("linkmanid")))
					.put("type", id(r.get("type"))).put("sid", id(r.get("sid"))).put("degreeId", id(r.get("degreeId")))
					.put("content", r.get("content")).put("time", time).put("nexttime", next)
					.put("posttime", System.currentTimeMillis() / 1000)
					.put("alarm", "on".equals(r.get("alarm")) ? "on" : "off")
					.put("attach", new JSONArray(r.all("attach[]")));
			// the follow-up's sort and degree become the customer's
			if (!f.optString("sid").isEmpty()) c.put("sid", f.optString("sid"));
			if (!f.optString("degreeId").isEmpty()) c.put("degreeId", f.optString("degreeId"));
			c.getJSONArray("followInfo").put(f);
			return ok().put("pid", f.optString("pid"));
		});
		s.route("crm/follow/default/getInfo", true, r -> {
			for (JSONObject c : list(s)) {
				JSONObject f = byField(c.getJSONArray("followInfo"), "pid", r.get("pid"));
				if (f == null) continue;
				if (viewable(s, r, c.optString("cid")) == null) break;
				JSONObject l = byField(c.getJSONArray("linkman"), "lid", f.optString("linkmanid"));
				return ok().put("data", new JSONObject().put("linkman", l == null ? "" : l.optString("name"))
						.put("followType", name(s, "followTypes", "id", f.optString("type"), "name"))
						.put("time", f.optString("time")).put("nexttime", f.optString("nexttime"))
						.put("content", f.optString("content")).put("attach", UploadApi.attach(s, f.getJSONArray("attach"))));
			}
			return fail("跟进记录不存在");
		});
		s.route("crm/customer/my/delete", true, r -> {
			JSONArray all = s.array("customers");
			String[] ids = r.get("ids").split(",");
			for (String cid : ids) {
				if (own(s, r, cid) == null) return fail("只能删除自己的客户");
			}
			for (String cid : ids) {
				for (int i = 0; i < all.length(); i++) {
					if (cid.equals(all.getJSONObject(i).optString("cid"))) all.remove(i--);
				}
			}
			return ok();
		});
		s.route("crm/customer/my/transfer", true, r -> {
			JSONObject to = r.get("toUid").matches("\\d+") ? s.user(Integer.parseInt(r.get("toUid"))) : null;
			if (to == null) return fail("请选择一个转移对象");
			return setOwner(s, r, r.get("cids"), to.optInt("uid"), true, "只能转移自己的客户");
		});
		s.route("crm/customer/my/release", true,
				r -> setOwner(s, r, r.get("cids"), 0, true, "只能释放自己的客户"));
		s.route("crm/customer/search/receive", true,
				r -> setOwner(s, r, r.get("ids"), r.uid(), false, "该客户已有跟进人"));
		s.route("crm/customer/search/getList", true, r -> {
			JSONArray data = new JSONArray();
			for (JSONObject c : list(s)) {
				if (!c.optString("name").contains(r.get("name"))
						|| !anyLinkman(c, "mobile", r.get("mobile")) || !anyLinkman(c, "qq", r.get("qq"))
						|| !anyLinkman(c, "email", r.get("email"))) {
					continue;
				}
				int owner = c.optInt("flowmanuid");
				JSONObject u = s.user(owner);
				JSONObject row = new JSONObject().put("cid", c.optString("cid")).put("name", c.optString("name"))
						.put("flowmanuid", String.valueOf(owner)).put("flowmanname", u == null ? "" : u.optString("truename"))
						.put("isview", String.valueOf(owner == 0 || owner == r.uid()));
				JSONArray ls = c.getJSONArray("linkman");
				if ((owner == 0 || owner == r.uid()) && ls.length() > 0) {
					row.put("linkman", ls.getJSONObject(0).optString("name")).put("mobile", ls.getJSONObject(0).optString("mobile"));
				}
				data.put(row);
			}
			return ok().put("data", data);
		});
		s.route("crm/customer/near/getList", true, r -> {
			double lat, lng, radius;
			try {
				lat = Double.parseDouble(r.get("latitude"));
				lng = Double.parseDouble(r.get("longitude"));
				radius = Double.parseDouble(r.get("radius"));
			} catch (NumberFormatException e) {
				return fail("位置或范围不正确");
			}
			JSONArray data = new JSONArray();
			for (JSONObject c : list(s)) {
				if (!c.has("latitude") || viewable(s, r, c.optString("cid")) == null) continue;
				double d = metres(lat, lng, c.getDouble("latitude"), c.getDouble("longitude"));
				if (d <= radius) {
					data.put(new JSONObject().put("cid", c.optString("cid")).put("name", c.optString("name"))
							.put("latitude", c.optString("latitude")).put("longitude", c.optString("longitude"))
							.put("distance", String.valueOf(Math.round(d))));
				}
			}
			return ok().put("data", data);
		});
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("success", true).put("msg", "");
	}

	static JSONObject fail(String msg) throws Exception {
		return new JSONObject().put("success", false).put("msg", msg);
	}

	static List<JSONObject> list(OfficeServer s) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = s.array("customers");
		for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
		return l;
	}

	/** The customer if the user owns it or it has no owner, else null. */
	static JSONObject viewable(OfficeServer s, OfficeServer.Request r, String cid) {
		JSONObject c = s.find("customers", "cid", cid);
		return c != null && (c.optInt("flowmanuid") == 0 || c.optInt("flowmanuid") == r.uid()) ? c : null;
	}

	static JSONObject own(OfficeServer s, OfficeServer.Request r, String cid) {
		JSONObject c = s.find("customers", "cid", cid);
		return c != null && c.optInt("flowmanuid") == r.uid() ? c : null;
	}

	/** Gives every customer of the comma list to newOwner; all must be the user's (mine) or ownerless. */
	static JSONObject setOwner(OfficeServer s, OfficeServer.Request r, String cids, int newOwner, boolean mine,
			String refusal) throws Exception {
		String[] ids = cids.split(",");
		for (String cid : ids) {
			JSONObject c = s.find("customers", "cid", cid);
			if (c == null || c.optInt("flowmanuid") != (mine ? r.uid() : 0)) return fail(refusal);
		}
		for (String cid : ids) {
			s.find("customers", "cid", cid).put("flowmanuid", newOwner);
		}
		return ok();
	}

	/**
	 * The customer form: name, sort, degree, address, and its linkman fields are the first linkman,
	 * which every customer added here gets (the edit form reads it).
	 */
	static void fill(OfficeServer s, JSONObject c, OfficeServer.Request r) throws Exception {
		c.put("name", r.get("name")).put("sid", id(r.get("sid"))).put("degreeId", id(r.get("degreeId")))
				.put("address", r.get("address"));
		JSONArray ls = c.getJSONArray("linkman");
		if (ls.length() == 0) ls.put(new JSONObject().put("lid", s.newId()));
		linkman(ls.getJSONObject(0), r.get("linkman"), r);
	}

	static JSONObject linkman(JSONObject l, String name, OfficeServer.Request r) throws Exception {
		return l.put("name", name).put("mobile", r.get("mobile")).put("qq", r.get("qq")).put("email", r.get("email"));
	}

	/** An id as sent; the app sends "null" for a list that never loaded. */
	static String id(String v) {
		return "null".equals(v) ? "" : v;
	}

	static JSONObject byField(JSONArray a, String field, String value) {
		for (int i = 0; i < a.length(); i++) {
			if (a.optJSONObject(i).optString(field).equals(value)) return a.optJSONObject(i);
		}
		return null;
	}

	static String name(OfficeServer s, String list, String idField, String id, String nameField) {
		JSONObject o = s.find(list, idField, id);
		return o == null ? "" : o.optString(nameField);
	}

	static boolean anyLinkman(JSONObject c, String field, String part) {
		if (part.isEmpty()) return true;
		JSONArray ls = c.optJSONArray("linkman");
		for (int i = 0; i < ls.length(); i++) {
			if (ls.optJSONObject(i).optString(field).contains(part)) return true;
		}
		return false;
	}

	/** "yyyy-MM-dd HH:mm:ss" (or without seconds) as typed in the app, in epoch seconds; null if neither. */
	static Long seconds(String text) {
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" }) {
			try {
				SimpleDateFormat fmt = new SimpleDateFormat(f);
				fmt.setLenient(false);
				return fmt.parse(text.trim()).getTime() / 1000;
			} catch (ParseException e) {
				// the next format
			}
		}
		return null;
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
