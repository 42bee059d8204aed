/*
 * Holds one news notice. List fields are set from outside through the setters and read back by
 * toMap, while parse fills the detail fields from a server response. Parse overwrites fields only
 * when the response reports success and carries a data object, so a failed or empty response
 * leaves earlier values, or the empty-string defaults, in place.
 */
package cn.lorsatix.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻公告. 列表项由NewsData设置; 详情由parse读取
 * {"success":true,"data":{"title","user","posttime","stime","etime","content","attach":[{"name","url","size","time"}]}},
 * 附件url相对于服务器地址
 */
public class News extends BaseInfoEntity {

	private static final long serialVersionUID = 1L;

	private boolean success = false;
	/**
	 * Not filled by parse; only setId sets it, so toMap reports "0" until then.
	 */
	private int id;
	private String title = "";
	private String user = "";
	private String posttime = "";
	private String stime = "";
	private String etime = "";
	private String content = "";
	private ArrayList<Attach> attachs = new ArrayList<Attach>();

	@Override
	public void parse(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		success = obj.optBoolean("success", false);
		JSONObject data = obj.optJSONObject("data");
		if (success && data != null) {
			title = data.optString("title", "");
			user = data.optString("user", "");
			posttime = data.optString("posttime", "");
			stime = data.optString("stime", "");
			etime = data.optString("etime", "");
			content = data.optString("content", "");
			// The attachment list is replaced, not appended to, on each successful parse.
			attachs = Attach.parseList(data.optJSONArray("attach"));
		}
	}

	/**
	 * 列表项: id, title, posttime
	 */
	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		// The id is written as decimal text, so an id of 15 becomes "15".
		map.put("id", String.valueOf(id));
		map.put("title", title);
		map.put("posttime", posttime);
		return map;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUser() {
		return user;
	}

	public String getPosttime() {
		return posttime;
	}

	public void setPosttime(String posttime) {
		this.posttime = posttime;
	}

	public String getStime() {
		return stime;
	}

	public String getEtime() {
		return etime;
	}

	public String getContent() {
		return content;
	}

	public ArrayList<Attach> getAttachs() {
		return attachs;
	}
}
