/*
 * Plain holder for one customer found by a search: id, name, contact person, mobile, and the
 * follow-up owner's id and name, every value a String. Unlike Registration it is not Serializable.
 */
package cn.lorsatix.entity;

/**
 * <p>SearchCustomersModel.java</p>
 * <p>查找客户的结果</p>
 */
public class SearchCustomersModel {

	private String cid;// 客户id
	/**
	 * The no-owner marker is the string "0", so test it with equals rather than a numeric
	 * comparison.
	 */
	private String flowmanuid;// 跟进人uid,0为无人跟进
	/**
	 * Held as a String, so callers compare it with "true" rather than read a flag.
	 */
	private String isview;// "true"时可查看详情
	private String name;// 客户名称
	private String linkman;// 联系人
	private String mobile;// 手机
	private String flowmanname;// 跟进人

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getFlowmanuid() {
		return flowmanuid;
	}

	public void setFlowmanuid(String flowmanuid) {
		this.flowmanuid = flowmanuid;
	}

	public String getIsview() {
		return isview;
	}

	public void setIsview(String isview) {
		this.isview = isview;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLinkman() {
		return linkman;
	}

	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getFlowmanname() {
		return flowmanname;
	}

	public void setFlowmanname(String flowmanname) {
		this.flowmanname = flowmanname;
	}
}
