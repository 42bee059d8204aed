/*
 * Shows a form prefilled from the CustomersDetails passed in the intent and posts the edited
 * customer to the server. onCreate reads the cid and cds extras, fills the text fields in initView
 * and starts two AsyncTasks that fetch the customer sort and degree lists. Each of those fills its
 * spinner, preselects the customer's current entry and, through its listener, keeps chooseSid or
 * chooseDegree set to the id of the shown row. The sure button runs commitData, which copies the
 * fields into the str_ values and starts MyTask to post them with cid and the two chosen ids. On
 * success the details screen opens with a refresh flag and this one finishes.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.CustomersDegree;
import cn.lorsatix.entity.CustomersDetails;
import cn.lorsatix.entity.CustomersSort;
import cn.lorsatix.entity.Linkman;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.LoadingDialog;
import cn.lorsatix.widget.NavBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改客户资料
 * 
 */
public class ModificationCustomers extends BaseActivity {

	private EditText et_name;
	private EditText et_linkman;
	private EditText et_phone;
	private EditText et_qq;
	private EditText et_email;
	private EditText et_address;
	private Spinner sp_sid;
	private Spinner sp_degree;
	private MyTask mTask;
	private MySortTask mSortTask;
	private MyDegreeTask mDegreeTask;
	private NavBar mNavBar;
	private String str_name; // 名称
	private String str_linkman; // 联系人
	private String str_phone; // 手机号码
	private String str_sort; // 类型
	private String str_qq; // QQ号
	private String str_email; // 邮箱
	private String str_address; // 地址
	private String cid;// 客户id
	private String msg; // 网络请求结果
	/**
	 * Written by MyTask in doInBackground and read in its onPostExecute; the sort and degree tasks
	 * keep their own copies of success and msg.
	 */
	private boolean success; // 网络请求结果

	private LoadingDialog loadingDialog;
	private int loadingType = 0;// loading类型

	private String chooseSid; // 当前选择客户类型id
	private String chooseDegree; // 当前选择客户程度id
	private CustomersDetails cds;
	private String[] customersSortArray;// 客户类型数组
	private String[] customersDegreeArray;// 客户程度数组

	/**
	 * Filled by MySortTask in the same order as customersSortArray, so list index i and spinner
	 * row i name the same sort, which the listener and the preselection loop rely on.
	 */
	private ArrayList<CustomersSort> customersSortLsit = new ArrayList<CustomersSort>();// 客户类型
	private ArrayList<CustomersDegree> customersDegreeLsit = new ArrayList<CustomersDegree>();// 客户程度
	/**
	 * Taken from cds in initView; only element 0 is read to fill the contact fields.
	 */
	private ArrayList<Linkman> linkmanList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_customers);
		// cds must be present, since it is dereferenced right away below and throughout initView.
		cid = getIntent().getStringExtra("cid");
		cds = (CustomersDetails) getIntent().getSerializableExtra("cds");
		Log.e("cds", cds.toString());

		mNavBar = new NavBar(this);
		mNavBar.setTitle("客户资料修改");
		// The back button opens the details screen for the customer id held in cds and leaves this
		// screen on the back stack.
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ModificationCustomers.this,
						MyCustomersDetails.class);
				intent.putExtra("cid", cds.getCid());
				startActivity(intent);
			}
		});
		// The sure button on the right submits the form; nothing is sent until the customer name
		// passes the check in commitData.
		mNavBar.addBtn(NavBar.BTN_SURE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitData();
			}
		});

		// initView must run before the tasks start, because their onPostExecute writes to the
		// sp_sid and sp_degree views found there.
		initView();
		loadSortData();
		loadDegreeData();
	}

	/**
	 * 初始化控件 修改默认值
	 */
	private void initView() {
		et_name = (EditText) findViewById(R.id.et_name);
		et_linkman = (EditText) findViewById(R.id.et_linkman);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_qq = (EditText) findViewById(R.id.et_qq);
		et_email = (EditText) findViewById(R.id.et_email);
		et_address = (EditText) findViewById(R.id.et_address);
		sp_sid = (Spinner) findViewById(R.id.sp_sid);
		sp_degree = (Spinner) findViewById(R.id.sp_degree);

		// Each field is filled only when its value is neither empty nor null, and the cursor is
		// put at the end of the text; otherwise the layout's empty field stays.
		String name = cds.getName();
		if (!"".equals(name) && name != null) {
			et_name.setText(name);
			et_name.setSelection(name.length());
		}
		linkmanList = cds.getLinkmanList();

		// Contact fields come from the first linkman only, so the list must hold at least one
		// entry or get(0) throws.
		String lName = linkmanList.get(0).getName();
		if (!("".equals(lName)) && lName != null) {
			et_linkman.setText(lName);
			et_linkman.setSelection(lName.length());
		}

		String lPhone = linkmanList.get(0).getMobile();
		if (!("".equals(lPhone)) && lPhone != null) {
			et_phone.setText(lPhone);
			et_phone.setSelection(lPhone.length());
		}
		String lQq = linkmanList.get(0).getQq();
		if (!("".equals(lQq)) && lQq != null) {
			et_qq.setText(lQq);
			et_qq.setSelection(lQq.length());
		}
		String lEmail = linkmanList.get(0).getEmail();
		if (!("".equals(lEmail)) && lEmail != null) {
			et_email.setText(lEmail);
			et_email.setSelection(lEmail.length());
		}
		String address = cds.getAddress();
		if (!("".equals(address)) && address != null) {
			et_address.setText(address);
			et_address.setSelection(address.length());
		}

	}

	/**
	 * 提交客户资料修改
	 */
	private void commitData() {
		str_name = et_name.getText().toString();
		// The literal text null is rejected like an empty name: typing those four letters shows
		// the toast and sends nothing.
		if (str_name == null || "".equals(str_name) || "null".equals(str_name)) {
			Toast.makeText(this, "客户名称不能为空", Toast.LENGTH_SHORT).show();
		} else {
			str_linkman = et_linkman.getText().toString();
			str_phone = et_phone.getText().toString();
			str_qq = et_qq.getText().toString();
			str_email = et_email.getText().toString();
			str_address = et_address.getText().toString();
			loadingType = 3;
			// loadData sends chooseSid and chooseDegree as they stand; each stays null until its
			// spinner has reported a selection.
			loadData();
		}

	}

	/**
	 * 请求客户类型数据
	 */
	private void loadSortData() {
		// A task still pending or running is cancelled with interruption before a new one replaces
		// it; a cancelled AsyncTask calls onCancelled instead of onPostExecute, so only the newest
		// request fills the spinner.
		if (mSortTask != null && mSortTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSortTask.cancel(true);
		}
		mSortTask = new MySortTask();
		mSortTask.execute();
	}

	/**
	 * 请求客户程度数据
	 */
	private void loadDegreeData() {
		// Same cancel-and-replace step as loadSortData, for the degree request.
		if (mDegreeTask != null && mDegreeTask.getStatus() != AsyncTask.Status.FINISHED) {
			mDegreeTask.cancel(true);
		}
		mDegreeTask = new MyDegreeTask();
		mDegreeTask.execute();
	}

	private void loadData() {
		// Same cancel-and-replace step, for the update request.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();

	}

	/**
	 * 请求客户程度数据
	 */
	class MyDegreeTask extends AsyncTask<String, Integer, Integer> {
		private boolean success; // 本任务的请求结果，与类型任务互不影响
		private String msg;

		/**
		 * Runs off the UI thread and writes this task's own success and msg, so the sort task,
		 * which runs at the same time, cannot change what this onPostExecute sees.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			String response = http
					.postRequest(ModificationCustomers.this, AppContext
							.getInstance().getUrls().GET_CUSTOMERS_DEGREE);

			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
				// A missing "data" array throws JSONException, and the catch clears success.
				JSONArray data = obj.getJSONArray("data");
				int count = data.length();
				// The array is sized to the data length and filled by index while the list is
				// appended to; they stay aligned because loadDegreeData runs once, so the list
				// starts empty.
				customersDegreeArray = new String[count];
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj1 = data.getJSONObject(i);
					CustomersDegree cd = new CustomersDegree();
					cd.setDid(obj1.optString("id", ""));
					String name = obj1.optString("name", "");
					customersDegreeArray[i] = name;
					cd.setName(name);
					customersDegreeLsit.add(cd);
				}
				Log.e("customersDegreeLsit", customersDegreeLsit.toString());
				Log.e("customersDegreeArray", customersDegreeArray.toString());

			} catch (JSONException e) {
				success = false;
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				e.printStackTrace();
			}

			return loadingType;
		}

		@Override
		protected void onPostExecute(Integer type) {
			// Runs on the UI thread, so the adapter and spinner can be set here.
			if (success) {

				// 客户程度
				ArrayAdapter<String> degreeAdapter = new ArrayAdapter<String>(
						ModificationCustomers.this, R.layout.ospinner,
						customersDegreeArray);
				degreeAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_degree.setAdapter(degreeAdapter);
				sp_degree
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								String str = parent.getItemAtPosition(position)
										.toString();
								// The loop does not stop at a match, so if two degrees share a
								// name, the last one's id ends up in chooseDegree.
								for (int i = 0; i < customersDegreeLsit.size(); i++) {
									if (str.equals(customersDegreeLsit.get(i)
											.getName())) {
										chooseDegree = customersDegreeLsit
												.get(i).getDid();
									}
								}
							}

							@Override
							public void onNothingSelected(
									AdapterView<?> parent) {
							}
						});

				// Preselects the row whose id equals the customer's degreeId; since list index
				// equals spinner row, setSelection(i) shows it and the listener then records its
				// id. With no match, the first row stays selected.
				for (int i = 0; i < customersDegreeLsit.size(); i++) {
					String did = customersDegreeLsit.get(i).getDid();
					if (cds.getDegreeId().equals(did)) {
						sp_degree.setSelection(i);
						break;
					}
				}

			} else {
				// On failure, including a response without a data array, this task's own msg goes
				// to the network error helper.
				UIHelper.showNetworkException(ModificationCustomers.this, msg);
			}
		}
	}

	/**
	 * 请求客户类型数据
	 */
	class MySortTask extends AsyncTask<String, Integer, Integer> {
		private boolean success; // 本任务的请求结果，与程度任务互不影响
		private String msg;

		@Override
		protected Integer doInBackground(String... params) {

			HttpUtils http = new HttpUtils();

			String response = http
					.postRequest(ModificationCustomers.this, AppContext
							.getInstance().getUrls().GET_CUSTOMERS_SID);

			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
				JSONArray data = obj.getJSONArray("data");
				int count = data.length();
				// Sized and filled like customersDegreeArray, so row i of sp_sid matches element i
				// of customersSortLsit.
				customersSortArray = new String[count];
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj1 = data.getJSONObject(i);
					CustomersSort cs = new CustomersSort();
					cs.setSid(obj1.optString("sid", ""));
					String sortName = obj1.optString("sortName", "");
					customersSortArray[i] = sortName;
					cs.setSortName(sortName);
					customersSortLsit.add(cs);
				}
				Log.e("customersSortLsit", customersSortLsit.toString());
				Log.e("customersSortArray", customersSortArray.toString());

			} catch (JSONException e) {
				success = false;
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				e.printStackTrace();
			}

			return loadingType;
		}

		@Override
		protected void onPostExecute(Integer type) {
			if (success) {

				// 客户类型
				ArrayAdapter<String> sidAdapter = new ArrayAdapter<String>(
						ModificationCustomers.this, R.layout.ospinner,
						customersSortArray);
				sidAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_sid.setAdapter(sidAdapter);
				sp_sid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String str = parent.getItemAtPosition(position)
								.toString();
						// Matches by sort name; unlike the degree listener, it also calls
						// setSelection(i, true) on the match, and with duplicate names the last
						// match wins.
						for (int i = 0; i < customersSortLsit.size(); i++) {
							if (str.equals(customersSortLsit.get(i)
									.getSortName())) {
								chooseSid = customersSortLsit.get(i).getSid();
								sp_sid.setSelection(i, true);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// Preselects the row whose sid equals the customer's current sid, after which the
				// listener sets chooseSid; with no match, the first row stays selected.
				for (int i = 0; i < customersSortLsit.size(); i++) {
					String sid = customersSortLsit.get(i).getSid();
					if (cds.getSid().equals(sid)) {
						sp_sid.setSelection(i);
						break;
					}
				}

			} else {
				UIHelper.showNetworkException(ModificationCustomers.this, msg);
			}
		}
	}

	class MyTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			// Reads the str_ values and chosen ids that commitData and the spinner listeners set
			// on the UI thread before execute was called.
			http.addParam("cid", cid);
			http.addParam("name", str_name);
			http.addParam("sid", chooseSid);
			http.addParam("degreeId", chooseDegree);
			http.addParam("linkman", str_linkman);
			http.addParam("qq", str_qq);
			http.addParam("mobile", str_phone);
			http.addParam("email", str_email);
			http.addParam("address", str_address);

			String response = http
					.postRequest(ModificationCustomers.this, AppContext
							.getInstance().getUrls().UPDATA_CUSTOMERS);

			// A null or non-JSON response clears success.
			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");

			} catch (JSONException e) {
				success = false;
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				e.printStackTrace();
			}

			return loadingType;
		}

		@Override
		protected void onPostExecute(Integer type) {
			// success and msg here are the activity's fields, set in doInBackground above.
			if (success) {
				Toast.makeText(ModificationCustomers.this, "添加成功",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(ModificationCustomers.this,
						MyCustomersDetails.class);
				// The extra isReflash set to 1 asks the details screen to reload; finish() then
				// removes this form from the back stack.
				intent.putExtra("isReflash", 1); // 1代表刷新
				intent.putExtra("cid", cid);
				startActivity(intent);
				finish();
			} else {
				UIHelper.showNetworkException(ModificationCustomers.this, msg);
			}
		}
	}

}
