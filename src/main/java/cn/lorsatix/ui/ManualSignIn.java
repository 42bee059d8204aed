/*
 * Manual check-in screen that posts a visit to a chosen customer with the current location, a
 * type, a degree, text and uploaded attachments. The customer comes from the "customers" Intent
 * extra, and picking another customer goes through ChooseCustomers. Location comes from the
 * AddressInfo cache, or else from the first fix of a Baidu LocationClient, which also fills that
 * cache. Each upload adds a server id to the static idsList. MyTask sends everything to SIGN_IN
 * and, on success, clears the ids and moves to RegistrationSigningOut.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AddressInfo;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Customers;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BitmapDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手工签到类
 * 
 */
public class ManualSignIn extends UploadBaseActivity {
	/**
	 * Static, so uploaded attachment ids survive the trip through ChooseCustomers; cleared when the
	 * screen is opened without a customer, on back and after a successful sign-in.
	 */
	public static ArrayList<String> idsList = new ArrayList<String>();
	private NavBar mNavBar;// 页眉导航控件
	/**
	 * Most recent submit task; loadData cancels it if it is still unfinished before starting
	 * another.
	 */
	private MyTask mTask;
	private Customers customers;
	LocationClient mLocClient;// 创建百度定位
	private MyLocationListenner myListener = new MyLocationListenner();// 实例化定位监听器
	/**
	 * Only the first fix is used; the client keeps reporting every 5 minutes, and those later
	 * fixes are ignored.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	BitmapDescriptor mCurrentMarker;// 检索图标
	private TextView tv_name, tv_address;// 客户名字，当前位置
	private EditText et_content;// 签到内容
	/**
	 * Hold the first fix only; the request posts the coordinates from AddressInfo, which that fix
	 * also fills and which a cached address comes with.
	 */
	private double jingdu, weidu = -1;// 经度、纬度
	/**
	 * address is posted as it is, so it carries this initial value until a cached address or the
	 * first fix replaces it. name and cid come from the customer extra in initView.
	 */
	private String address = "1", content, name, cid;
	private LinearLayout ll_sign_in;// 签到

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_sign_in);
		customers = (Customers) getIntent().getSerializableExtra("customers");
		// Ids are kept when a customer is passed in or the Activity is being recreated, and
		// cleared only on a fresh open without a customer.
		if (savedInstanceState == null && customers == null) {
			idsList.clear();
		}
		mNavBar = new NavBar(this);
		mNavBar.setTitle("手工签到");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(ManualSignIn.this,
						RegistrationSigningOut.class);
				idsList.clear();
			}
		});
		mLoadMask.show();
		initView();
		loadSortData();
		loadDegreeData();
		// 如果地址为空才去初始化百度地图
		if (TextUtils.isEmpty(AddressInfo.my_address)) {
			// mLocClient is created only on this path, so it can be null in onDestroy.
			initLocation();
		} else {
			address = AddressInfo.my_address;
			tv_address.setText(String.valueOf(address));
		}
	}

	private void initView() {
		if (customers != null) {
			name = customers.getName();
			cid = customers.getCid();
		}
		et_content = (EditText) findViewById(R.id.et_content);
		tv_name = (TextView) findViewById(R.id.tv_name);
		// With no customer, the name view keeps its layout text.
		if (!"".equals(name) && name != null) {
			tv_name.setText(name);
		}
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManualSignIn.this,
						ChooseCustomers.class);
				startActivity(intent);
				// This screen finishes; the uploaded ids survive because idsList is static.
				finish();
			}
		});

		sp_sid = (Spinner) findViewById(R.id.sp_sid);
		sp_degree = (Spinner) findViewById(R.id.sp_degree);

		ll_sign_in = (LinearLayout) findViewById(R.id.ll_sign_in);
		ll_sign_in.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				content = et_content.getText().toString();
				String addr = tv_address.getText().toString();
				// Checked in this order: address text, then customer name, then customer id; both
				// customer checks show the same prompt.
				if ("".equals(addr) || addr == null) {
					Toast.makeText(ManualSignIn.this, "无法获取位置信息，请稍后再试",
							Toast.LENGTH_SHORT).show();
				} else if ("".equals(name) || name == null) {
					Toast.makeText(ManualSignIn.this, "请先选择客户",
							Toast.LENGTH_SHORT).show();
				} else if ("".equals(cid) || cid == null) {
					Toast.makeText(ManualSignIn.this, "请先选择客户",
							Toast.LENGTH_SHORT).show();
				} else {
					loadData();
				}

			}
		});

		h_ll_1 = (LinearLayout) findViewById(R.id.h_ll_1);
		// 添加上传图片或文件的按钮(+)
		addImageView();
	}

	@Override
	protected void uploadImage(final int type, final String pathToOurFile,
			final String urlServer) {
		mLoadMask.show();
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The mask is dismissed for every result. If the upload threw, what stays 0, so no
				// case matches and no toast is shown.
				mLoadMask.dismiss();
				switch (msg.what) {
				case 1:
					String id = (String) msg.obj;
					idsList.add(id);
					Log.e("id", id);
					// The used slot stops accepting taps and a new "+" slot is added, so each
					// upload keeps its own slot.
					imageView.setClickable(false);
					if (1 == type) {
						addImageView();
						Toast.makeText(ManualSignIn.this, "图片上传成功",
								Toast.LENGTH_SHORT).show();
					} else {
						// Non-image uploads get a file icon in place of the preview.
						imageView.setBackgroundResource(R.drawable.khxq_2_file);
						addImageView();
						Toast.makeText(ManualSignIn.this, "文件上传成功",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					if (1 == type) {
						Toast.makeText(ManualSignIn.this, "图片上传失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ManualSignIn.this, "文件上传失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					if (1 == type) {
						Toast.makeText(ManualSignIn.this, "图片上传失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ManualSignIn.this, "文件上传失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			};
		};
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				HttpUtils http = new HttpUtils();
				try {
					ArrayList<String> requestList = http.postImage(
							pathToOurFile, urlServer);
					// Success needs at least two entries with the first being "true"; the second
					// is the attachment id. For ["true", "123"], what = 1 and obj = "123", while
					// ["false"] gives what = 2.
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
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 定位SDK监听函数
	 */
	private class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// The mask is dismissed on every callback, even a null one.
			mLoadMask.dismiss();
			if (location == null)
				return;
			if (isFirstLoc) {
				isFirstLoc = false;
				jingdu = location.getLongitude();// 获取当前位置的经度坐标
				weidu = location.getLatitude();// 获取当前位置的纬度坐标
				address = location.getAddrStr();
				// These static values let later screens reuse the address without locating again;
				// MyTask posts the latitude and longitude strings from here.
				AddressInfo.my_address = address;
				AddressInfo.my_jingdu = String.valueOf(jingdu);
				AddressInfo.my_weidu = String.valueOf(weidu);
				// getAddrStr can be null; the text then stays empty and the submit check reports
				// that no location is available.
				if(address!=null){
					tv_address.setText(String.valueOf(address));
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/*
	 * 定位初始化
	 */
	private void initLocation() {
		mLocClient = new LocationClient(ManualSignIn.this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setProdName("Compass");
		/**
		 * 打开GPS
		 */
		option.setOpenGps(true);
		/**
		 * 设置坐标类型:当前设置为百度坐标系
		 */
		option.setCoorType("bd09ll");
		/**
		 * 表示获取地址
		 */
		option.setAddrType("all");
		/**
		 * 设置每次刷新地址的时间间隔为：300000ms，即300s
		 */
		option.setScanSpan(1000 * 60 * 5);
		option.setPriority(1);
		mLocClient.setLocOption(option);
		// 启动监听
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

	/*
	 * 向后台发送数据
	 */
	private void loadData() {
		// Cancels an unfinished earlier submit so that repeated taps do not leave two requests
		// running.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)
			mTask.cancel(true);
		mTask = new MyTask();
		mTask.execute();
	}

	/**
	 * 返回当前时间及地址文字
	 */
	@Override
	protected String getLocationText() {
		Calendar cd = Calendar.getInstance(Locale.CHINA);
		DateFormat dfs = new DateFormat();
		// "hh" is the 12-hour field. The result is the time, a space, then the cached address,
		// which is null if no fix or cache exists yet.
		CharSequence time = dfs.format("yyyy-MM-dd hh:mm:ss", cd);
		return time + " " + AddressInfo.my_address;
	}

	/**
	 * 提交签到数据
	 */
	class MyTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("cid", cid);
			// chooseSid and chooseDegree are inherited fields, not set anywhere in this class.
			http.addParam("sort", chooseSid);
			http.addParam("degreeId", chooseDegree);
			http.addParam("latitude", AddressInfo.my_weidu);
			http.addParam("longitude", AddressInfo.my_jingdu);
			http.addParam("address", address);
			http.addParam("content", content);
			int len = idsList.size();
			// Each attachment id is sent under the repeated key "attach[]".
			for (int i = 0; i < len; i++) {
				http.addParam("attach[]", idsList.get(i));
			}
			String response = http.postRequest(ManualSignIn.this, AppContext
					.getInstance().getUrls().SIGN_IN);
			JSONObject obj;
			try {
				obj = new JSONObject(response);
				// A response that is not valid JSON counts as a failure.
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			// The return value is not used; onPostExecute reads the success and msg fields
			// instead.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer type) {
			if (success) {
				idsList.clear();
				Toast.makeText(ManualSignIn.this, "签到成功", Toast.LENGTH_SHORT)
						.show();
				UIHelper.gotoActivity(ManualSignIn.this,
						RegistrationSigningOut.class);
			} else {
				// Shows the server's "msg" text, which is empty when the reply had none or was not
				// valid JSON.
				UIHelper.showNetworkException(ManualSignIn.this, msg);
			}
		}
	}
}
