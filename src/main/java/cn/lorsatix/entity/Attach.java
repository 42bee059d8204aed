/*
 * Attachment record with name, full download URL, size and time. parseList turns the server's
 * attachment array into records, putting the server base address in front of each relative URL.
 */
package cn.lorsatix.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.lorsatix.base.AppContext;

/**
 * 附件: 名称, 完整下载地址, 大小, 时间
 */
public class Attach implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts as an empty string, so the getters return "" unless a setter stores null.
	 */
	private String name = "";
	private String url = "";
	private String size = "";
	private String time = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * 读取回复中的附件列表 [{"name","url","size","time"}], url相对于服务器地址
	 */
	public static ArrayList<Attach> parseList(JSONArray array) throws JSONException {
		ArrayList<Attach> attachs = new ArrayList<Attach>();
		// A null array gives an empty list rather than an error.
		for (int i = 0; array != null && i < array.length(); i++) {
			// Throws JSONException when an element is not an object, and no partial list is
			// returned.
			JSONObject info = array.getJSONObject(i);
			Attach attach = new Attach();
			attach.setName(info.optString("name", ""));
			// Reads the base address at parse time, so setHost must have run; a url of "/a.doc" is
			// appended right after the base address.
			attach.setUrl(AppContext.getInstance().getUrls().URL_API_HOST + info.optString("url", ""));
			attach.setSize(info.optString("size", ""));
			attach.setTime(info.optString("time", ""));
			attachs.add(attach);
		}
		return attachs;
	}
}
