/*
 * Nearby customer record holding id, name, latitude, longitude and distance, all kept as strings,
 * so callers must parse the coordinates before using them as numbers.
 */
package cn.lorsatix.entity;

/**
 * <p>NearCustomersData.java</p>
 * <p>附近的客户</p>
 */
public class NearCustomersData {

	private String cid;// 客户id
	private String name;// 客户名称
	private String latitude;// 纬度
	private String longitude;// 经度
	private String distance;// 距离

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

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
}
