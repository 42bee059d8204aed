/*
 * Screen for recording a follow-up on a customer. It reads a CustomersDetails object from the
 * launching intent, fills the contact spinner from that object's contacts, and fills the follow-up
 * type spinner from a server request. The user can attach uploaded images or files, and the ids
 * the server returns for them collect in idsList. On confirm, commitData checks the content field,
 * then MyTask posts the chosen ids, text fields, reminder flag and attachment ids, and on success
 * reopens MyCustomersDetails with a refresh flag. Both tasks report through the shared success and
 * msg fields, which doInBackground sets and onPostExecute reads.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AddressInfo;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.CustomersDetails;
import cn.lorsatix.entity.FollowInfoType;
import cn.lorsatix.entity.Linkman;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增跟进记录
 * 
 */
public class AddFollowInfo extends UploadBaseActivity {
	/**
	 * Attachment ids returned by successful uploads, sent as attach[] entries on submit; being
	 * static, it is cleared in onCreate so ids from an earlier instance of the screen are not
	 * resent.
	 */
	public static ArrayList<String> idsList = new ArrayList<String>();

	private NavBar mNavBar;
	private EditText et_content;
	private EditText et_time, et_next_time;
	private Spinner sp_linkman, sp_follow_type;
	private CustomersDetails cds;
	private CheckBox cb_tixing;
	/**
	 * Mirrors the reminder check box and is sent as alarm "on" or "off".
	 */
	private boolean isCB_check = false;
	private String str_content, str_time, str_next_time;
	private MyTask mTask;
	/**
	 * Written by a background task after parsing a reply and read in its onPostExecute; msg is the
	 * server text shown on failure.
	 */
	private boolean success;
	private String msg;

	private MyFollowTypeTask mFollowTypeTask;
	/**
	 * Display names of follow-up types in server order, parallel to the entries appended to
	 * followInfoTypeList.
	 */
	private String[] followInfoTypeArray;
	private ArrayList<FollowInfoType> followInfoTypeList = new ArrayList<FollowInfoType>();
	private ArrayList<Linkman> linkmanList;
	private String[] linkmanArray;
	/**
	 * Server ids picked through the two spinners; they stay null until the matching selection
	 * callback runs.
	 */
	private String chooseLinkman, chooseType;

	LocationClient mLocClient;
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Only the first non-null fix is stored; later periodic fixes leave the fields unchanged.
	 */
	boolean isFirstLoc = true;
	private double jingdu;
	private double weidu = -1;
	private String address = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_followinfo);

		idsList.clear();

		// The caller must pass a CustomersDetails under "cds"; it is used at once, and its cid and
		// contact list drive the rest of the screen.
		cds = (CustomersDetails) this.getIntent().getSerializableExtra("cds");
		Log.e("cdsFollowInfo", cds.toString());
		mNavBar = new NavBar(this);
		mNavBar.setTitle("新增跟进记录");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			public void onClick(View v) {
				// Back returns to the same customer's details without the isReflash flag that a
				// successful submit adds.
				Intent intent = new Intent(AddFollowInfo.this,
						MyCustomersDetails.class);
				intent.putExtra("cid", cds.getCid());
				startActivity(intent);
				AddFollowInfo.this.finish();
			}
		});
		mNavBar.addBtn(NavBar.BTN_SURE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commitData();
			}
		});
		initView();

		// The mask goes up before the startup loads; the follow-up type request runs
		// asynchronously from here.
		mLoadMask.show();
		loadFollowTypeData();
		loadSortData();
		loadDegreeData();
	}

	/**
	 * Asks for GPS, bd09ll coordinates and full address text with a 300000 ms scan interval, then
	 * starts the client; fixes are delivered to myListener.
	 */
	private void initLocation() {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setProdName("Compass");
		option.setOpenGps(true);
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all"); // 返回地址信息
		option.setScanSpan(300000); // 5分钟刷新一次
		option.setPriority(1); // 设置高精度定位模式
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	private void initView() {
		et_content = (EditText) findViewById(R.id.et_content);
		et_time = (EditText) findViewById(R.id.et_time);
		h_ll_1 = (LinearLayout) findViewById(R.id.h_ll_1);
		addImageView();
		// Both time fields start with the same current timestamp and are sent later exactly as the
		// user leaves them.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new java.util.Date());
		et_time.setText(date);
		et_next_time = (EditText) findViewById(R.id.et_next_time);
		et_next_time.setText(date);
		sp_linkman = (Spinner) findViewById(R.id.sp_linkman);
		linkmanList = cds.getLinkmanList();
		// Names are copied in list order, so a spinner position matches the same index in
		// linkmanList.
		linkmanArray = new String[linkmanList.size()];
		for (int i = 0; i < linkmanList.size(); i++) {
			linkmanArray[i] = linkmanList.get(i).getName();
		}
		ArrayAdapter<String> linkmanAdapter = new ArrayAdapter<String>(this,
				R.layout.ospinner, linkmanArray);
		linkmanAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_linkman.setAdapter(linkmanAdapter);
		sp_linkman.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the chosen name back to its lid by scanning every contact; if two contacts
				// share a name, the later one's lid wins.
				String str = parent.getItemAtPosition(position).toString();
				for (int i = 0; i < linkmanList.size(); i++) {
					if (str.equals(linkmanList.get(i).getName())) {
						chooseLinkman = linkmanList.get(i).getLid();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sp_follow_type = (Spinner) findViewById(R.id.sp_follow_type);

		sp_sid = (Spinner) findViewById(R.id.sp_sid);
		sp_degree = (Spinner) findViewById(R.id.sp_degree);

		cb_tixing = (CheckBox) findViewById(R.id.cb_tixing);
		cb_tixing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cb_tixing.isChecked()) {
					isCB_check = true;
				} else {
					isCB_check = false;
				}
			}
		});
	}

	@Override
	protected String getLocationText() {
		return null;
	}

	/**
	 * Uploads one file on a worker thread and reports back through a Handler on the calling
	 * thread's looper: what 1 carries the new id, 2 a rejected reply, 3 an exception. Type 1 means
	 * an image; any other type swaps the tile to the file icon. On success the used tile becomes
	 * unclickable and a fresh tile is added for the next upload.
	 */
	@Override
	protected void uploadImage(final int type, final String pathToOurFile,
			final String urlServer) {
		mLoadMask.show();
		final Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				mLoadMask.dismiss();
				switch (msg.what) {
				case 1:
					String id = (String) msg.obj;
					idsList.add(id);
					Log.e("id", id);
					imageView.setClickable(false);
					if (1 == type) {
						addImageView();
						Toast.makeText(AddFollowInfo.this, "图片上传成功", Toast.LENGTH_SHORT).show();
					} else {
						imageView.setBackgroundResource(R.drawable.khxq_2_file);
						addImageView();
						Toast.makeText(AddFollowInfo.this, "文件上传成功", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					if (1 == type) {
						Toast.makeText(AddFollowInfo.this, "图片上传失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AddFollowInfo.this, "文件上传失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
					break;
				// what 3 is sent by the thread below when the upload threw.
				case 3:
					if (1 == type) {
						Toast.makeText(AddFollowInfo.this, "图片上传失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AddFollowInfo.this, "文件上传失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			};
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				// Preset to 3 so a caught exception leaves the failure code in place when the
				// message is sent.
				msg.what = 3;
				HttpUtils http = new HttpUtils();
				try {
					ArrayList<String> requestList = http.postImage(
							pathToOurFile, urlServer);
					// The first element must be the string "true" for success, and the second
					// element is then the attachment id; a reply that gave no id is a failure.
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
				// Sent after success, rejection or a caught exception alike, so the handler
				// dismisses the mask in each of those cases.
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Content is the only required field; empty text or the literal "null" is rejected with a
	 * toast and nothing is sent. Otherwise the time fields are read into the str_ fields before
	 * the task starts, so MyTask works from values fixed at submit time.
	 */
	private void commitData() {

		str_content = et_content.getText().toString();

		if (str_content == null || "".equals(str_content)
				|| "null".equals(str_content)) {
			Toast.makeText(AddFollowInfo.this, "内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			str_time = et_time.getText().toString();
			str_next_time = et_next_time.getText().toString();
			mLoadMask.show();
			loadData();
		}
	}

	/**
	 * A still-running type request is cancelled before a new one starts, so mFollowTypeTask tracks
	 * only the newest.
	 */
	private void loadFollowTypeData() {
		if (mFollowTypeTask != null
				&& mFollowTypeTask.getStatus() != AsyncTask.Status.FINISHED) {
			mFollowTypeTask.cancel(true);
		}
		mFollowTypeTask = new MyFollowTypeTask();
		mFollowTypeTask.execute();
	}

	private void loadData() {
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}

	/**
	 * Fetches the follow-up types and fills the name array and the FollowInfoType list side by
	 * side; on success onPostExecute binds the names to sp_follow_type, otherwise it shows msg.
	 */
	class MyFollowTypeTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			String response = http.postRequest(AddFollowInfo.this, AppContext
					.getInstance().getUrls().GET_FOLLOW_TYPE);
			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
				// getJSONArray throws if "data" is missing; the catch then clears success.
				JSONArray data = obj.getJSONArray("data");
				int count = data.length();
				// Sized from the reply so index i holds the name of data[i]; three types give
				// names at 0 to 2 and three list entries.
				followInfoTypeArray = new String[count];
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj1 = data.getJSONObject(i);
					FollowInfoType fit = new FollowInfoType();
					fit.setId(obj1.optString("id", ""));
					String name = obj1.optString("name", "");
					followInfoTypeArray[i] = name;
					fit.setName(name);
					followInfoTypeList.add(fit);
				}
				Log.e("followInfoTypeList", followInfoTypeList.toString());
				Log.e("followInfoTypeArray", followInfoTypeArray.toString());
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer type) {
			if (success) {
				ArrayAdapter<String> fitAdapter = new ArrayAdapter<String>(
						AddFollowInfo.this, R.layout.ospinner,
						followInfoTypeArray);
				fitAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_follow_type.setAdapter(fitAdapter);
				sp_follow_type
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								String str = parent.getItemAtPosition(position)
										.toString();
								// Same name scan as for contacts: the last type whose name equals
								// the selection sets chooseType.
								for (int i = 0; i < followInfoTypeList.size(); i++) {
									if (str.equals(followInfoTypeList.get(i)
											.getName())) {
										chooseType = followInfoTypeList.get(i)
												.getId();
									}
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
			} else {
				UIHelper.showNetworkException(AddFollowInfo.this, msg);
			}
		}
	}

	/**
	 * Posts the follow-up with the selected ids, the snapshot text fields and the attachment ids,
	 * then navigates or reports the server message.
	 */
	class MyTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("cid", cds.getCid());
			http.addParam("linkmanid", chooseLinkman);
			http.addParam("type", chooseType);
			http.addParam("sid", chooseSid);
			http.addParam("degreeId", chooseDegree);
			http.addParam("content", str_content);
			http.addParam("time", str_time);
			http.addParam("nexttime", str_next_time);
			http.addParam("alarm", isCB_check ? "on" : "off");
			int len = idsList.size();
			// Each id becomes its own attach[] parameter; ids 12 and 15 are sent as attach[]=12
			// and attach[]=15.
			for (int i = 0; i < len; i++) {
				http.addParam("attach[]", idsList.get(i));
				Log.e("attach[" + i + "]", idsList.get(i));
			}
			String response = http.postRequest(AddFollowInfo.this, AppContext
					.getInstance().getUrls().ADD_FOLLOW_INFO);
			try {
				// If postRequest returned null or text that is not JSON, success is cleared in
				// the catch.
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer type) {
			// The mask is dismissed in either outcome; on success the details screen opens with
			// isReflash 1 and the same cid, and this screen closes.
			mLoadMask.dismiss();
			if (success) {
				Toast.makeText(AddFollowInfo.this, "添加成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(AddFollowInfo.this,
						MyCustomersDetails.class);
				intent.putExtra("isReflash", 1);
				intent.putExtra("cid", cds.getCid());
				startActivity(intent);
				AddFollowInfo.this.finish();
			} else {
				UIHelper.showNetworkException(AddFollowInfo.this, msg);
			}
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	private class MyLocationListenner implements BDLocationListener {
		/**
		 * Null fixes are ignored; the first real fix keeps longitude, latitude and address here
		 * and publishes them as strings through the static AddressInfo fields.
		 */
		public void onReceiveLocation(BDLocation location) {
			// Receive Location
			if (location == null) {
				return;
			} else {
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
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}

	}

}
