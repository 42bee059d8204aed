/*
 * Application subclass that, on creation, installs the app's uncaught-exception handler and starts
 * the push library, the map SDK, the image loader and crash reporting. It exposes itself through a
 * static instance. It also keeps a static login flag and a lazily built URLs object filled from
 * the "login" shared preferences. logout asks the server on a worker thread and passes the answer
 * to a handler, which either returns to the login screen or shows an alert.
 */
package cn.lorsatix.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import cn.lorsatix.app.R;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.common.URLs;
import cn.lorsatix.utils.HttpUtils;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONException;
import org.json.JSONObject;

@ReportsCrashes(
		formKey = "", 
		formUri = "http://crashlog.example/api/androidLog/log.php",
		customReportContent = { ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.STACK_TRACE, 
								ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PACKAGE_NAME, 
								ReportField.USER_CRASH_DATE })
public class AppContext extends Application {
	public static final int LIST_LIMIT = 15;
	private static AppContext sInstance;	// 单实例app
	private URLs urls;
	private static boolean login = false;		// 是否登录
	
	/**
	 * 获取URL实体
	 */
	public synchronized URLs getUrls() {
		// Built on first call from the "login" preferences, defaulting to "", 0 and "". The result
		// is cached until setUrls replaces it.
		if (this.urls == null) {
			this.urls = new URLs();
			SharedPreferences prefer = getSharedPreferences("login", MODE_PRIVATE);
			this.urls.setHost(prefer.getString("host", ""), prefer.getInt("port", 0), prefer.getString("path", ""));
		}
		return this.urls;
	}
	
	/**
	 * 设置URL实体
	 */
	public void setUrls(URLs urls) {
		this.urls = urls;
	}

	@Override
	public void onCreate() {
		// 程序创建的时候执行
		super.onCreate();
		// Installed before the other initializers run, so their failures reach the app's own
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
		JPushInterface.setDebugMode(true); 	// 开启日志
		JPushInterface.init(this);     		// 初始化 JPush
		SDKInitializer.initialize(this);	// 百度地图api
		
		// Assigned only after the initializers, so getInstance returns null while they run.
		sInstance = this;		// 单实例
		login = false;			// 登录状态
		initImageLoader(getApplicationContext());
		// 初始化acra, 发生崩溃异常后将向指定web发送崩溃信息
        ACRA.init(this);
	}
	
	public static synchronized AppContext getInstance() {
		return sInstance;
	}
	
	public static void setLogin(boolean islogin){
		AppContext.login = islogin;
	}
	
	public static boolean isLogin() {
		return login;
	}
	/**
	 * 用户注销
	 */
	public static void logout(final Context context) {
		// Created on the calling thread, so logout must be called from a thread with a Looper,
		// normally the main thread.
		final Handler logoutHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					login = false;		// 用户状态为未登录
					Intent intent = new Intent(context, AppLogin.class);
					intent.putExtra("isLogout", true);
					context.startActivity(intent);			// 重新打开登录界面
					// The login screen is started before every tracked activity is finished, and
					// it receives isLogout so it can tell this case apart.
					AppManager.getAppManager().finishAllActivity();
				}else if (msg.what == 2){
					UIHelper.showAlert(context, context.getString(R.string.logout_failure));
				}
			}
		};
		Thread thread = new Thread(){
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				// Reads the urls field directly, so getUrls or setUrls must have run before logout
				// is called.
				String json = http.getRequest(context, AppContext.getInstance().urls.LOGOUT_VALIDATE_HTTP);		// 返回的json, 用户判断是否注销成功
				try {
					JSONObject jsonObject = new JSONObject(json);
					// Only an explicit true "isLogout" counts as success. A false or missing key,
					// or unparsable JSON, falls through to message 2.
					if (jsonObject.optBoolean("isLogout", false)) {
						logoutHandler.sendEmptyMessage(1);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				logoutHandler.sendEmptyMessage(2);
			}
		};
		thread.start();

	}
	
	/**
	 * 初始化图片显示库
	 */
	public static void initImageLoader(Context context){
		// Runs loader threads below normal priority and keeps one size per image in memory. Disk
		// file names are MD5 hashes, and queued loads run LIFO, so the most recently requested
		// images load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        		.threadPriority(Thread.NORM_PRIORITY-2)
        		.denyCacheImageMultipleSizesInMemory()
        		.discCacheFileNameGenerator(new Md5FileNameGenerator())
        		.tasksProcessingOrder(QueueProcessingType.LIFO)
        		.build();
        ImageLoader.getInstance().init(config);
	}
}
