package cn.lorsatix.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>WfTodoData.java</p>
 * <p>
 * 我的待办
 * </p>
 * 
 * 
 */
public class WfTodoData extends BaseListEntity {

	/**
	 * Holds WfTodoData.Flow, the inner class below, not cn.lorsatix.entity.Flow.
	 */
	private List<Flow> listData;

	public WfTodoData() {
		super();
		listData = new ArrayList<WfTodoData.Flow>();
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
				Flow flow = new Flow();
				flow.setId(info.optInt("flowId", 0));
				flow.setName(info.optString("flowName", ""));
				flow.setNumber(info.optString("flowNumber", ""));
				flow.setPosttime(info.optString("posttime", ""));
				flow.setUserName(info.optString("userName", ""));
				flow.setuFlowId(info.optInt("uFlowId", 0));
				flow.setuStepId(info.optInt("uStepId", 0));
				listData.add(flow);
			}
		}
	}

	@Override
	public List<Map<String, String>> toList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < listData.size(); i++) {
			Flow data = listData.get(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("flowId", String.valueOf(data.getId()));
			map.put("flowName", data.getName());
			map.put("flowNumber", data.getNumber());
			map.put("posttime", data.getPosttime());
			map.put("userName", data.getUserName());
			map.put("uFlowId", String.valueOf(data.getuFlowId()));
			map.put("uStepId", String.valueOf(data.getuStepId()));
			list.add(map);
		}
		return list;
	}

	/**
	 * <p>
	 * WfTodoData.java
	 * </p>
	 * <p>
	 * 待办流程信息
	 * </p>
	 * 
	 * 
	 */
	public class Flow {
		private int id;
		private String name;
		private String number;
		private String posttime;
		private String userName;
		private int uFlowId;
		private int uStepId;

		/**
		 * @return the id
		 */
		public int getId() {
			return id;
		}

		/**
		 * @param id
		 *            the id to set
		 */
		public void setId(int id) {
			this.id = id;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the number
		 */
		public String getNumber() {
			return number;
		}

		/**
		 * @param number
		 *            the number to set
		 */
		public void setNumber(String number) {
			this.number = number;
		}

		/**
		 * @return the posttime
		 */
		public String getPosttime() {
			return posttime;
		}

		/**
		 * @param posttime
		 *            the posttime to set
		 */
		public void setPosttime(String posttime) {
			this.posttime = posttime;
		}

		/**
		 * @return the userName
		 */
		public String getUserName() {
			return userName;
		}

		/**
		 * @param userName
		 *            the userName to set
		 */
		public void setUserName(String userName) {
			this.userName = userName;
		}

		/**
		 * @return the uFlowId
		 */
		public int getuFlowId() {
			return uFlowId;
		}

		/**
		 * @param uFlowId
		 *            the uFlowId to set
		 */
		public void setuFlowId(int uFlowId) {
			this.uFlowId = uFlowId;
		}

		/**
		 * @return the uStepId
		 */
		public int getuStepId() {
			return uStepId;
		}

		/**
		 * @param uStepId
		 *            the uStepId to set
		 */
		public void setuStepId(int uStepId) {
			this.uStepId = uStepId;
		}

	}
}
