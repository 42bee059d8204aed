/*
 * Part of the stand-in office server: news notices. Each notice keeps in "readBy" the uids that opened
 * it, and in "attach" the codes of its files in the "uploads" store.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class NewsApi {
	static void register(final OfficeServer s) {
		// isRead "0"/"1", a title filter, paged by start/limit, newest first
		s.route("communication/news/default/getList", true, r -> {
			boolean read = "1".equals(r.get("isRead"));
			List<JSONObject> hits = new ArrayList<JSONObject>();
			JSONArray news = s.array("news");
			for (int i = 0; i < news.length(); i++) {
				JSONObject n = news.getJSONObject(i);
				if (LoginApi.contains(n.optJSONArray("readBy"), r.uid()) == read && n.optString("title").contains(r.get("title"))) {
					hits.add(n);
				}
			}
			hits.sort((a, b) -> b.optString("posttime").compareTo(a.optString("posttime")));
			int start = Math.max(0, r.getInt("start", 0)), end = Math.min(hits.size(), start + r.getInt("limit", 15));
			JSONArray data = new JSONArray();
			for (int i = start; i < end; i++) {
				JSONObject n = hits.get(i);
				data.put(new JSONObject().put("id", n.optInt("id")).put("title", n.optString("title")).put("posttime", n.optString("posttime")));
			}
			return new JSONObject().put("success", true).put("msg", "").put("data", data);
		});
		// one notice; reading it marks it read for the user
		s.route("communication/news/default/getInfo", true, r -> {
			JSONObject n = s.find("news", "id", r.get("id"));
			if (n == null) {
				return new JSONObject().put("success", false).put("msg", "公告不存在");
			}
			if (!LoginApi.contains(n.optJSONArray("readBy"), r.uid())) {
				if (n.optJSONArray("readBy") == null) n.put("readBy", new JSONArray());
				n.getJSONArray("readBy").put(r.uid());
			}
			JSONObject author = s.user(n.optInt("uid"));
			return new JSONObject().put("success", true).put("data", new JSONObject().put("title", n.optString("title"))
					.put("user", author == null ? "" : author.optString("truename")).put("posttime", n.optString("posttime"))
					.put("stime", n.optString("stime")).put("etime", n.optString("etime"))
					.put("content", n.optString("content")).put("attach", UploadApi.attach(s, n.getJSONArray("attach"))));
		});
	}
}
