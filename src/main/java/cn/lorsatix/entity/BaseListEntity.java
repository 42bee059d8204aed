/*
 * Base for list replies, holding the success flag and message and turning rows into maps through
 * toList.
 */
package cn.lorsatix.entity;

import java.util.List;
import java.util.Map;

/**
 * 列表实体基类: success, msg 及列表数据
 */
public abstract class BaseListEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	protected boolean success = false;
	protected String msg = "";

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * 列表数据, 供SimpleAdapter使用
	 */
	public abstract List<Map<String, String>> toList();
}
