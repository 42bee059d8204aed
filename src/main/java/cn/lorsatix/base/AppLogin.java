/*
 * Runs the login screen: it restores saved user name, password and server-address history, checks
 * the input, works out the server host and then posts the credentials on a background thread.
 * Worker threads report back through handler, where what 1 opens Main and what 2 shows a failure
 * message. After a successful login it sets a push alias built from the returned company and user
 * ids. mThread is shared between the button, the worker and handler, and acts as the marker that a
 * login request is in flight.
 */
package cn.lorsatix.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.lorsatix.app.R;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.common.URLs;
import cn.lorsatix.common.UpdateManager;
import cn.lorsatix.ui.Main;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.LoadMask;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 应用程序登录界面
 */
@SuppressLint("HandlerLeak")
public class AppLogin extends Activity {
	private EditText editUser, editPassword, editUrl;
	private CheckBox cbAuto, cbPassword;
	private ImageButton btnUrl;
	private Button btnLogin;
	private LoadMask mLoadMask; // 遮罩层
	private PopupWindow urlWindow;
	private ListView urlView;
	private ArrayAdapter<String> urlAdapter;
	private SharedPreferences data;// 用户数据
	/**
	 * Holds the address history in most-recent-first order; the popup adapter wraps this same
	 * list, so popup positions index it directly.
	 */
	private List<String> urlList = new ArrayList<String>(); // 地址记录列表
	/**
	 * Non-null while a login request thread exists; the login button does nothing until handler
	 * clears it after a failure.
	 */
	private Thread mThread;
	private Thread realIpThread;
	private String user;
	private String password;
	private String urlStr;
	private String aliasId;
	/**
	 * Runs on the UI thread and receives the results that the worker threads post: 1 for success,
	 * and 2 with a message object for failure.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 当为1时，登录成功
			if (msg.what == 1) {
				mLoadMask.dismiss();
				UIHelper.gotoActivity(AppLogin.this, Main.class);
				AppLogin.this.finish();
			} else if (msg.what == 2) {
				// 当为2时，登录失败
				String strResult = msg.obj.toString();
				// An empty server message falls back to the generic login-failure text.
				if (strResult.isEmpty()) {
					strResult = getString(R.string.login_failure);
				}
				showToast(strResult);
				// Clearing the marker lets the next button press start a new login.
				mThread = null;
				mLoadMask.dismiss();
			}
		}
	};
	private boolean isLogout;
	private boolean outDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 如果已登录，则进入主界面
		if (AppContext.isLogin()) {
			UIHelper.gotoActivity(this, Main.class);
			finish();
			return;
		}

		setContentView(R.layout.login);

		// 清除cookie
		HttpUtils.clearCookie(this);

		Intent intent = getIntent();
		// 是否退出
		isLogout = intent.getBooleanExtra("isLogout", false);
		// 登录超时
		outDate = intent.getBooleanExtra("outDate", false);

		// Views must be bound before setDefaultValue, which writes into them and may start an
		// auto-login.
		initView();

		setDefaultValue();

		// 检测更新
		UpdateManager.getInstence().checkAppUpdate(this, false);
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// 登录超时提示
		if (outDate) {
			UIHelper.showAlert(this, getString(R.string.login_out_date));
		}

		editUser = (EditText) findViewById(R.id.login_user);
		editPassword = (EditText) findViewById(R.id.login_password);
		editUrl = (EditText) findViewById(R.id.login_url);
		cbAuto = (CheckBox) findViewById(R.id.cb_auto);
		cbPassword = (CheckBox) findViewById(R.id.cb_password);
		btnUrl = (ImageButton) findViewById(R.id.btn_url);
		btnLogin = (Button) findViewById(R.id.btn_login);

		mLoadMask = new LoadMask(this);
		// 地址弹层
		btnUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built on the first click, when editUrl and btnUrl have been laid
				// out, so their summed widths are the real on-screen sizes.
				if (urlWindow == null) {
					initUrlWin();
				}
				urlWindow.showAsDropDown(editUrl, 10, -5);
				// 按钮箭头改变方向
				btnUrl.setImageDrawable(getResources().getDrawable(R.drawable.login_trans_up_arrow));
			}
		});

		// 登录事件
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mThread == null) {
					login();
				}
			}
		});
	}

	/**
	 * 设置默认值
	 */
	private void setDefaultValue() {
		data = getSharedPreferences("userInfo", MODE_PRIVATE);
		// 用户名
		editUser.setText(data.getString("userName", ""));
		// 地址记录
		try {
			// With no saved history the default "" is not valid JSON and throws JSONException; the
			// catch leaves urlList empty.
			JSONArray urlJson = new JSONArray(data.getString("urlJson", ""));
			int len = urlJson.length();
			for (int i = 0; i < len; i++) {
				String u = urlJson.optString(i);
				if (!u.isEmpty()) {
					urlList.add(urlJson.optString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 设置地址框默认值
		if (urlList.size() > 0) {
			// Entry 0 is the address from the last login, because saveLoginRecord always writes
			// the current address first.
			editUrl.setText(urlList.get(0));
		}
		// 记住密码
		if (data.getBoolean("isRememberPwd", false)) {
			cbPassword.setChecked(true);
			editPassword.setText(data.getString("passWord", ""));
			// 自动登录
			if (data.getBoolean("isAutoLogin", false)) {
				cbAuto.setChecked(true);
				// 注销不去自动登录
				if (!isLogout) {
					// Auto-login happens only when both remember-password and auto-login were
					// saved, and the screen was not opened by a logout.
					login();
				}
			}
		}
	}

	/**
	 * 初始化地址下拉层
	 */
	private void initUrlWin() {
		urlAdapter = new ArrayAdapter<String>(this, R.layout.login_url_item, urlList);

		// 获取弹出窗口的视图
		urlView = (ListView) getLayoutInflater().inflate(R.layout.login_url, null);
		// 设置视图的适配器
		urlView.setAdapter(urlAdapter);
		// 文本框大小的弹层
		urlWindow = new PopupWindow(this);
		// 载入视图
		urlWindow.setContentView(urlView);
		// 背景透明
		urlWindow.getBackground().setAlpha(0);
		// 设置下拉框的宽度
		urlWindow.setWidth(editUrl.getWidth() + btnUrl.getWidth());
		// 设置下拉框的高度
		urlWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置下拉框可聚焦
		urlWindow.setFocusable(true);
		// 设置点击边框外消失
		urlWindow.setOutsideTouchable(true);

		urlWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// 按钮箭头改变方向
				btnUrl.setImageDrawable(getResources().getDrawable(R.drawable.login_trans_down_arrow));
			}
		});
		urlView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posttion, long id) {
				editUrl.setText(urlList.get(posttion));
				urlWindow.dismiss();
			}
		});
	}

	/**
	 * 登录拦截
	 */
	private void login() {
		// The fields are copied into members so the worker threads read the values as they were at
		// the moment of the click.
		urlStr = editUrl.getText().toString();
		user = editUser.getText().toString();
		password = editPassword.getText().toString();
		// 验证输入
		if (user.isEmpty()) {
			showToast(getString(R.string.login_user_is_empty));
		} else if (password.isEmpty()) {
			showToast(getString(R.string.login_password_is_empty));
		} else if (urlStr.isEmpty()) {
			showToast(getString(R.string.login_url_is_empty));
		} else {
			// The mask stays up until handler dismisses it, or until the URL parse error below
			// dismisses it.
			mLoadMask.show();
			// 保存登录记录
			saveLoginRecord();
			URL requestUrl;
			String tmpUrl = urlStr.replaceAll("/m.php$", "");
			if (tmpUrl.indexOf("http://") != 0) {
				tmpUrl = "http://" + tmpUrl;
			}
			try {
				requestUrl = new URL(tmpUrl);
				// 判断输入的地址是否是*.cnoa.co结尾的，是则视为外网IP
				String host = requestUrl.getHost();
				Pattern p = Pattern.compile("\\.cnoa\\.co$");
				Matcher m = p.matcher(host);
				// Hosts that match the suffix pattern are not used directly; their real address is
				// fetched first from the "/i" path.
				if (m.find()) {
					this.getRealIp(tmpUrl + "/i");
				} else {
					// 保存IP
					URLs urls = new URLs();
					// java.net.URL returns -1 for the port when the address has none, and that -1
					// is what gets stored.
					urls.setHost(host, requestUrl.getPort(), requestUrl.getPath());
					SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("host", host);
					editor.putInt("port", requestUrl.getPort());
					editor.putString("path", requestUrl.getPath());
					editor.commit();
					AppContext.getInstance().setUrls(urls);
					requestLogin();
				}
			} catch (MalformedURLException e) {
				mLoadMask.dismiss();
				showToast(getString(R.string.input_url_error));
			}
		}
	}

	/**
	 * 获取真实IP
	 */
	private void getRealIp(final String tmpUrl) {
		// The response body of the lookup is parsed as a URL; the parsed host, port and path
		// replace the typed address, and then requestLogin runs from this thread.
		realIpThread = new Thread() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				String response = http.getRequest(AppLogin.this, tmpUrl);
				try {
					URL url = new URL(response);
					URLs urls = new URLs();
					urls.setHost(url.getHost(), url.getPort(), url.getPath());
					SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("host", url.getHost());
					editor.putInt("port", url.getPort());
					editor.putString("path", url.getPath());
					editor.commit();
					AppContext.getInstance().setUrls(urls);
					// 登录请求
					requestLogin();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// A response that is not a URL is reported as failure code 2 with the real-IP
					// error text.
					handler.obtainMessage(2, getString(R.string.login_real_ip_error)).sendToTarget();
				}
			}
		};
		realIpThread.start();
	}

	/**
	 * 登录请求
	 */
	private void requestLogin() {
		mThread = new Thread() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.addParam("userName", user);
				http.addParam("passWord", password);
				http.addParam("loginSubmit", "1");
				// 验证返回信息
				String strResult = http.postRequest(AppLogin.this, AppContext.getInstance().getUrls().LOGIN_VALIDATE_HTTP);
				try {
					JSONObject jsonObject = new JSONObject(strResult);

					// A reply with no "user" object throws JSONException and is handled as a plain
					// login failure.
					JSONObject User = jsonObject.getJSONObject("user");
					String uid = User.optString("uid", "");
					String companyId = User.optString("companyId", "");
					int nopush = jsonObject.optInt("nopush");

					// The alias joins the two ids with an underscore, so companyId "12" and uid
					// "34" give "12_34"; missing ids become empty strings.
					aliasId = companyId + "_" + uid;
					Log.e("AppLogin-aliasId", aliasId);

					// Boolean.valueOf is true only for "true" (case-insensitive); any other value,
					// or a missing one, counts as failure.
					Boolean success = Boolean.valueOf(jsonObject.optString("success", "false"));
					// true 为登录成功
					if (success) {
						// 设置已登录
						AppContext.setLogin(true);
						// 保存cookie
						HttpUtils.saveCookie(AppLogin.this);
						// 设置极光推送别名
						JPushInterface.setAlias(AppLogin.this, aliasId, mAliasCallback);

						// The nopush flag, where 1 means stop, decides whether pushes are paused
						// or resumed for this session.
						if (nopush == 1) {
							// 停止推送
							JPushInterface.stopPush(getApplicationContext());
						} else {
							// 恢复推送
							JPushInterface.resumePush(getApplicationContext());
						}

						handler.obtainMessage(1).sendToTarget();
					} else {
						// The server's "msg" is shown when present, otherwise the generic failure
						// text.
						String msg = jsonObject.optString("msg", getString(R.string.login_failure));
						handler.obtainMessage(2, msg).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(2, getString(R.string.login_failure)).sendToTarget();
				}
			}
		};
		mThread.start();
	}

	/**
	 * 保存登录记录
	 */
	private void saveLoginRecord() {
		// 用户名
		data.edit().putString("userName", user).commit();
		// 密码，只在记住密码时保存
		data.edit().putString("passWord", cbPassword.isChecked() ? password : "").commit();
		// 地址
		data.edit().putString("url", urlStr).commit();
		// 记住密码
		data.edit().putBoolean("isRememberPwd", cbPassword.isChecked()).commit();
		// 自动登录
		data.edit().putBoolean("isAutoLogin", cbAuto.isChecked()).commit();
		// 地址记录列表
		Iterator<String> urlIter = urlList.iterator();
		// i counts the older entries written, so at most three addresses are saved, the current
		// one included. For example, current "b" with the list [a, b, c, d] gives [b, a, c].
		int i = 0;
		JSONStringer urlJson = new JSONStringer();
		try {
			urlJson.array();
			urlJson.value(urlStr);
			// 最多保存三条记录
			while (urlIter.hasNext() && i != 2) {
				String u = urlIter.next();
				// Skipping the current address keeps it from appearing twice.
				if (!urlStr.equals(u)) {
					urlJson.value(u);
					i++;
				}
			}
			urlJson.endArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		data.edit().putString("urlJson", urlJson.toString()).commit();
	}

	private final static int MSG_SET_ALIAS = 1001;
	private final static int MSG_SET_TAGS = 1002;

	/**
	 * Code 0 means success. Code 6002 (timeout) schedules one retry through mHandler after 60 s,
	 * but only while a network is connected; other codes are only logged.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				// 延迟 60 秒来调用 Handler 设置别名
				if (isConnected(getApplicationContext())) {
				    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
				}
				break;
			default:
				logs = "Failed with errorCode = " + code;
			}
			Log.e("AppLogin-logs", logs);
		}
	};
	/**
	 * Retries the alias with null tags using the same callback, so another timeout schedules
	 * another delayed retry.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
				break;
			case MSG_SET_TAGS:
				break;
			}
		}
	};
	
	/**
     * 网络验证
     * @param context
     * @return
     */
    public static boolean isConnected(Context context){
        // Returns true only when an active network exists and reports itself as connected.
        ConnectivityManager conn=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
        NetworkInfo info=conn.getActiveNetworkInfo();
        return (info!=null && info.isConnected());
    }

	/**
	 * 提示信息
	 * 
	 * @param msg
	 */
	private void showToast(String msg) {
		// 为空显示通用网络异常
		UIHelper.showToast(this, msg.isEmpty() ? getString(R.string.app_network_exception) : msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		 // The push library is told about each resume and pause of this Activity.
		 JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		 JPushInterface.onPause(this);
	}

}
