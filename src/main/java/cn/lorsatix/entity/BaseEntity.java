/*
 * Base for entities that fill themselves from a server JSON string through parse.
 */
package cn.lorsatix.entity;

import java.io.Serializable;

import org.json.JSONException;

/**
 * 实体基类: 由服务器返回的json解析
 */
public abstract class BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract void parse(String json) throws JSONException;
}
