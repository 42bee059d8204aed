/*
 * Serializable customer detail record holding the customer's fields plus its contact list and
 * follow-up list, passed around as one object.
 */
package cn.lorsatix.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>CustomersDetails.java</p>
 * <p>客户详情, 含联系人及跟进信息</p>
 */
public class CustomersDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;// 客户名称
	private String cid;// 客户id
	/**
	 * Kept with sort as an id and name pair, so when either is changed the other must be updated
	 * to match.
	 */
	private String sid;// 类型id
	private String sort;// 类型
	private String address;// 地址
	/**
	 * Paired with degree in the same way as sid and sort.
	 */
	private String degreeId;// 程度id
	private String degree;// 程度
	/**
	 * Both lists stay null until set, so readers must check for null instead of an empty list.
	 */
	private ArrayList<Linkman> linkmanList;// 联系人
	private ArrayList<FollowInfo> followInfoList;// 跟进信息

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDegreeId() {
		return degreeId;
	}

	public void setDegreeId(String degreeId) {
		this.degreeId = degreeId;
	}

	public String getDegree() {
		return degree;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	/**
	 * Returns the stored list itself, so changes made by callers show up in this record.
	 */
	public ArrayList<Linkman> getLinkmanList() {
		return linkmanList;
	}

	public void setLinkmanList(ArrayList<Linkman> linkmanList) {
		this.linkmanList = linkmanList;
	}

	public ArrayList<FollowInfo> getFollowInfoList() {
		return followInfoList;
	}

	public void setFollowInfoList(ArrayList<FollowInfo> followInfoList) {
		this.followInfoList = followInfoList;
	}
}
