/*
 * Serializable customer contact holding an id, name, mobile, QQ and email, all strings that stay
 * null until set; it is stored in the linkmanList of a customer detail record.
 */
package cn.lorsatix.entity;

import java.io.Serializable;

/**
 * <p>Linkman.java</p>
 * <p>客户联系人</p>
 */
public class Linkman implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each field is kept as a plain string with no format check.
	 */
	private String lid;// 联系人id
	private String name;// 姓名
	private String mobile;// 手机
	private String qq;// QQ
	private String email;// E-mail

	public String getLid() {
		return lid;
	}

	public void setLid(String lid) {
		this.lid = lid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
