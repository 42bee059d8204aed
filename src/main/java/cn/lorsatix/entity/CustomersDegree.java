/*
 * Plain pair of a customer degree id and its display name, both null until set.
 */
package cn.lorsatix.entity;

/**
 * <p>CustomersDegree.java</p>
 * <p>客户程度</p>
 */
public class CustomersDegree {

	private String did;// 程度id
	private String name;// 程度名称

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
