package cn.lorsatix.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News list from a JSON response with success, msg and a data array.
 */
public class NewsData extends BaseListEntity {
	
	private List<News> newsData;
	
	public NewsData() {
		super();
		newsData = new ArrayList<News>();
	}

	public List<News> getNewsData() {
		return newsData;
	}

	public void setNewsData(List<News> newsData) {
		this.newsData = newsData;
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
				News news = new News();
				news.setId(info.optInt("id", 0));
				news.setTitle(info.optString("title", ""));
				news.setPosttime(info.optString("posttime", ""));
				newsData.add(news);
			}
		}
	}

	@Override
	public List<Map<String, String>> toList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for(int i = 0; i < newsData.size(); i++) {
			News news = newsData.get(i);
			list.add(news.toMap());
		}
		return list;
	}


}
