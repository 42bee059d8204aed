/*
 * Reads the server's list of startable workflows for one category into Flow objects and turns them
 * into id/name maps for a list adapter. toList has nothing to return until parse has run. success
 * and msg are written to fields inherited from BaseListEntity.
 */
package cn.lorsatix.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>WfNewData.java</p>
 * <p>某分类下可发起的流程列表</p>
 */
public class WfNewData extends BaseListEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Created in the constructor, so toList on an unparsed object returns an empty list.
	 */
	private List<Flow> flowData;

	public WfNewData() {
		super();
		flowData = new ArrayList<WfNewData.Flow>();
	}

	@Override
	public void parse(String json) throws JSONException {
		// Each call appends to flowData without clearing it, so parsing two responses into one
		// object yields both lists.
		JSONObject obj = new JSONObject(json);
		success = obj.optBoolean("success", false);
		msg = obj.optString("msg", "");
		JSONArray data = obj.optJSONArray("data");
		if (isSuccess() && data != null) {
			// 有数据
			for (int i = 0; i < data.length(); i++) {
				JSONObject info = data.optJSONObject(i);
				// Flow is an inner, non-static class, so it can only be created through an
				// enclosing WfNewData like this one.
				Flow flow = new Flow();
				// A missing flowId becomes 0 and a missing flowName becomes an empty string.
				flow.setId(info.optInt("flowId", 0));
				flow.setName(info.optString("flowName", ""));
				flowData.add(flow);
			}
		}
	}

	@Override
	public List<Map<String, String>> toList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < flowData.size(); i++) {
			Flow flow = flowData.get(i);
			Map<String, String> item = new HashMap<String, String>();
			// The id is written as decimal text, for example 7 becomes "7".
			item.put("id", String.valueOf(flow.getId()));
			item.put("name", flow.getName());
			list.add(item);
		}
		return list;
	}

	/**
	 * <p>WfNewData.java</p>
	 * <p>可发起的流程</p>
	 */
	public class Flow {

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
