package cn.lorsatix.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>WfSortData.java</p>
 * <p>获取流程分类列表</p>
 * 
 * 
 */
public class WfSortData extends BaseListEntity {
	
	/**
	 * Created at field initialisation, so parse can add to it without a constructor. Repeated
	 * parse calls append.
	 */
	private List<Sort> sortData = new ArrayList<WfSortData.Sort>();

	@Override
	public void parse(String json) throws JSONException {
		// A Sort is built from sortId and sortName, taking 0 or "" when missing. Rows are read
		// only on success with a data array.
		JSONObject obj = new JSONObject(json);
		success = obj.optBoolean("success", false);
		msg = obj.optString("msg", "");
		JSONArray data = obj.optJSONArray("data");
		if (isSuccess() && data != null) {
			// 有数据
			for (int i = 0; i < data.length(); i++) {
				JSONObject info = data.optJSONObject(i);
				Sort sort = new Sort();
				sort.setId(info.optInt("sortId", 0));
				sort.setName(info.optString("sortName", ""));
				sortData.add(sort);
			}
		}
	}

	@Override
	public List<Map<String, String>> toList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < sortData.size(); i++) {
			Sort sort = sortData.get(i);
			Map<String,String> item = new HashMap<String, String>();
			item.put("id", String.valueOf(sort.getId()));
			item.put("name", sort.getName());
			list.add(item);
		}
		return list;
	}
	
	/**
	 * <p>WfSortData.java</p>
	 * <p>流程分类</p>
	 * 
	 * 
	 */
	public class Sort {
		
		private int id;
		private String name;
		
		public void setId(int id) {
			this.id = id;
		}
		public int getId() {
			return this.id;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return this.name;
		}
		
	}

}
