/*
 * Holds one next step of a workflow: its id, type code, name and the users who can handle it.
 * toMap gives the single entry that a step drop-down shows.
 */
package cn.lorsatix.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>WfStep.java</p>
 * <p>流程的下一步骤</p>
 */
public class WfStep {

	private int id;// 步骤id
	private int type;// 步骤类型: 3归档, 4并发, 6并发的子步骤, 其余为普通步骤
	private String name;// 步骤名称
	/**
	 * Null until setUser is called; nothing here creates an empty list.
	 */
	private List<WfStepUser> user;// 经办人

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<WfStepUser> getUser() {
		return user;
	}

	public void setUser(List<WfStepUser> user) {
		this.user = user;
	}

	/**
	 * 步骤下拉列表的一项, 供SimpleAdapter使用
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		// Only the name goes in, so maps built from two steps cannot be told apart by id; a null
		// name is stored as null.
		map.put("name", name);
		return map;
	}
}
