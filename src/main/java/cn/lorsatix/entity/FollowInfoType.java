/*
 * Plain pair of a follow-up method id and its name, both null until set.
 */
package cn.lorsatix.entity;

/**
 * <p>FollowInfoType.java</p>
 * <p>跟进方式</p>
 */
public class FollowInfoType {

	private String id;// 跟进方式id
	private String name;// 跟进方式名称

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
