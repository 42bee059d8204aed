/*
 * Serializable follow-up entry, carried inside customer details, with an id, content text, post
 * time in Unix seconds kept as a string, and a flag for whether it has attachments.
 */
package cn.lorsatix.entity;

import java.io.Serializable;

/**
 * <p>FollowInfo.java</p>
 * <p>客户跟进信息(随客户详情一起传递)</p>
 */
public class FollowInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pid;// 跟进信息id
	private String content;// 跟进内容
	private String posttime;// 发布时间(unix秒)
	private boolean attach;// 是否有附件

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPosttime() {
		return posttime;
	}

	public void setPosttime(String posttime) {
		this.posttime = posttime;
	}

	/**
	 * Returns the attachment flag, false until set.
	 */
	public boolean getAttach() {
		return attach;
	}

	public void setAttach(boolean attach) {
		this.attach = attach;
	}
}
