/*
 * Part of the stand-in office server: internal mail. State "mails" holds one copy per receiver:
 * {id, owner, isRead, fromUid, sender, receiver, ccname, title, content,
 *  posttime (epoch seconds), attach (the upload codes it was sent with)}.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps one copy of each sent mail in "mails" for every distinct receiver, cc or bcc uid, and lets
 * a user reach only the copies he owns, through own. The inbox lists the caller's copies that
 * match the asked isRead and contain the title text. It orders them newest posttime first, larger
 * id first on ties, then pages them by start and limit, with limit defaulting to 15. Opening a
 * mail marks that copy read, and a reply quotes it and addresses its sender by fromUid.
 */
class MailApi {
	static void register(final OfficeServer s) {
		s.route("communication/email/inbox/getList", true, r -> {
			int uid = r.uid();
			String isRead = r.get("isRead"), title = r.get("title").trim();
			List<JSONObject> mine = new ArrayList<JSONObject>();
			JSONArray mails = s.array("mails");
			for (int i = 0; i < mails.length(); i++) {
				JSONObject m = mails.getJSONObject(i);
				if (m.optInt("owner") == uid && String.valueOf(m.optInt("isRead")).equals(isRead)
						&& m.optString("title").contains(title)) {
					mine.add(m);
				}
			}
			mine.sort((a, b) -> a.optLong("posttime") != b.optLong("posttime")
					? Long.compare(b.optLong("posttime"), a.optLong("posttime")) : b.optInt("id") - a.optInt("id"));
			int start = Math.max(0, r.getInt("start", 0)), limit = r.getInt("limit", 15);
			JSONArray data = new JSONArray();
			for (int i = start; i < mine.size() && i < start + limit; i++) {
				JSONObject m = mine.get(i);
				data.put(new JSONObject().put("id", m.getInt("id")).put("title", m.optString("title"))
						.put("sender", m.optString("sender")).put("posttime", time(m.optLong("posttime"))));
			}
			return new JSONObject().put("success", true).put("msg", "").put("data", data);
		});
		s.route("communication/email/inbox/getInfo", true, r -> {
			JSONObject m = own(s, r, r.get("id"));
			if (m == null) {
				return new JSONObject().put("success", false).put("msg", "邮件不存在");
			}
			m.put("isRead", 1);
			return new JSONObject().put("success", true).put("data", new JSONObject()
					.put("title", m.optString("title")).put("sender", m.optString("sender"))
					.put("receiver", m.optString("receiver")).put("ccname", m.optString("ccname"))
					.put("posttime", String.valueOf(m.optLong("posttime"))).put("content", m.optString("content"))
					.put("attach", UploadApi.attach(s, m.optString("attach"))));
		});
		s.route("communication/email/inbox/getReply", true, r -> {
			JSONObject m = own(s, r, r.get("email_id"));
			if (m == null) {
				return new JSONObject().put("success", false).put("msg", "邮件不存在");
			}
			String quote = "<br/><br/>------------------ 原始邮件 ------------------<br/>发件人：" + m.optString("sender")
					+ "<br/>发送时间：" + time(m.optLong("posttime")) + "<br/>主题：" + m.optString("title")
					+ "<br/><br/>" + m.optString("content");
			return new JSONObject().put("success", true).put("data", new JSONObject()
					.put("receiverNames", m.optString("sender")).put("receiverUids", String.valueOf(m.optInt("fromUid")))
					.put("title", "回复：" + m.optString("title")).put("content", quote));
		});
		s.route("communication/email/send/send", true, r -> {
			Set<Integer> to = users(s, r.get("receiverUids")), cc = users(s, r.get("ccUids")),
					bcc = users(s, r.get("bccuids"));
			String title = r.get("title");
			if (to.isEmpty()) {
				return new JSONObject().put("success", false).put("msg", "请选择收件人");
			}
			if (title.trim().isEmpty()) {
				return new JSONObject().put("success", false).put("msg", "请输入邮件标题");
			}
			Set<Integer> all = new LinkedHashSet<Integer>(to);
			all.addAll(cc);
			all.addAll(bcc);
			long now = System.currentTimeMillis() / 1000;
			for (int owner : all) {
				s.array("mails").put(new JSONObject().put("id", s.newId()).put("owner", owner).put("isRead", 0)
						.put("fromUid", r.uid()).put("sender", r.user.optString("truename"))
						.put("receiver", names(s, to))
						.put("ccname", names(s, cc)).put("title", title).put("content", r.get("content"))
						.put("posttime", now).put("attach", r.get("upload_attach")));
			}
			return new JSONObject().put("success", true).put("msg", "邮件发送成功");
		});
	}

	/** The user's own copy with this id, or null. */
	private static JSONObject own(OfficeServer s, OfficeServer.Request r, String id) {
		JSONObject m = s.find("mails", "id", id);
		return m != null && m.optInt("owner") == r.uid() ? m : null;
	}

	/** The existing users among comma-separated uids. */
	private static Set<Integer> users(OfficeServer s, String csv) {
		Set<Integer> out = new LinkedHashSet<Integer>();
		for (String v : csv.split(",")) {
			if (v.trim().matches("\\d+") && s.user(Integer.parseInt(v.trim())) != null) {
				out.add(Integer.parseInt(v.trim()));
			}
		}
		return out;
	}

	private static String names(OfficeServer s, Set<Integer> uids) {
		StringBuilder b = new StringBuilder();
		for (int uid : uids) {
			b.append(b.length() > 0 ? "," : "").append(s.user(uid).optString("truename"));
		}
		return b.toString();
	}

	static String time(long epochSeconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(epochSeconds * 1000));
	}
}
