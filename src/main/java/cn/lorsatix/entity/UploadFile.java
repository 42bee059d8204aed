/*
 * Describes one attachment in an upload list, either newly uploaded or already on the server, with
 * flags for whether it may be deleted or downloaded.
 */
package cn.lorsatix.entity;

/**
 * 上传/已有附件. 新上传的文件id为0, 服务器返回的文件代码存在code中, 提交时用getValue()取
 */
public class UploadFile {
	private int id;
	private String name;
	private String url;
	/**
	 * Size has only a setter here, so nothing outside the class can read it.
	 */
	private int size;
	private String code;
	private boolean deleteable;
	private boolean downloadable;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public void setSize(int size) {
		this.size = size;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * 提交给服务器的值: 上传后服务器返回的文件代码
	 */
	public String getValue() {
		// Returns code as stored; it stays null until setCode is called, even when id, name and
		// url are set.
		return code;
	}

	public boolean isDeleteable() {
		return deleteable;
	}

	public void setDeleteable(boolean deleteable) {
		this.deleteable = deleteable;
	}

	public boolean isDownloadable() {
		return downloadable;
	}

	public void setDownloadable(boolean downloadable) {
		this.downloadable = downloadable;
	}
}
