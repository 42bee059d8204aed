package cn.lorsatix.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email list from a JSON response with success, msg and a data array.
 */
public class EmailData extends BaseListEntity {

	private List<Email> emailData;
	
	public EmailData() {
		super();
		emailData = new ArrayList<Email>();
	}

	public List<Email> getEmailData() {
		return emailData;
	}

	public void setEmailData(List<Email> emailData) {
		this.emailData = emailData;
	}

	@Override
	public void parse(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		success = obj.optBoolean("success", false);
		msg = obj.optString("msg", "");
		JSONArray data = obj.optJSONArray("data");
		if (isSuccess() && data != null) {
			// 有数据
			for (int i = 0; i < data.length(); i++) {
				JSONObject info = data.optJSONObject(i);
				Email email = new Email();
				email.setId(info.optInt("id", 0));
				email.setTitle(info.optString("title", ""));
				email.setContent(info.optString("content", ""));
				email.setPosttime(info.optString("posttime", ""));
				email.setSender(info.optString("sender", ""));
				emailData.add(email);
			}
		}
	}

	@Override
	public List<Map<String, String>> toList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for(int i = 0; i < emailData.size(); i++) {
			Email email = emailData.get(i);
			list.add(email.toMap());
		}
		return list;
	}
	
	
}
