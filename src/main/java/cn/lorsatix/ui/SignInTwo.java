/*
 * Records a sign-in visit: the screen collects a note, three spinner choices and uploaded
 * attachments, then posts them with the cached location to the sign-in URL. Location comes from
 * the static AddressInfo cache; only when no address is cached does it start a LocationClient,
 * whose listener fills that cache from the first fix. Each attachment upload runs on its own
 * thread and hands its server id back through a Handler into the static idsList, which MyTask
 * later sends as repeated attach[] parameters. On success the list is cleared and the app returns
 * to RegistrationSigningOut.
 */
package cn.lorsatix.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AddressInfo;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInTwo extends UploadBaseActivity {

	/**
	 * Tapping this layout captures the note text and starts the sign-in request.
	 */
	private LinearLayout ll_sign_in;
	/**
	 * Current sign-in request, kept so a repeated tap can cancel one that is still running.
	 */
	private MyTask mTask;
	/**
	 * Static, so attachment ids outlive this screen and are shared by every instance; it is
	 * cleared when a new record screen starts, on a successful sign-in and when the nav button is
	 * pressed, so ids from an abandoned visit are not posted with the next sign-in.
	 */
	public static ArrayList<String> idsList = new ArrayList<String>();
	private EditText et_content;

	/**
	 * Copied from et_content on the UI thread when the button is tapped, then read by MyTask on
	 * its background thread.
	 */
	private String content;

	private double jingdu;

	LocationClient mLocClient;
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Cleared by the first non-null fix so later periodic fixes do not overwrite the cached
	 * location.
	 */
	boolean isFirstLoc = true;
	private double weidu = -1;
	private String address = "1";

	private NavBar mNavBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_two);
		// Only a fresh start clears the list; a screen recreated from saved state keeps the ids of
		// attachments already uploaded.
		if (savedInstanceState == null) {
			idsList.clear();
		}

		mNavBar = new NavBar(this);
		mNavBar.setTitle("签到-记录");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(SignInTwo.this, RegistrationSigningOut.class);
				idsList.clear();
			}
		});

		mLoadMask.show();

		initView();
		loadLinkManData();
		loadSortData();
		loadDegreeData();

		// A cached address from an earlier fix is reused and no client is created, so mLocClient
		// stays null and onDestroy skips stopping it.
		if (TextUtils.isEmpty(AddressInfo.my_address)) {
			initLocation();
		} else {
			address = AddressInfo.my_address;
		}

	}

	/**
	 * Registers the listener, applies the options and starts the client; the scan span keeps it
	 * reporting until onDestroy stops it, though the listener stores only the first fix.
	 */
	private void initLocation() {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);

		LocationClientOption option = new LocationClientOption();
		option.setProdName("Compass");
		option.setOpenGps(true); // 打开GPS
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all");
		option.setScanSpan(300000); // 设置发起定位请求的间隔时间为5分钟
		option.setPriority(1); // 设置定位模式
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 退出时销毁定位
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}

	private void initView() {
		et_content = (EditText) findViewById(R.id.et_content);

		sp_linkman = (Spinner) findViewById(R.id.sp_linkman);
		sp_sid = (Spinner) findViewById(R.id.sp_sid);
		sp_degree = (Spinner) findViewById(R.id.sp_degree);

		ll_sign_in = (LinearLayout) findViewById(R.id.ll_sign_in);
		ll_sign_in.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content = et_content.getText().toString();
				loadData();
			}
		});

		h_ll_1 = (LinearLayout) findViewById(R.id.h_ll_1);
		addImageView();

	}

	/**
	 * Shows the mask, runs the HTTP post on a new thread and reports back through a Handler
	 * created here, which binds to the calling thread's looper so the toasts and view changes run
	 * on that thread.
	 */
	@Override
	protected void uploadImage(final int type, final String pathToOurFile,
			final String urlServer) {
		mLoadMask.show();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mLoadMask.dismiss();
				switch (msg.what) {
				case 1:
					// The id is queued for the sign-in request, the filled slot is made
					// unclickable and addImageView appends a new empty slot; any type other than 1
					// also gets the file icon.
					String id = (String) msg.obj;
					idsList.add(id);
					imageView.setClickable(false);
					if (1 == type) {
						addImageView();
						Toast.makeText(SignInTwo.this, "图片上传成功", Toast.LENGTH_SHORT).show();
					} else {
						imageView.setBackgroundResource(R.drawable.khxq_2_file);
						addImageView();
						Toast.makeText(SignInTwo.this, "文件上传成功", Toast.LENGTH_SHORT).show();
					}

					break;
				case 2:

					if (1 == type) {
						Toast.makeText(SignInTwo.this, "图片上传失败，请稍后再试", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(SignInTwo.this, "文件上传失败，请稍后再试", Toast.LENGTH_SHORT)
								.show();
					}

					break;
				case 3:
					if (1 == type) {
						Toast.makeText(SignInTwo.this, "图片上传失败，请稍后再试", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(SignInTwo.this, "文件上传失败，请稍后再试", Toast.LENGTH_SHORT)
								.show();
					}
					break;
				}

			}

		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				HttpUtils http = new HttpUtils();
				// 执行文件上传
				try {
					ArrayList<String> requestList = http.postImage(
							pathToOurFile, urlServer);
					// The reply counts as success only when it has at least two entries and the
					// first is "true"; the second is the attachment id. For example ["true", "57"]
					// sends what 1 with "57", while ["false"] sends what 2.
					if (requestList.size() > 1 && "true".equals(requestList.get(0))) {
						msg.what = 1;
						msg.obj = requestList.get(1);
					} else {
						msg.what = 2;
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If postImage throws, msg.what keeps its default 0, which matches no case, so the
				// handler only dismisses the mask.
				handler.sendMessage(msg);
			};
		}.start();

	}

	/**
	 * Cancels an unfinished earlier request before starting a new one; a cancelled AsyncTask does
	 * not run onPostExecute, so only the latest tap's result is shown.
	 */
	private void loadData() {
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}

	class MyTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {

			// The returned value is always 0; onPostExecute decides on the inherited success flag
			// instead.
			String response = "";
			int type = 0;
			HttpUtils http = new HttpUtils();
			http.addParam("cid", registration.getCid());
			http.addParam("sort", chooseSid);
			http.addParam("degreeId", chooseDegree);
			http.addParam("linkman", chooseLid);
			// Coordinates and address are read from the static AddressInfo strings, which the
			// listener sets from the first fix, possibly on another screen.
			http.addParam("latitude", AddressInfo.my_weidu);
			http.addParam("longitude", AddressInfo.my_jingdu);
			http.addParam("address", AddressInfo.my_address);
			http.addParam("content", content);
			// Each uploaded id becomes its own attach[] entry in upload order; with ids "5" and
			// "9" the request carries attach[]=5 and attach[]=9.
			int len = idsList.size();
			for (int i = 0; i < len; i++) {
				http.addParam("attach[]", idsList.get(i));
			}

			response = http.postRequest(SignInTwo.this, AppContext.getInstance()
					.getUrls().SIGN_IN);
			try {
				JSONObject obj = new JSONObject(response);
				// success and msg are fields shared with onPostExecute; a non-JSON response counts
				// as a failure.
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}

			return type;
		}

		@Override
		protected void onPostExecute(Integer type) {
			// Runs on the UI thread after doInBackground; the list is cleared before leaving so
			// the next visit starts with no attachments.
			if (success) {
				idsList.clear();
				Toast.makeText(SignInTwo.this, "签到成功", Toast.LENGTH_SHORT).show();
				UIHelper.gotoActivity(SignInTwo.this, RegistrationSigningOut.class);
				finish();
			} else {
				UIHelper.showNetworkException(SignInTwo.this, msg);
			}
		}
	}

	/**
	 * Returns the current time in the given pattern, a space, then the cached address.
	 */
	@Override
	protected String getLocationText() {
		DateFormat df = new DateFormat();
		return df.format("yyyy-MM-dd hh:mm:ss", Calendar.getInstance(Locale.CHINA))
				+ " " + AddressInfo.my_address;
	}

	/**
	 * Copies the first non-null fix into this screen's fields and into the static AddressInfo
	 * cache that the request and other screens read.
	 */
	private class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location == null)
				return;

			if (isFirstLoc) {
				isFirstLoc = false;
				jingdu = location.getLongitude();
				weidu = location.getLatitude();
				address = location.getAddrStr();
				AddressInfo.my_address = address;
				AddressInfo.my_jingdu = String.valueOf(jingdu);
				AddressInfo.my_weidu = String.valueOf(weidu);
				
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
