/*
 * Plain pair of a customer sort id and its name, both null until set by a setter.
 */
package cn.lorsatix.entity;

/**
 * <p>CustomersSort.java</p>
 * <p>客户类型</p>
 */
public class CustomersSort {

	private String sid;// 类型id
	private String sortName;// 类型名称

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSortName() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}
}
