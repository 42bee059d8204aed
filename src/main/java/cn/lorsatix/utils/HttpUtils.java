/*
 * Wraps Apache HttpClient for the app's requests. Each instance collects form parameters through
 * addParam and sends them with postRequest, or makes a plain GET with getRequest, over one static
 * thread-safe client that all instances share. Both request methods attach a User-Agent and the
 * cookie string kept in appCookie and the app config. A missing network, a non-200 status, an
 * empty body or an exception becomes a JSON string with success false, and each returned body goes
 * through isLogout, which forces re-login when the server reports isLogin false. postImage uploads
 * a file on its own short-lived client.
 */
package cn.lorsatix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppConfig;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.base.AppLogin;
import cn.lorsatix.base.AppManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	public static final int MSG_SUCCESS = 1;// 获取目标数据
	public static final int MSG_FAILURE = 2;// 网络异常
	public static final int MSG_NO_NETWORK = 3;// 无可用网络

	/**
	 * Both timeouts are in milliseconds, so 20 * 1000 is 20 seconds; they are applied only to the
	 * shared client, not to the one postImage creates.
	 */
	private static final int TIMEOUT_CONNECTION = 20 * 1000;// 连接超时
	private static final int TIMEOUT_SOCKET = 20 * 1000;// socket超时

	/**
	 * Static, so every instance shares this cookie string; when it is null or empty, getCookie
	 * reloads it from the app config.
	 */
	private static String appCookie;// 保存cookie
	private static String appUserAgent;// 保存userAgent
	/**
	 * Per instance, so only this instance's postRequest sends these parameters; nothing here
	 * clears the list, so each later postRequest on the same instance sends every parameter added
	 * so far.
	 */
	private List<BasicNameValuePair> requestParams;// 保存请求参数
	/**
	 * Used as the client's content charset and as the form-encoding charset in postRequest.
	 */
	private static String httpCode = HTTP.UTF_8;// 设置http的编码，utf-8或gbk
	
	/**
	 * Created by the first constructor call and then reused by every instance, so its cookie store
	 * carries the session across requests.
	 */
	public static DefaultHttpClient httpClient = null;// 请求client，存储session用
	
	public HttpUtils() {
		this.requestParams = new ArrayList<BasicNameValuePair>();// 创建参数列表
		// Must run before any request, since getRequest, postRequest and saveCookie use the static
		// client without checking it.
		setHttpClient();
	}

	/**
	 * 设置httpClient
	 */
	private void setHttpClient() {

		// Only the first instance builds the client; later constructor calls keep the existing
		// one.
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();

			//HTTP 协议版本 1.1
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			//设定编码
			HttpProtocolParams.setContentCharset(params, httpCode);
			
			// With this set, requests that carry a body send Expect: 100-continue and wait for the
			// server's go-ahead before sending the entity.
			HttpProtocolParams.setUseExpectContinue(params, true);
			
			//连接超时
			ConnManagerParams.setTimeout(params, 1 * 1000);
			//连接超时
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
			//请求超时
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
			
			// 轮询、检查更新和界面的请求会同时进行, 连接管理须线程安全
			SchemeRegistry schReg = new SchemeRegistry();
			// Ports 80 and 443 are registered, so plain and TLS URLs both go through the same
			// pooled connection manager.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// The thread-safe manager lets requests from several threads share this one client.
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schReg), params);
		}
	}

	/**
	 * 清除cookie信息
	 * 
	 * @param context
	 */
	public static void clearCookie(Context context) {
		// Resets the in-memory copy, the stored config value and the client's own cookie store, so
		// none of them keeps the old session.
		appCookie = "";
		AppConfig.getAppConfig(context).remove("cookie");
		if (httpClient != null) {
			//清除cookie
			httpClient.getCookieStore().clear();
		}
	}

	/**
	 * 获取cookie
	 * 
	 * @param context
	 * @return
	 */
	public static String getCookie(Context context) {
		// Falls back to the stored value when the in-memory copy is missing, for example in a new
		// process where the static field starts as null.
		if (appCookie == null || appCookie == "") {
			appCookie = AppConfig.getAppConfig(context).get("cookie");
		}
		return appCookie;
	}
	
	/**
	 * 保存cookie
	 * @param context
	 */
	public static void saveCookie(Context context) {
		// Reads the shared client directly, so an HttpUtils must have been constructed first.
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		StringBuffer sb = new StringBuffer();
		int len = cookies.size();
		for (int i = 0; i < len; i++) {
			final Cookie cookie = cookies.get(i);
			String cookieName = cookie.getName();
			String cookieValue = cookie.getValue();
			// Cookies with an empty name or value are skipped; each kept cookie is appended as
			// name=value;, so a=1 and b=2 give a=1;b=2;.
			if (!cookieName.isEmpty() && !cookieValue.isEmpty()) {
				sb.append(cookieName + "=");
				sb.append(cookieValue + ";");
			}
		}
		// The result replaces both the static copy and the config value that getCookie reads.
		appCookie = sb.toString();
		//保存cookie到config配置中
		AppConfig.getAppConfig(context).set("cookie", appCookie);
		
	}

	/**
	 * 获取userAgent信息
	 * 
	 * @return
	 */
	private String getUserAgent() {
		// Built once and cached statically, so every instance sends the same string.
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("CNOA");
			PackageInfo packageInfo = ContextUtils.getPackageInfo();
			// Adding a String to the char makes this String concatenation, so versionName 2.1 and
			// versionCode 21 append /2.1_21.
			ua.append('/' + packageInfo.versionName + '_' + packageInfo.versionCode);// app版本信息
			ua.append("/Android");// 手机系统平台
			ua.append('/' + Build.VERSION.RELEASE);// 手机系统版本
			ua.append('/' + Build.MODEL);// 手机型号
			
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	/**
	 * 向请求参数数组，添加要发送的参数
	 * 
	 * @param key
	 * @param obj
	 */
	public void addParam(String key, Object obj) {
		// String.valueOf turns numbers into text and null into the text null, so addParam("page",
		// 2) sends page=2.
		requestParams.add(new BasicNameValuePair(key, String.valueOf(obj)));
	}
	
	/**
	 * get请求方式
	 * @param context
	 * @param url
	 */
	public String getRequest(Context context, String url) {
		String result;
		if (!ContextUtils.isNetworkConnected())
			result = createResponse(context.getString(R.string.app_no_network));
		else {
			HttpGet get = new HttpGet(url);
			get.setHeader("Connection", "Keep-Alive");
			get.setHeader("User-Agent", getUserAgent());
			// The stored cookie string is sent by hand, alongside any cookies the client's own
			// store adds.
			get.setHeader("Cookie", getCookie(context));

			try {
				HttpResponse resp = httpClient.execute(get);
				// Only a 200 with a body returns the server text; any other status, a null entity
				// or an exception falls through to createResponse("").
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = resp.getEntity();
					if (entity != null) {
						result = EntityUtils.toString(entity);
						// Checked before returning, so an expired session is caught on each
						// successful reply.
						isLogout(result);
						return result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Produces a failure JSON with an empty msg, {"success":false,"msg":""}.
			result = createResponse("");
		}
		return result;
	}

	/**
	 * 向服务器发送post请求
	 * @param context
	 * @param url
	 */
	public String postRequest(Context context, String url) {
		String result;
		if (!ContextUtils.isNetworkConnected())
			result = createResponse(AppContext.getInstance().getResources().getString(R.string.app_no_network));
		else {
			HttpPost post = new HttpPost(url);
			post.setHeader("Connection", "Keep-Alive");
			post.setHeader("User-Agent", getUserAgent());
			post.setHeader("Cookie", getCookie(context));

			try {
				// Sends every parameter collected so far, form-encoded in httpCode.
				post.setEntity(new UrlEncodedFormEntity(requestParams, httpCode));// 设置参数
				
				HttpResponse resp = httpClient.execute(post);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Only a successful POST copies cookies to WebView; this does not update
					// appCookie or the config, which needs saveCookie.
					saveSession(httpClient, context);//保存session到cookie
					HttpEntity entity = resp.getEntity();
					if (entity != null) {
						result = EntityUtils.toString(entity);//获取服务端返回值
						isLogout(result);
						return result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = createResponse("");
		}
		return result;
		
		
	}
	
	/**
	 * 将client的cookie同步到WebView的CookieManager
	 * @param client
	 * @param context
	 */
	private void saveSession(HttpClient client, Context context) {
		try {
			// postRequest passes the shared DefaultHttpClient, which is what makes this cast hold.
			CookieStore mCookieStore = ((DefaultHttpClient) client).getCookieStore();
			List<Cookie> cookies = mCookieStore.getCookies();
			if (cookies.size() > 0) {
				// createInstance has to run before CookieSyncManager.getInstance() can be used
				// below.
				CookieSyncManager.createInstance(context);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				for (int i = 0; i < cookies.size(); i++) {
					System.out.println("保存的cookie" + cookies.get(i).getName());
					// Each cookie is set under its own domain as name=value;domain=..., and sync
					// runs after each one.
					String cookieString = cookies.get(i).getName() + "=" + cookies.get(i).getValue() + ";domain=" + cookies.get(i).getDomain();
				       cookieManager.setCookie(cookies.get(i).getDomain(), cookieString);
				       CookieSyncManager.getInstance().sync();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 创建一个返回结果
	 * @param msg
	 * @return
	 */
	private String createResponse(String msg) {
		// success is always false here, so this only reports failures; if put fails, an empty
		// string is returned instead.
		JSONObject response = new JSONObject();
		String s = "";
		try {
			response.put("success", false);
			response.put("msg", msg);
		} catch (JSONException e) {
			return s;
		}
		s = response.toString();
		return s;
	}
	
	/**
	 * 判断是否需要重新登录
	 */
	private void isLogout(String response) {
		try {
			// A body that is not a JSON object throws JSONException, which is only logged, so such
			// replies never force a logout.
			JSONObject result = new JSONObject(response);
			// A missing isLogin counts as logged in; only an explicit false forces re-login.
			boolean isLogin = result.optBoolean("isLogin",true);
			if (!isLogin) {
				// Marks the app logged out, opens the login screen from the current activity with
				// outDate set to true, then finishes every activity through AppManager.
				Context ctx = AppManager.getAppManager().currentActivity();
				AppContext.setLogin(false);
				Intent intent = new Intent(ctx, AppLogin.class);
				intent.putExtra("outDate", true);
				ctx.startActivity(intent);
				AppManager.getAppManager().finishAllActivity();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 上传图片文件
	 * @param pathToOurFile
	 * @param urlServer
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException 
	 */
	public ArrayList<String> postImage(String pathToOurFile, String urlServer) throws ClientProtocolException, IOException, JSONException {
		
		// A fresh client rather than the shared one, so no stored cookies, User-Agent or shared
		// timeouts apply; it is shut down before returning.
		HttpClient httpclient = new DefaultHttpClient();
	    httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

	    HttpPost httppost = new HttpPost(urlServer);
	    File file = new File(pathToOurFile);

	    // 文件名按UTF-8发送, 同FileUploadMultipartEntity
	    MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
	    ContentBody cbFile = new FileBody(file);
	    // The server receives the file under the form field upload_file.
	    mpEntity.addPart("upload_file", cbFile);


	    httppost.setEntity(mpEntity);
	    System.out.println("executing request " + httppost.getRequestLine());
	    // This method makes no network check and no status check, and IO errors propagate to the
	    // caller.
	    HttpResponse response = httpclient.execute(httppost);
	    HttpEntity resEntity = response.getEntity();

	    System.out.println(response.getStatusLine());
	    ArrayList<String> requestList = new ArrayList<String>();
	    if (resEntity != null) {
	      String json = EntityUtils.toString(resEntity, "utf-8");
	      Log.e("json", json);
	      try {
	    	  JSONObject result = new JSONObject(json);
	    	  // success is read as text, so a boolean true and the string "true" both pass; on
	    	  // success the list holds success then id, otherwise only msg.
	    	  String isSuccess = result.getString("success");
	    	  if ("true".equals(isSuccess)) {
	    		  requestList.add(result.getString("success"));
	    		  requestList.add(result.getString("id"));
	    	  }else{
	    		  requestList.add(result.getString("msg"));
	    	  }
			
	    	  Log.e("requestList", requestList.toString());
	      } catch (Exception e) {
	    	  e.printStackTrace();
		}
	    }
	    
	    if (resEntity != null) {
	      // Reads any remaining content so the connection is released before shutdown.
	      resEntity.consumeContent();
	    }

	    httpclient.getConnectionManager().shutdown();
	    return requestList;
	}
	
}
