/*
 * Holds one handler of a workflow step: the user's numeric id and display name.
 */
package cn.lorsatix.entity;

/**
 * <p>WfStepUser.java</p>
 * <p>流程步骤的经办人</p>
 */
public class WfStepUser {

	private int uid;// 用户id
	private String name;// 姓名

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
