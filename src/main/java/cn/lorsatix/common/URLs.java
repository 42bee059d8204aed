/*
 * Holds every server endpoint as a public string field, all filled by setHost from one host, port
 * and path. setHost first builds the base address and the m.php entry point, and then each
 * endpoint as that entry point plus a query of the form app, func, action, task via api. Every
 * field is null until setHost runs, and each call of setHost overwrites all of them, so it must
 * run before any field is read.
 */
package cn.lorsatix.common;

/**
 * 服务器接口地址, 全部由 setHost 按服务器地址生成
 */
public class URLs {
	/**
	 * Other code puts relative paths straight after this value, so those paths must begin with
	 * "/".
	 */
	public String URL_API_HOST;		// http://host[:port]/path, 末尾无 "/"
	public String URL_API_INDEX;	// 接口入口 m.php

	// 登录
	public String LOGIN_VALIDATE_HTTP;
	public String LOGOUT_VALIDATE_HTTP;
	public String GET_QTIP;
	public String UPDATE_VERSION;
	// 流程
	public String WF_SORT_LIST;
	public String WF_NEW_LIST;
	public String WF_TODO_LIST;
	public String GET_FLOW_LIST;
	public String WF_FORM_INFO;
	public String WF_NEXT_STEP_NEW;
	public String WF_NEXT_STEP_TODO;
	public String WF_ACTION_NEW_SEND;
	public String WF_ACTION_TODO_SEND;
	public String WF_ACTION_REJECT;
	public String GET_SELECTOR;
	public String GET_SELECTED_DATA;
	public String SELECTSTARTENDTIME;
	// 附件
	public String UPLOAD_FILE;
	public String UPLOAD_FILE_IMAGE;
	// 邮件
	public String EMAIL_INBOX;
	public String EMAIL_INFO;
	public String EMAIL_REPLY_LOAD;
	public String EMAIL_SEND;
	// 通讯录
	public String MY_ADDR_BOOK_INFO;
	public String INSIDE_ADDR_BOOK_INFO;
	public String COMMON_ADDR_BOOK_INFO;
	// 公告
	public String NEWS_LIST;
	public String NEWS_INFO;
	// 客户
	public String MY_CUSTOMERS;
	public String MY_CUSTOMERS_DETAILS;
	public String GET_CUSTOMERS_SID;
	public String GET_CUSTOMERS_DEGREE;
	public String GET_FOLLOW_TYPE;
	public String GET_LINKMAN;
	public String ADD_CUSTOMERS;
	public String UPDATA_CUSTOMERS;
	public String ADD_LINKMAN;
	public String UPDATA_LINK_MAN;
	public String ADD_FOLLOW_INFO;
	public String GET_FOLLOW_INFO_DETAILS;
	public String DELETE_CUSTOMERS;
	public String TRANSFER_CUSTOMERS;
	public String RELEASE_CUSTOMERS;
	public String RECEIVING_CUSTOMERS;
	public String SEARCH_CUSTOMERS;
	public String GET_NEAR_CUSTOMERS;
	// 签到
	public String GET_REGISTRATION_CUSTOMERS;
	public String SIGN_IN;
	public String SIGN_OUT;
	// 日志, 网盘, 任务, 考勤, 新闻
	public String MY_DIARY;
	public String MY_DISK;
	public String MY_TASK;
	public String ATT;
	public String NEWS2;

	/**
	 * 按服务器地址生成全部接口地址
	 * @param host 主机
	 * @param port 端口, 小于等于0时不写
	 * @param path 路径, 如 "", "/oa" 或 "/oa/"
	 */
	public void setHost(String host, int port, String path) {
		// Null is treated as an empty path.
		if (path == null) path = "";
		while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		URL_API_HOST = "http://" + host + (port > 0 ? ":" + port : "") + path;
		// The base address must be set before this line, and this line before the api calls below,
		// because each builds on the last.
		URL_API_INDEX = URL_API_HOST + "/m.php";

		// Yields the entry point followed by "?app=user&func=login&action=default&task=login".
		LOGIN_VALIDATE_HTTP = api("user", "login", "default", "login");
		LOGOUT_VALIDATE_HTTP = api("user", "login", "default", "logout");
		GET_QTIP = api("main", "qtip", "default", "getQtip");
		UPDATE_VERSION = api("main", "version", "default", "getVersion");

		WF_SORT_LIST = api("wf", "flow", "new", "getSortList");
		WF_NEW_LIST = api("wf", "flow", "new", "getFlowList");
		WF_TODO_LIST = api("wf", "flow", "todo", "getTodoList");
		// Despite its name, GET_FLOW_LIST points at the done list.
		GET_FLOW_LIST = api("wf", "flow", "done", "getDoneList");
		WF_FORM_INFO = api("wf", "flow", "use", "getFormInfo");
		WF_NEXT_STEP_NEW = api("wf", "flow", "new", "getNextStep");
		WF_NEXT_STEP_TODO = api("wf", "flow", "todo", "getNextStep");
		WF_ACTION_NEW_SEND = api("wf", "flow", "new", "send");
		WF_ACTION_TODO_SEND = api("wf", "flow", "todo", "send");
		WF_ACTION_REJECT = api("wf", "flow", "todo", "reject");
		GET_SELECTOR = api("main", "selector", "default", "getSelector");
		GET_SELECTED_DATA = api("main", "selector", "default", "search");
		SELECTSTARTENDTIME = api("wf", "flow", "use", "getDays");

		UPLOAD_FILE = api("main", "upload", "default", "uploadFile");
		UPLOAD_FILE_IMAGE = api("main", "upload", "default", "uploadImage");

		EMAIL_INBOX = api("communication", "email", "inbox", "getList");
		EMAIL_INFO = api("communication", "email", "inbox", "getInfo");
		EMAIL_REPLY_LOAD = api("communication", "email", "inbox", "getReply");
		EMAIL_SEND = api("communication", "email", "send", "send");

		MY_ADDR_BOOK_INFO = api("user", "addressbook", "default", "getMyInfo");
		INSIDE_ADDR_BOOK_INFO = api("user", "addressbook", "default", "getInsideInfo");
		COMMON_ADDR_BOOK_INFO = api("user", "addressbook", "default", "getOutsideInfo");

		NEWS_LIST = api("communication", "news", "default", "getList");
		NEWS_INFO = api("communication", "news", "default", "getInfo");

		MY_CUSTOMERS = api("crm", "customer", "my", "getList");
		MY_CUSTOMERS_DETAILS = api("crm", "customer", "my", "getInfo");
		GET_CUSTOMERS_SID = api("crm", "customer", "default", "getSort");
		GET_CUSTOMERS_DEGREE = api("crm", "customer", "default", "getDegree");
		GET_FOLLOW_TYPE = api("crm", "follow", "default", "getType");
		GET_LINKMAN = api("crm", "linkman", "default", "getList");
		ADD_CUSTOMERS = api("crm", "customer", "my", "add");
		UPDATA_CUSTOMERS = api("crm", "customer", "my", "update");
		ADD_LINKMAN = api("crm", "linkman", "default", "add");
		UPDATA_LINK_MAN = api("crm", "linkman", "default", "update");
		ADD_FOLLOW_INFO = api("crm", "follow", "default", "add");
		GET_FOLLOW_INFO_DETAILS = api("crm", "follow", "default", "getInfo");
		DELETE_CUSTOMERS = api("crm", "customer", "my", "delete");
		TRANSFER_CUSTOMERS = api("crm", "customer", "my", "transfer");
		RELEASE_CUSTOMERS = api("crm", "customer", "my", "release");
		RECEIVING_CUSTOMERS = api("crm", "customer", "search", "receive");
		SEARCH_CUSTOMERS = api("crm", "customer", "search", "getList");
		GET_NEAR_CUSTOMERS = api("crm", "customer", "near", "getList");

		GET_REGISTRATION_CUSTOMERS = api("crm", "sign", "default", "getCustomers");
		SIGN_IN = api("crm", "sign", "default", "signIn");
		SIGN_OUT = api("crm", "sign", "default", "signOut");

		// These five endpoints all use action "default" and task "index".
		MY_DIARY = api("diary", "diary", "default", "index");
		MY_DISK = api("disk", "disk", "default", "index");
		MY_TASK = api("task", "task", "default", "index");
		ATT = api("att", "att", "default", "index");
		NEWS2 = api("news", "news", "default", "index");
	}

	/**
	 * Joins the four values without URL encoding, so they must already be safe in a query string.
	 */
	private String api(String app, String func, String action, String task) {
		return URL_API_INDEX + "?app=" + app + "&func=" + func + "&action=" + action + "&task=" + task;
	}
}
