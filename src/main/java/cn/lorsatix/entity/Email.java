/*
 * Email record used two ways: list items are filled through setters, and details are filled by
 * parse. toMap returns the four fields that a list row shows.
 */
package cn.lorsatix.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮件. 列表项由EmailData设置; 详情由parse读取
 * {"success":true,"data":{"title","sender","receiver","ccname","posttime","content","attach":[{"name","url","size","time"}]}},
 * posttime为秒级时间戳, 附件url相对于服务器地址
 */
public class Email extends BaseInfoEntity {

	private static final long serialVersionUID = 1L;

	private boolean success = false;
	/**
	 * Set only through setId; parse never reads an id, so it stays 0 unless it is set.
	 */
	private int id;
	private String title = "";
	private String sender = "";
	private String receiver = "";
	private String ccname = "";
	private String posttime = "";
	private String content = "";
	private ArrayList<Attach> attachs = new ArrayList<Attach>();

	@Override
	public void parse(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		// A missing or non-boolean "success" counts as false.
		success = obj.optBoolean("success", false);
		JSONObject data = obj.optJSONObject("data");
		// When success is false or data is missing, every field keeps the value it had before.
		if (success && data != null) {
			title = data.optString("title", "");
			sender = data.optString("sender", "");
			receiver = data.optString("receiver", "");
			ccname = data.optString("ccname", "");
			// The seconds timestamp is kept as the raw string and not turned into a date here.
			posttime = data.optString("posttime", "");
			content = data.optString("content", "");
			// Replaces the earlier list; with no "attach" array the list becomes empty.
			attachs = Attach.parseList(data.optJSONArray("attach"));
		}
	}

	/**
	 * 列表项: id, title, posttime, sender
	 */
	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		// An id that was never set appears as "0".
		map.put("id", String.valueOf(id));
		map.put("title", title);
		map.put("posttime", posttime);
		map.put("sender", sender);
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

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getCcname() {
		return ccname;
	}

	public String getPosttime() {
		return posttime;
	}

	public void setPosttime(String posttime) {
		this.posttime = posttime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<Attach> getAttachs() {
		return attachs;
	}
}
