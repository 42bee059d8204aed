/*
 * Shows a customer list in a pull-to-refresh view that loads 15 rows per request, with keyboard
 * search and a batch-edit mode. A broadcast carrying one of the three ACTION_ constants switches
 * the screen into selection mode. In that mode rows get checkboxes, search, paging and row clicks
 * are disabled, and the bottom button is labelled for transfer, release or delete according to
 * type. Checked cids collect in cidList, are joined into ids, and are posted by one of three
 * AsyncTasks. On success each task leaves selection mode and reloads from the first page. All four
 * tasks share the success and msg fields, which doInBackground writes and onPostExecute reads.
 */
package cn.lorsatix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Customers;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.MyCustomersEditPopupWindow;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PullToRefreshListView;
import cn.lorsatix.widget.Selector;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的客户
 */
public class MyCustomers extends BaseActivity {

	private NavBar mNavBar;
	private ImageButton edit_imageButton;
	private ImageButton add_imageButton;
	private LinearLayout ll_customers_edit;
	private RelativeLayout rl_search;
	private EditText et_search;
	private PullToRefreshListView mListView;
	private MyAdapter mAdapter;
	private MyTask mTask;
	private MyDeleteTask mDeleteTask;
	private MyTransferTask mTransferTask;
	private MyReleaseTask mReleaseTask;
	private Selector selector;

	private TextView tv_customer_edit;
	private TextView tv_customer_cancel;
	/**
	 * Offset for the next load-more request; it is only written by MyTask.onPostExecute.
	 */
	private int start = 0;
	/**
	 * Offset actually sent as "start" by MyTask: 0 for a refresh or search, the value of start for
	 * a load-more.
	 */
	private int current_start = start;
	/**
	 * 0 replaces the list from the first page and 1 appends the next page; it must be set before
	 * loadData because MyTask reads it again when it finishes.
	 */
	private int current_action = 0;
	private ArrayList<Customers> customersList = new ArrayList<Customers>();
	/**
	 * Read from the launching intent in onResume; the value 1 forces a reload.
	 */
	private int isReflash = 0;
	/**
	 * True only while in selection mode; getView shows or hides each row's checkbox from it.
	 */
	private boolean isCheckBoxShow = false;

	/**
	 * Checked state per row, indexed like customersList; getView reads it by position, so it must
	 * hold at least as many entries as customersList.
	 */
	private ArrayList<Boolean> isCheckList = new ArrayList<Boolean>();
	/**
	 * Cids of the checked rows, in the order they were checked.
	 */
	private ArrayList<String> cidList = new ArrayList<String>();
	/**
	 * Comma-joined cidList, posted as "ids" by the delete task and as "cids" by the transfer and
	 * release tasks.
	 */
	private String ids;
	public static final String ACTION_ZHUANG_YI = "hcn.cnoa.ui.mycustomers.zhuangyi";
	public static final String ACTION_SHI_FANG = "hcn.cnoa.ui.mycustomers.shifang";
	public static final String ACTION_DELETE = "hcn.cnoa.ui.mycustomers.delete";
	/**
	 * 1 transfer, 2 release, 3 delete, set by the broadcast receiver; any other value makes the
	 * confirm button show an error toast.
	 */
	private int type = 0;
	/**
	 * Value picked in the Selector dialog, posted as "toUid" by the transfer task.
	 */
	private String Uid;
	private String search_content = "";
	private boolean success;
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_customers);
		registerBoradcastReceiver();
		ll_customers_edit = (LinearLayout) findViewById(R.id.ll_customers_edit);
		rl_search = (RelativeLayout) findViewById(R.id.rl_search);
		et_search = (EditText) findViewById(R.id.et_search);
		// On the keyboard's search action, stores the text, hides the keyboard and reloads from
		// the first page; it returns true only for that action, so other editor actions keep their
		// default handling.
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search_content = et_search.getText().toString();
					if (search_content == null) {
						search_content = "";
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_search.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					current_action = 0;
					loadData();
					flag = true;
				}
				return flag;
			}
		});
		mListView = (PullToRefreshListView) findViewById(R.id.lv_customers);
		tv_customer_edit = (TextView) findViewById(R.id.tv_customer_edit);
		tv_customer_edit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				int count = cidList.size();
				if (count == 0 || cidList == null) {
					Toast.makeText(MyCustomers.this, "未选择客户！",
							Toast.LENGTH_SHORT).show();
				} else {
					// Joins the cids with commas and no trailing comma: ["a","b","c"] gives "a,"
					// at i=0, "a,b," at i=1 and "a,b,c" at i=2, while ["a"] gives just "a".
					for (int i = 0; i < count; i++) {
						if (i == 0 && 1 != count) {
							ids = cidList.get(i) + ",";
						} else if (i == 0 && 1 == count) {
							ids = cidList.get(i);
						} else if (i != count - 1) {
							ids = ids + cidList.get(i) + ",";
						} else {
							ids = ids + cidList.get(i);
						}
					}
					Log.e("ids", ids);
					// Transfer first needs a target user, so the request starts only when the
					// dialog's positive button is pressed.
					if (type == 1) {
						selector = new Selector(MyCustomers.this, Selector.USER,
								true);
						selector.setPositiveButton(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Uid = selector.getValue();
								transferData();
							}
						});
						selector.show();
					} else if (type == 2) {
						releaseData();
					} else if (type == 3) {
						deleteData();
					} else {
						Toast.makeText(MyCustomers.this, "未知错误！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		tv_customer_cancel = (TextView) findViewById(R.id.tv_customer_cancel);
		tv_customer_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Leaves selection mode without sending any request.
				clearData();
			}
		});

		// 头部设置
		mNavBar = new NavBar(this);
		mNavBar.setTitle("我的客户");
		// 左边的按钮
		mNavBar.addBtn(NavBar.BTN_BACK,
				new View.OnClickListener() {
					public void onClick(View v) {
						UIHelper.gotoActivity(MyCustomers.this, Main.class);
					}
				});
		// 右边的按钮
		edit_imageButton = mNavBar.addBtnAndReturn(
				NavBar.BTN_EDIT_CUSTOMERS, NavBar.LOCATION_RIGHT,
				new View.OnClickListener() {
					public void onClick(View v) {
						MyCustomersEditPopupWindow myPop = new MyCustomersEditPopupWindow(
								MyCustomers.this);
						myPop.showAsDropDown(v);
					}
				});
		add_imageButton = mNavBar.addBtnAndReturn(
				NavBar.BTN_ADD_CUSTOMERS, NavBar.LOCATION_RIGHT,
				new View.OnClickListener() {
					public void onClick(View v) {
						// Opens the add screen and finishes this one, so this list is not kept on
						// the back stack.
						UIHelper.gotoActivity(MyCustomers.this, AddCustomers.class);
						MyCustomers.this.finish();
					}
				});
		// The adapter must exist before loadData, because MyTask.onPostExecute calls
		// mAdapter.notifyDataSetChanged.
		setModel();
		setEvent();
		loadData();

	}

	/**
	 * Listens for the three action broadcasts; the receiver is unregistered in onDestroy, which
	 * ties it to this activity's lifetime.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_ZHUANG_YI);
		myIntentFilter.addAction(ACTION_SHI_FANG);
		myIntentFilter.addAction(ACTION_DELETE);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Enters selection mode: blocks search, paging and row clicks, resets every row to unchecked,
	 * shows the checkboxes and the edit bar, and disables both nav buttons so no second mode or
	 * screen can start until clearData.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			setEventEnable();
			// Rebuilding the list to the current customersList size keeps getView's
			// isCheckList.get(position) in range.
			isCheckList.clear();
			for (int i = 0; i < customersList.size(); i++) {
				isCheckList.add(false);
			}
			isCheckBoxShow = true;
			mAdapter.notifyDataSetChanged();
			edit_imageButton.setClickable(false);
			add_imageButton.setClickable(false);
			ll_customers_edit.setVisibility(View.VISIBLE);
			if (action.equals(ACTION_ZHUANG_YI)) {
				type = 1;
				tv_customer_edit.setText("转移");
			} else if (action.equals(ACTION_SHI_FANG)) {
				type = 2;
				tv_customer_edit.setText("释放");
			} else if (action.equals(ACTION_DELETE)) {
				type = 3;
				tv_customer_edit.setText("删除");
			}
		}
	};

	protected void onResume() {
		Log.e("onResume", "onResume");
		// getIntent returns the intent that started the activity, so a value of 1 reloads the list
		// on every resume, not just the first one.
		isReflash = getIntent().getIntExtra("isReflash", 0);
		if (1 == isReflash) {
			current_action = 0;
			loadData();
		}
		super.onResume();
	}

	protected void onRestart() {
		Log.e("onResume", "onResume");
		super.onRestart();
	}

	private void setModel() {
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Installs the normal-mode handlers; clearData calls it again to replace the no-op handlers
	 * set by setEventEnable.
	 */
	private void setEvent() {
		rl_search.setVisibility(View.VISIBLE);
		mListView
				.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						// Pull-down refresh always restarts from offset 0.
						current_action = 0;
						current_start = 0;
						loadData();
					}
				});
		mListView
				.setonLoadListener(new PullToRefreshListView.OnLoadListener() {
					public void onLoad() {
						// Load-more uses the offset saved after the previous page.
						current_action = 1;
						current_start = start;
						loadData();
					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int posttion, long id) {
				Intent intent = new Intent(MyCustomers.this,
						MyCustomersDetails.class);
				// The position is lowered by one before indexing customersList, so list positions
				// run one ahead of list indexes.
				intent.putExtra("cid", customersList.get(posttion - 1).getCid());
				startActivity(intent);
			}
		});
	}

	/**
	 * Selection-mode handlers: refresh and load gestures are ended at once without loading
	 * anything, and row clicks do nothing.
	 */
	private void setEventEnable() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_search.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		rl_search.setVisibility(View.GONE);
		mListView
				.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						mListView.onRefreshComplete();
					}
				});
		mListView
				.setonLoadListener(new PullToRefreshListView.OnLoadListener() {
					public void onLoad() {
						mListView.onLoadComplete();
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int posttion, long id) {
			}
		});
	}

	/**
	 * Leaves selection mode. isCheckList is left as it is; the receiver resets it the next time
	 * selection mode starts, and MyTask rebuilds it after each load.
	 */
	private void clearData() {
		cidList.clear();
		ids = "";
		edit_imageButton.setClickable(true);
		add_imageButton.setClickable(true);
		isCheckBoxShow = false;
		mAdapter.notifyDataSetChanged();
		ll_customers_edit.setVisibility(View.GONE);
		setEvent();
	}

	private void loadData() {
		// a full reload always starts from the first page
		if (current_action == 0) {
			current_start = 0;
		}
		// cancel(true) means AsyncTask skips onPostExecute for the old task, so a slower earlier
		// request cannot overwrite the newer list.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}

	private void deleteData() {
		// Same pattern as loadData: an unfinished earlier request of the same kind is cancelled
		// before a new one starts.
		if (mDeleteTask != null && mDeleteTask.getStatus() != AsyncTask.Status.FINISHED) {
			mDeleteTask.cancel(true);
		}
		mDeleteTask = new MyDeleteTask();
		mDeleteTask.execute();
	}

	private void transferData() {
		if (mTransferTask != null && mTransferTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTransferTask.cancel(true);
		}
		mTransferTask = new MyTransferTask();
		mTransferTask.execute();
	}

	private void releaseData() {
		if (mReleaseTask != null && mReleaseTask.getStatus() != AsyncTask.Status.FINISHED) {
			mReleaseTask.cancel(true);
		}
		mReleaseTask = new MyReleaseTask();
		mReleaseTask.execute();
	}

	/**
	 * 为ListView填充数据的适配器
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Keeps one inflated row per position and never evicts it, so convertView is ignored and
		 * each position always reuses its own view.
		 */
		private HashMap<Integer, View> views = new HashMap<Integer, View>();

		private ViewHolder holder = null;

		public int getCount() {
			return customersList.size();
		}

		public Customers getItem(int position) {
			return customersList.get(position);
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = views.get(position);
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(MyCustomers.this).inflate(
						R.layout.my_customers_list_item, null);
				holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
				holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (isCheckBoxShow) {
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.GONE);
			}
			// A new listener is set on every bind so it captures the current position. Unchecking
			// removes the row's cid from cidList and checking appends it.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (!cb.isChecked()) {
						isCheckList.set(position, false);
						String cid = customersList.get(position).getCid();
						for (int j = 0; j < cidList.size(); j++) {
							if (cidList.get(j).equals(cid)) {
								cidList.remove(j);
							}
						}
						cb.setChecked(false);
					} else {
						isCheckList.set(position, true);
						cidList.add(customersList.get(position).getCid());
						cb.setChecked(true);
					}
				}
			});
			holder.tv_name.setText(customersList.get(position).getName());
			// setChecked does not fire the OnClickListener, so restoring the checkbox state here
			// leaves cidList unchanged.
			if (isCheckList.get(position)) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
			return view;
		}

		public final class ViewHolder {
			private CheckBox checkbox;
			private TextView tv_name;
		}

	}

	/**
	 * 异步加载列表数据
	 */
	class MyTask extends AsyncTask<String, Integer, ArrayList<Customers>> {

		@Override
		protected ArrayList<Customers> doInBackground(String... params) {
			// Requests one page of 15 from offset current_start, filtered by the last submitted
			// search text.
			HttpUtils http = new HttpUtils();
			http.addParam("start", current_start);
			http.addParam("limit", 15);
			http.addParam("search", search_content);
			String response = http.postRequest(MyCustomers.this, AppContext.getInstance().getUrls().MY_CUSTOMERS);
			ArrayList<Customers> cList = new ArrayList<Customers>();
			try {
				// The response must be JSON with "success", "msg" and a "data" array of objects
				// with "cid" and "name"; missing fields become empty strings. A false success or a
				// missing data array yields an empty list, and a parse error also sets success to
				// false.
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
				JSONArray data = obj.optJSONArray("data");
				if (success && data != null) {
					for (int i = 0; i < data.length(); i++) {
						JSONObject info = data.optJSONObject(i);
						Customers customers = new Customers();
						customers.setCid(info.optString("cid", ""));
						customers.setName(info.optString("name", ""));
						cList.add(customers);
					}
					return cList;
				}
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			return cList;
		}

		@Override
		protected void onPostExecute(ArrayList<Customers> list) {
			// start is the offset for the next page, and it moves in steps of 15 to match the
			// "limit" sent in MyTask. A refresh sets it to 15. Each later load that succeeds adds
			// 15, giving 30, then 45, and so on.
			if (current_action == 0) {
				mListView.onRefreshComplete();
				start = 15;
			} else if (current_action == 1) {
				mListView.onLoadComplete();
				if (success) {
					start += 15;
				}
			}
			// On success a refresh replaces the list and a load-more appends to it. Both rebuild
			// isCheckList to the full size and clear cidList; for example, 15 rows plus a page of
			// 7 gives 22 rows and 22 false entries.
			if (success) {
				if (current_action == 0) {
					customersList.clear();
				}
				isCheckList.clear();
				cidList.clear();
				customersList.addAll(list);
				for (int i = 0; i < customersList.size(); i++) {
					isCheckList.add(false);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// On failure the current list is kept and the server message is shown.
				UIHelper.showNetworkException(MyCustomers.this, msg);
			}
		}

	}

	/**
	 * Posts ids to the delete endpoint and only records success and msg; the null result is not
	 * used.
	 */
	class MyDeleteTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("ids", ids);
			String response = http.postRequest(MyCustomers.this, AppContext.getInstance().getUrls().DELETE_CUSTOMERS);
			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Setting current_action to 0 before loadData makes the reload start from offset 0. On
			// failure selection mode and the checked cids stay as they were, so the user can try
			// again.
			if (success) {
				Toast.makeText(MyCustomers.this, "删除成功", Toast.LENGTH_SHORT).show();
				current_action = 0;
				clearData();
				loadData();
			} else {
				UIHelper.showNetworkException(MyCustomers.this, msg);
			}
		}

	}

	/**
	 * Posts the selected cids together with the user chosen in the Selector dialog.
	 */
	class MyTransferTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("cids", ids);
			http.addParam("toUid", Uid);
			String response = http.postRequest(MyCustomers.this, AppContext.getInstance().getUrls().TRANSFER_CUSTOMERS);
			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Same flow as delete: on success it leaves selection mode and reloads from the first
			// page, and on failure it keeps the selection.
			if (success) {
				Toast.makeText(MyCustomers.this, "转移成功", Toast.LENGTH_SHORT).show();
				current_action = 0;
				clearData();
				loadData();
			} else {
				UIHelper.showNetworkException(MyCustomers.this, msg);
			}
		}

	}

	/**
	 * Posts only the selected cids to the release endpoint.
	 */
	class MyReleaseTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("cids", ids);
			String response = http.postRequest(MyCustomers.this, AppContext.getInstance().getUrls().RELEASE_CUSTOMERS);
			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Same flow as delete: on success it leaves selection mode and reloads, and on failure
			// it keeps the selection.
			if (success) {
				Toast.makeText(MyCustomers.this, "释放成功", Toast.LENGTH_SHORT).show();
				current_action = 0;
				clearData();
				loadData();
			} else {
				UIHelper.showNetworkException(MyCustomers.this, msg);
			}
		}

	}

	public void onDestroy() {
		Log.e("onDestroy-all", "onDestroy");
		// Pairs with registerBoradcastReceiver in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

}
