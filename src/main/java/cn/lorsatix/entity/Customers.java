/*
 * Serializable customer list item holding only a customer id and a name, both strings that stay
 * null until set.
 */
package cn.lorsatix.entity;

import java.io.Serializable;

/**
 * <p>Customers.java</p>
 * <p>客户(列表项)</p>
 */
public class Customers implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cid;// 客户id
	private String name;// 客户名称

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
