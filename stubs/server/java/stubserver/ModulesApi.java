/*
 * Part of the stand-in office server: the diary, disk, task, attendance and news2 module pages,
 * plain HTML tables of the logged-in user's records in the seed's "modules" (keyed by uid).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class ModulesApi {
	/** Route, module key in the seed, page title, then pairs of record field and column header. */
	static final String[][] MODULES = {
		{ "diary/diary/default/index", "diary", "工作日志", "date", "日期", "title", "标题", "content", "内容" },
		{ "disk/disk/default/index", "disk", "网络硬盘", "name", "文件名", "size", "大小", "time", "上传时间" },
		{ "task/task/default/index", "task", "任务", "title", "任务", "deadline", "截止日期", "status", "状态" },
		{ "att/att/default/index", "att", "考勤", "date", "日期", "signIn", "签到", "signOut", "签退", "status", "状态" },
		{ "news/news/default/index", "news2", "新闻", "posttime", "发布时间", "title", "标题", "content", "内容" },
	};

	static void register(final OfficeServer s) {
		for (final String[] m : MODULES) {
			s.route(m[0], true, r -> {
				JSONObject mine = s.state.getJSONObject("modules").optJSONObject(String.valueOf(r.uid()));
				JSONArray rows = mine == null ? null : mine.optJSONArray(m[1]);
				StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
						.append(m[2]).append("</title></head><body><h3>").append(m[2]).append(" - ")
						.append(esc(r.user.optString("truename"))).append("</h3>");
				if (rows == null || rows.length() == 0) {
					return html.append("<p>暂无记录</p></body></html>").toString();
				}
				html.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr>");
				for (int c = 4; c < m.length; c += 2) html.append("<th>").append(m[c]).append("</th>");
				html.append("</tr>");
				for (int i = 0; i < rows.length(); i++) {
					html.append("<tr>");
					for (int c = 3; c < m.length; c += 2) {
						html.append("<td>").append(esc(rows.getJSONObject(i).optString(m[c]))).append("</td>");
					}
					html.append("</tr>");
				}
				return html.append("</table></body></html>").toString();
			});
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
