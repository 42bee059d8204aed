/*
 * Lets the user search customers by name, mobile, QQ and email, and lists the matches. The confirm
 * button hides the keyboard, then commitData copies the four inputs into fields and loadData
 * starts MyTask. MyTask posts the inputs to the search URL and parses the reply into
 * SearchCustomersModel rows. On success, onPostExecute stores the rows in scmList and attaches a
 * new MyAdapter over the same list. Tapping a row opens the customer details when its isview flag
 * is true, and otherwise opens a screen for customers that cannot be viewed.
 */
package cn.lorsatix.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.SearchCustomersModel;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCustomers extends BaseActivity {
	private NavBar mNavBar;
	private EditText et_name, et_phone, et_qq, et_email;
	private TextView tv_sure;
	private ListView lv_search_customers;
	private MyAdapter mAdatper;
	private MyTask mTask;
	/**
	 * Snapshot of the inputs taken in commitData on the UI thread; MyTask reads these fields
	 * rather than the EditTexts.
	 */
	private String str_name, str_phone, str_qq, str_email;
	/**
	 * Set by doInBackground on the worker thread and read by onPostExecute. Both keep the previous
	 * run's values when the reply is not a JSON object.
	 */
	private boolean success;
	private String msg;
    /**
     * Holds the last successful result. The adapter is built over this same list, so item clicks
     * and getView index the same rows.
     */
    private ArrayList<SearchCustomersModel> scmList = new ArrayList<SearchCustomersModel>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_customers);
		mNavBar = new NavBar(SearchCustomers.this);
		mNavBar.setTitle("查找客户");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.gotoActivity(SearchCustomers.this,Main.class);
			}
		});
		mNavBar.addTextView(NavBar.TV_FU_JIN_KE_HU, NavBar.LOCATION_RIGHT, new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.gotoActivity(SearchCustomers.this,NearCustomers.class);
			}
		});
		initView();
	}

	private void initView() {
		lv_search_customers = (ListView) findViewById(R.id.lv_search_customers);
		lv_search_customers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posttion, long id) {
				// isview is a string. Boolean.valueOf gives true only for "true", ignoring case,
				// so the empty default and any other text route to CanNotLook.
				boolean isCanLook = Boolean.valueOf(scmList.get(posttion).getIsview());
				if (isCanLook) {
					Intent intent = new Intent(SearchCustomers.this,
							MyCustomersDetails.class);
					// The details screen receives the from, cid and flowmanuid extras; CanNotLook
					// receives only the name.
					intent.putExtra("from", "SearchCustomers");
					intent.putExtra("cid", scmList.get(posttion)
							.getCid());
					intent.putExtra("flowmanuid", scmList.get(posttion)
							.getFlowmanuid());
					startActivity(intent);
				} else {
					Intent intent = new Intent(SearchCustomers.this,
							CanNotLook.class);
					intent.putExtra("name", scmList.get(posttion).getName());
					startActivity(intent);
				}
			}
		});
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_qq = (EditText) findViewById(R.id.et_qq);
		et_email = (EditText) findViewById(R.id.et_email);
		tv_sure = (TextView) findViewById(R.id.tv_sure);
		tv_sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 实例化输入法控制类
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏输入法键盘
				imm.hideSoftInputFromWindow(et_name.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// The keyboard is hidden using et_name's window token before the search starts.
				commitData();
			}
		});
		// Shows white while pressed and restores the blue on release. Returning false leaves the
		// event unconsumed, so the click listener still receives the tap.
		tv_sure.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent action) {
				switch (action.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tv_sure.setBackgroundColor(Color.parseColor("#ffffff"));
					break;
				case MotionEvent.ACTION_UP:
					tv_sure.setBackgroundColor(Color.parseColor("#00518d"));
					break;
				}
				return false;
			}
		});
	}

	protected void onRestart() {
		Log.e("onResume", "onResume");
		super.onRestart();
	}

	/**
	 * Reads the inputs before the task starts; empty fields are sent as empty strings.
	 */
	private void commitData() {
		str_name = et_name.getText().toString();
		str_phone = et_phone.getText().toString();
		str_qq = et_qq.getText().toString();
		str_email = et_email.getText().toString();
		loadData();
	}

	private void loadData() {
		// An unfinished earlier search is cancelled, so its onPostExecute does not run and only
		// the latest search fills the list.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}

	public void onDestroy() {
		Log.e("onDestroy-all", "onDestroy");
		super.onDestroy();
	}

	/**
	 * Keeps a reference to the list passed in, which onPostExecute makes the same object as
	 * scmList.
	 */
	private class MyAdapter extends BaseAdapter {
		private HashMap<Integer, View> views = new HashMap<Integer, View>();
		private ViewHolder holder = null;
		private ArrayList<SearchCustomersModel> mData;
		
		public MyAdapter(ArrayList<SearchCustomersModel> mData) {
			this.mData = mData;
		}

		public int getCount() {
			return mData.size();
		}

		public SearchCustomersModel getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a cached row for this position if one is present, and otherwise inflates a
			// new row with a ViewHolder tag.
			View v = views.get(position);
			if (v == null) {
				holder = new ViewHolder();
				v = LayoutInflater.from(SearchCustomers.this).inflate(
						R.layout.search_customers_list_item, null);
				holder.tv_name = (TextView) v.findViewById(R.id.tv_name);
				holder.tv_linkman = (TextView) v.findViewById(R.id.tv_linkman);
				holder.tv_phone = (TextView) v.findViewById(R.id.tv_phone);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// Viewable customers show the linkman and mobile. Other customers show the name and
			// the follow-up person's name, with the phone text cleared.
			boolean isCanLook = Boolean.valueOf(scmList.get(position).getIsview());
			if (isCanLook) {
				holder.tv_name.setText(mData.get(position).getName());
				holder.tv_linkman.setText("联系人："
						+ mData.get(position).getLinkman());
				holder.tv_phone.setText("手机："
						+ mData.get(position).getMobile());
			} else {
				holder.tv_name.setText(mData.get(position).getName());
				holder.tv_linkman.setText("跟进人："
						+ mData.get(position).getFlowmanname());
				holder.tv_phone.setText("");
			}
			return v;

		}

		public final class ViewHolder {
			private TextView tv_name, tv_linkman, tv_phone;
		}

	}

	class MyTask extends AsyncTask<String, Integer, ArrayList<SearchCustomersModel>> {

		/**
		 * Builds the request from the four input snapshots and parses the reply off the UI thread.
		 */
		protected ArrayList<SearchCustomersModel> doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("name", str_name);
			http.addParam("mobile", str_phone);
			http.addParam("qq", str_qq);
			http.addParam("email", str_email);
			String json = http.postRequest(SearchCustomers.this, AppContext
					.getInstance().getUrls().SEARCH_CUSTOMERS);
			ArrayList<SearchCustomersModel> list = new ArrayList<SearchCustomersModel>();
			try {
				JSONObject obj = new JSONObject(json);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
				JSONArray data = obj.optJSONArray("data");
				JSONObject info;
				// Rows are built whenever a data array is present, even if success is false, but
				// onPostExecute discards them in that case.
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						// getJSONObject throws on a non-object element, which jumps to the catch
						// and returns the rows parsed so far.
						info = data.getJSONObject(i);
						SearchCustomersModel scm = new SearchCustomersModel();
						scm.setCid(info.optString("cid", ""));
						scm.setFlowmanuid(info.optString("flowmanuid", ""));
						scm.setIsview(info.optString("isview", ""));
						scm.setName(info.optString("name", ""));
						scm.setLinkman(info.optString("linkman", ""));
						scm.setMobile(info.optString("mobile", ""));
						scm.setFlowmanname(info.optString("flowmanname", ""));
						list.add(scm);
					}
				}
				Log.e("searchList", list.toString());
				return list;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<SearchCustomersModel> result) {
			// Each successful search installs a fresh adapter over its result. A failed search
			// keeps the previous list and shows msg.
			if (success) {
				scmList = result;
				mAdatper = new MyAdapter(result);
				lv_search_customers.setAdapter(mAdatper);
				mAdatper.notifyDataSetChanged();
			} else {
				UIHelper.showNetworkException(SearchCustomers.this, msg);
			}

		}
	}
}
