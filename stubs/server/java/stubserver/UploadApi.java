/*
 * Part of the stand-in office server: attachment uploads (no session, as the app sends them) and
 * the store of uploads in state "uploads" ({id, code, name, size, time, url}). Each stored file is
 * served back at its url. Flows, mails, news and follow-ups keep the codes or ids they were sent
 * and turn them into their "attach" arrays with attach(...).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UploadApi {
	/** Extensions the server refuses to store (scripts and programs). */
	static final List<String> DENIED = Arrays.asList("php", "exe", "bat", "sh", "js", "jsp", "asp");

	static void register(final OfficeServer s) {
		// seeded uploads hold their text in "content"
		JSONArray seeded = s.array("uploads");
		for (int i = 0; i < seeded.length(); i++) {
			JSONObject u = seeded.optJSONObject(i);
			byte[] data = u.optString("content").getBytes(StandardCharsets.UTF_8);
			u.remove("content");
			try {
				store(s, u, data);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		s.route("main/upload/default/uploadFile", false, r -> {
			JSONObject u = save(s, r);
			if (u.has("error")) {
				return new JSONObject().put("success", false).put("msg", u.getString("error"));
			}
			return new JSONObject().put("success", true)
					.put("msg", new JSONObject().put("name", u.getString("code")).put("size", u.getInt("size")));
		});
		s.route("main/upload/default/uploadImage", false, r -> {
			JSONObject u = save(s, r);
			if (u.has("error")) {
				return new JSONObject().put("success", "false").put("msg", u.getString("error"));
			}
			return new JSONObject().put("success", "true").put("id", String.valueOf(u.getInt("id")));
		});
	}

	/** Stores the request's upload_file part; an object with "error" when there is none or it is refused. */
	private static JSONObject save(OfficeServer s, OfficeServer.Request r) throws JSONException {
		byte[] data = r.files.get("upload_file");
		String name = r.fileNames.get("upload_file");
		if (data == null || data.length == 0) {
			return new JSONObject().put("error", "没有收到文件");
		}
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (DENIED.contains(ext(name))) {
			return new JSONObject().put("error", "不允许上传该类型的文件");
		}
		int id = s.newId();
		JSONObject u = new JSONObject().put("id", id).put("code", "f" + id + Long.toHexString(System.nanoTime() & 0xffffff))
				.put("name", name);
		s.array("uploads").put(u);
		store(s, u, data);
		return u;
	}

	private static void store(OfficeServer s, JSONObject u, byte[] data) throws JSONException {
		String ext = ext(u.getString("name"));
		String url = "/upload/" + u.getString("code") + (ext.matches("[a-z0-9]+") ? "." + ext : "");
		u.put("url", url).put("size", data.length);
		if (!u.has("time")) {
			u.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
		}
		s.putFile(url, data);
	}

	private static String ext(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * The "attach" array [{id, name, url, size, time}] of the uploads named by keys, each a code or
	 * an id, or several of them comma-separated (as "upload_attach" or "attach[]" bring them, and
	 * as flows, news and follow-ups keep them). Unknown keys are skipped.
	 */
	public static JSONArray attach(OfficeServer s, JSONArray keys) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < keys.length(); i++) {
			for (String k : keys.optString(i).split(",")) {
				k = k.trim();
				JSONObject u = k.isEmpty() ? null : s.find("uploads", "code", k);
				if (u == null && k.matches("\\d+")) {
					u = s.find("uploads", "id", k);
				}
				if (u != null) {
					out.put(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
							.put("url", u.getString("url")).put("size", String.valueOf(u.getInt("size")))
							.put("time", u.getString("time")));
				}
			}
		}
		return out;
	}

	/** attach(s, keys) for one comma-separated string, such as a flow's or mail's "upload_attach". */
	public static JSONArray attach(OfficeServer s, String csv) throws JSONException {
		return attach(s, new JSONArray().put(csv == null ? "" : csv));
	}
}
