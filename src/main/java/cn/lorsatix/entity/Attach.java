package cn.lorsatix.entity;

import java.io.Serializable;

/**
 * 附件: 名称, 完整下载地址, 大小, 时间
 */
public class Attach implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String url = "";
	private String size = "";
	private String time = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
