package cn.lorsatix.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * QTip.java
 * </p>
 * <p>
 * “小喇叭”及标签信息
 * </p>
 * 
 * 
 */
public class QTip extends BaseEntity {

	/** 待办事宜数 */
	private int wfQtip = 0;
	/** 新闻公告数 */
	private int newsQtip = 0;
	/** 内部邮件数 */
	private int emailQtip = 0;

	/**
	 * Every exist flag defaults to 1. Any flag parse does not read, or any flag left when parsing
	 * stops early, keeps that default or its last value.
	 */
	private int existEmail = 1;
	private int existContact = 1;
	private int existSendWorkflow = 1;
	private int existTodoWorkflow = 1;
	private int existNotification = 1;
	private int existCusomers = 1;
	private int existFindCustomer = 1;
	private int existSign = 1;
	private int existDoneWorkflow = 1;
	private int existDiary = 1;
	private int existDisk = 1;
	private int existTask = 1;
	private int existNews = 1;
	private int existAtt = 1;

	public int getExistEmail() {
		return existEmail;
	}

	public void setExistEmail(int existEmail) {
		this.existEmail = existEmail;
	}

	public int getExistContact() {
		return existContact;
	}

	public void setExistContact(int existContact) {
		this.existContact = existContact;
	}

	public int getExistSendWorkflow() {
		return existSendWorkflow;
	}

	public void setExistSendWorkflow(int existSendWorkflow) {
		this.existSendWorkflow = existSendWorkflow;
	}

	public int getExistTodoWorkflow() {
		return existTodoWorkflow;
	}

	public void setExistTodoWorkflow(int existTodoWorkflow) {
		this.existTodoWorkflow = existTodoWorkflow;
	}

	public int getExistNotification() {
		return existNotification;
	}

	public void setExistNotification(int existNotification) {
		this.existNotification = existNotification;
	}

	public int getExistCusomers() {
		return existCusomers;
	}

	public void setExistCusomers(int existCusomers) {
		this.existCusomers = existCusomers;
	}

	public int getExistFindCustomer() {
		return existFindCustomer;
	}

	public void setExistFindCustomer(int existFindCustomer) {
		this.existFindCustomer = existFindCustomer;
	}

	public int getExistSign() {
		return existSign;
	}

	public void setExistSign(int existSign) {
		this.existSign = existSign;
	}

	public int getExistDoneWorkflow() {
		return existDoneWorkflow;
	}

	public void setExistDoneWorkflow(int existDoneWorkflow) {
		this.existDoneWorkflow = existDoneWorkflow;
	}

	/**
	 * @return the wfQtip
	 */
	public int getWfQtip() {
		return wfQtip;
	}

	/**
	 * @param wfQtip
	 *            the wfQtip to set
	 */
	public void setWfQtip(int wfQtip) {
		this.wfQtip = wfQtip;
	}

	/**
	 * @return the newsQtip
	 */
	public int getNewsQtip() {
		return newsQtip;
	}

	/**
	 * @param newsQtip
	 *            the newsQtip to set
	 */
	public void setNewsQtip(int newsQtip) {
		this.newsQtip = newsQtip;
	}

	/**
	 * @return the emailQtip
	 */
	public int getEmailQtip() {
		return emailQtip;
	}

	/**
	 * @param emailQtip
	 *            the emailQtip to set
	 */
	public void setEmailQtip(int emailQtip) {
		this.emailQtip = emailQtip;
	}

	public int getExistDiary() {
		return existDiary;
	}

	public void setExistDiary(int existDiary) {
		this.existDiary = existDiary;
	}

	public int getExistDisk() {
		return existDisk;
	}

	public void setExistDisk(int existDisk) {
		this.existDisk = existDisk;
	}

	public int getExistNews() {
		return existNews;
	}

	public void setExistNews(int existNews) {
		this.existNews = existNews;
	}

	public int getExistAtt() {
		return existAtt;
	}

	public void setExistAtt(int existAtt) {
		this.existAtt = existAtt;
	}

	public int getExistTask() {
		return existTask;
	}

	public void setExistTask(int existTask) {
		this.existTask = existTask;
	}

	/*
	 * <p>
	 * Title: parse
	 * </p>
	 * <p>
	 * Description: 解析
	 * </p>
	 * 
	 * @param json
	 * 
	 * @throws JSONException
	 * 
	 * @see
	 * cn.lorsatix.entity.BaseEntity#parse(java.lang.String)
	 */
	@Override
	public void parse(String json) throws JSONException {
		// The three counts use optInt and fall back to 0. app_funcs and its keys use the strict
		// getters, so a missing key throws.
		try {
			JSONObject qtipJson = new JSONObject(json);
			// 顶部标签
			wfQtip = qtipJson.optInt("app_wfTodo", 0);
			newsQtip = qtipJson.optInt("app_newsNotice", 0);
			emailQtip = qtipJson.optInt("app_emailInside", 0);

			// 在线办公标签
			JSONObject app_funcs = qtipJson.getJSONObject("app_funcs");
			existEmail = app_funcs.getInt("existEmail");
			existContact = app_funcs.getInt("existContact");
			existSendWorkflow = app_funcs.getInt("existSendWorkflow");
			existTodoWorkflow = app_funcs.getInt("existTodoWorkflow");
			existNotification = app_funcs.getInt("existNotification");
			existCusomers = app_funcs.getInt("existCusomers");
			existFindCustomer = app_funcs.getInt("existFindCustomer");
			existSign = app_funcs.getInt("existSign");
			existDoneWorkflow = app_funcs.getInt("existDoneWorkflow");
			existDiary = app_funcs.getInt("existDiary");
			// existTask, existNews and existAtt are not read here, so they keep their defaults or
			// setter values.
			existDisk = app_funcs.getInt("existDisk");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
