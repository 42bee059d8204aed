/*
 * Part of the stand-in office server: the selector's lists of users, departments, stations and
 * jobs, as bare JSON arrays of {label, notes, value}. The search sends no target, so it searches
 * the list this user opened last (or the one a "target" parameter names).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class SelectorApi {
	static void register(final OfficeServer s) {
		final Map<Integer, String> lastTarget = new HashMap<Integer, String>();
		s.route("main/selector/default/getSelector", true, r -> {
			lastTarget.put(r.uid(), r.get("target"));
			return list(s, r.get("target"), "");
		});
		s.route("main/selector/default/search", true, r -> {
			String target = r.get("target");
			if (target.isEmpty()) {
				target = lastTarget.containsKey(r.uid()) ? lastTarget.get(r.uid()) : "user";
			}
			return list(s, target, r.get("search").trim());
		});
	}

	/** The target's entries whose label or notes contain the search text. */
	static JSONArray list(OfficeServer s, String target, String search) throws JSONException {
		JSONArray out = new JSONArray();
		boolean users = target.equals("user");
		String key = users ? "users" : target.equals("dept") ? "depts" : target.equals("station") ? "stations"
				: target.equals("job") ? "jobs" : null;
		if (key == null) return out;
		JSONArray a = s.array(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			String label = o.optString(users ? "truename" : "name");
			String notes = "";
			if (users) {
				JSONObject dept = s.find("depts", "id", o.optInt("deptId"));
				JSONObject station = s.find("stations", "id", o.optInt("stationId"));
				notes = (dept == null ? "" : dept.optString("name")) + (station == null ? "" : " " + station.optString("name"));
			}
			if (label.contains(search) || notes.contains(search) || users && o.optString("userName").contains(search)) {
				out.put(new JSONObject().put("label", label).put("notes", notes.trim())
						.put("value", String.valueOf(o.optInt(users ? "uid" : "id"))));
			}
		}
		return out;
	}
}
