/*
 * Part of the stand-in office server: login, logout, the main grid's tips and the latest app version.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login looks up userName and compares passWord, then opens a session and sets its cookie. getQtip
 * counts the caller's open workflow records, news whose readBy lacks the caller, and the caller's
 * own unread mails. It copies each FUNCS flag from the user's funcs, defaulting to 0.
 */
class LoginApi {
	static final String[] FUNCS = { "existEmail", "existContact", "existSendWorkflow", "existTodoWorkflow",
			"existNotification", "existCusomers", "existFindCustomer", "existSign", "existDoneWorkflow",
			"existDiary", "existDisk" };

	static void register(final OfficeServer s) {
		s.route("user/login/default/login", false, r -> {
			JSONObject u = s.find("users", "userName", r.get("userName"));
			JSONObject reply = new JSONObject();
			if (u == null || !u.optString("passWord").equals(r.get("passWord"))) {
				return reply.put("success", false).put("msg", "用户名或密码错误").put("user", new JSONObject());
			}
			String sid = s.openSession(u.optInt("uid"));
			r.exchange.getResponseHeaders().add("Set-Cookie", OfficeServer.SESSION_COOKIE + "=" + sid + "; Path=/");
			return reply.put("success", true).put("msg", "登录成功").put("nopush", u.optInt("nopush"))
					.put("user", new JSONObject().put("uid", u.optString("uid"))
							.put("companyId", s.state.getJSONObject("company").optString("id")));
		});
		s.route("user/login/default/logout", true, r -> {
			s.closeSession(r);
			return new JSONObject().put("isLogout", true);
		});
		s.route("main/qtip/default/getQtip", true, r -> {
			int uid = r.uid();
			JSONObject funcs = new JSONObject();
			JSONObject rights = r.user.optJSONObject("funcs");
			for (String f : FUNCS) {
				funcs.put(f, rights == null ? 0 : rights.optInt(f));
			}
			int todo = 0, unreadNews = 0, unreadMail = 0;
			JSONArray flows = s.array("flows");
			for (int i = 0; i < flows.length(); i++) {
				if (WorkflowApi.openRecord(flows.getJSONObject(i), uid) != null) todo++;
			}
			JSONArray news = s.array("news");
			for (int i = 0; i < news.length(); i++) {
				if (!contains(news.getJSONObject(i).optJSONArray("readBy"), uid)) unreadNews++;
			}
			JSONArray mails = s.array("mails");
			for (int i = 0; i < mails.length(); i++) {
				JSONObject m = mails.getJSONObject(i);
				if (m.optInt("owner") == uid && m.optInt("isRead") == 0) unreadMail++;
			}
			return new JSONObject().put("app_wfTodo", todo).put("app_newsNotice", unreadNews)
					.put("app_emailInside", unreadMail).put("app_funcs", funcs);
		});
		JSONObject latest = s.state.optJSONObject("latestVersion");
		s.putFile(latest.optString("url"), latest.optString("content").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		s.route("main/version/default/getVersion", false, r -> {
			JSONObject v = s.state.getJSONObject("latestVersion");
			return new JSONObject().put("success", true).put("versionCode", v.getInt("versionCode"))
					.put("versionName", v.getString("versionName")).put("downloadUrl", v.getString("url"))
					.put("updateLog", v.optString("updateLog"));
		});
	}

	static boolean contains(JSONArray a, int value) {
		if (a == null) return false;
		for (int i = 0; i < a.length(); i++) {
			if (a.optInt(i) == value) return true;
		}
		return false;
	}
}
