/*
 * Carries one customer for the sign-in and sign-out screens: identity, category and level, phone,
 * location, distance and sign state, all as Strings. It implements Serializable, so an instance
 * can be written with Java serialization, for example as an Intent extra.
 */
package cn.lorsatix.entity;

import java.io.Serializable;

/**
 * <p>Registration.java</p>
 * <p>签到/签退的客户</p>
 */
public class Registration implements Serializable {

	/**
	 * Fixed so that serialized copies stay readable as long as the field set is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String cid;// 客户id
	private String name;// 客户名称
	private String sort;// 类型
	private String degree;// 程度
	private String mobile;// 电话
	/**
	 * Longitude, latitude, sid and degreeId have setters but no getters here, so code outside the
	 * class cannot read them directly.
	 */
	private String longitude;// 经度
	private String latitude;// 纬度
	/**
	 * Kept as text, so numeric comparison or sorting needs parsing first.
	 */
	private String distance;// 距离(米)
	private String address;// 地址
	private String signType;// signIn/signOut/isSign
	private String sid;// 类型id
	private String degreeId;// 程度id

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

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getDegree() {
		return degree;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setDegreeId(String degreeId) {
		this.degreeId = degreeId;
	}
}
