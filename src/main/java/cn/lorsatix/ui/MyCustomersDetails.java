/*
 * Shows one customer's details, fetched by the "cid" extra, and links to screens that edit the
 * customer, add or edit contacts, add or open follow-up records, or claim the customer. onCreate
 * reads the intent extras, picks the nav bar buttons from "from" and "flowmanuid", binds the
 * views, then starts MyTask. MyTask parses the JSON reply in the background into the shared fields
 * success, msg, linkmanList and followInfoList, and its onPostExecute stores the result in cds and
 * builds both adapters. ReceivingTask posts cid as "ids" to claim the customer. Most click
 * handlers read cds, which is set only after a successful load.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.CustomersDetails;
import cn.lorsatix.entity.FollowInfo;
import cn.lorsatix.entity.Linkman;
import cn.lorsatix.utils.DateUtils;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.CustomExpandableListView;
import cn.lorsatix.widget.LoadMask;
import cn.lorsatix.widget.NavBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCustomersDetails extends BaseActivity {

	private NavBar mNavBar;
	/**
	 * Latest detail-load task; loadData cancels it if it is still running before starting a new
	 * one.
	 */
	private MyTask mTask;
	private CustomExpandableListView linkman_exlist;
	private ListView lv_degrees;
	private TextView tv_c_name, tv_c_address, tv_c_sort, tv_c_degrees,
			tv_add_linkman, tv_add_followInfo;
	/**
	 * Result of the last successful MyTask; it stays null until then, so the edit button, which
	 * checks it, does nothing before loading ends.
	 */
	private CustomersDetails cds;
	/**
	 * Replaced by MyTask on each load and read directly by MyLinkmanAdapter, which keeps no list
	 * of its own.
	 */
	private ArrayList<Linkman> linkmanList;
	private ArrayList<FollowInfo> followInfoList;
	/**
	 * Shared by both tasks: each doInBackground writes success and msg, and its onPostExecute
	 * reads them to choose between showing data and showing msg as an error.
	 */
	private boolean success;
	private String msg;
	protected LoadMask mLoadMask;
	private String cid;
	private MyLinkmanAdapter mldAdapter;
	private MyDegreesAdapter mdAdapter;
	private String from;// 判断从哪个类跳转过来的
	private ReceivingTask receivingTask;
	private String flowmanuid;// 为"0"时可领取该客户

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_customers_details);
		// An extra that was not put on the intent comes back as null, which the checks below treat
		// like an empty string for "from".
		cid = getIntent().getStringExtra("cid");
		from = getIntent().getStringExtra("from");
		flowmanuid = getIntent().getStringExtra("flowmanuid");
		mLoadMask = new LoadMask(this);
		mNavBar = new NavBar(this);
		mNavBar.setTitle("客户详情");
		mNavBar.addBtn(NavBar.BTN_BACK, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No "from" returns to MyCustomers; "SearchCustomers" and "NearCustomers" return
				// to those screens; any other value makes the back button do nothing.
				if ("".equals(from) || from == null) {
					UIHelper.gotoActivity(MyCustomersDetails.this,
							MyCustomers.class);
				} else {
					if (from.equals("SearchCustomers")) {
						UIHelper.gotoActivity(MyCustomersDetails.this,
								SearchCustomers.class);
					} else if (from.equals("NearCustomers")) {
						UIHelper.gotoActivity(MyCustomersDetails.this,
								NearCustomers.class);
					}

				}
			}
		});
		// Only the MyCustomers path gets the edit button; the claim button is offered only when
		// arriving from SearchCustomers.
		if (from == null || "".equals(from)) {
			mNavBar.addBtn(NavBar.BTN_NEW_WRITE, NavBar.LOCATION_RIGHT, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cds != null) {
						Intent intent = new Intent(MyCustomersDetails.this,
								ModificationCustomers.class);
						Bundle bundle = new Bundle();
						Log.e("cds", cds.toString());
						bundle.putSerializable("cds", cds);
						intent.putExtra("cid", cid); // 根据客户ID
						intent.putExtras(bundle);
						startActivity(intent);
						// Closes this screen once the editor has been started.
						finish();
					}
				}
			});
		} else {// 客户没有客户所有者时，加入我的客户
			if (from.equals("SearchCustomers")) {
				// When "from" is "SearchCustomers", the flowmanuid extra is expected to be
				// present, and only the value "0" shows the claim button.
				if (flowmanuid.equals("0")) {
					mNavBar.addTextView(NavBar.LING_QU, NavBar.LOCATION_RIGHT, new OnClickListener() {
						@Override
						public void onClick(View v) {
							receivingData();
						}
					});
				}
			}
		}

		// initView must run before loadData, because MyTask's onPostExecute writes into the views
		// found there.
		initView();
		loadData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_c_name = (TextView) findViewById(R.id.tv_c_name);
		tv_c_address = (TextView) findViewById(R.id.tv_c_address);
		tv_c_sort = (TextView) findViewById(R.id.tv_c_sort);
		tv_c_degrees = (TextView) findViewById(R.id.tv_c_degrees);
		linkman_exlist = (CustomExpandableListView) findViewById(R.id.linkman_exlist);
		lv_degrees = (ListView) findViewById(R.id.lv_degrees);
		tv_add_linkman = (TextView) findViewById(R.id.tv_add_linkman);
		tv_add_linkman.setOnClickListener(new OnClickListener() {// 添加联系人
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyCustomersDetails.this,
								AddLinkMan.class);
						intent.putExtra("cid", cid);
						startActivity(intent);
						finish();
					}
				});
		tv_add_followInfo = (TextView) findViewById(R.id.tv_add_followInfo);
		// Hands over cds as it is at click time, so the follow-up screen gets whatever the last
		// successful load produced.
		tv_add_followInfo.setOnClickListener(new OnClickListener() {// 添加跟进信息
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyCustomersDetails.this,
								AddFollowInfo.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("cds", cds);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
				});
	}

	/**
	 * 领取数据
	 */
	private void receivingData() {
		// Cancelling a running claim means its onPostExecute does not run, so the mask shown just
		// below is dismissed by the new task instead.
		if (receivingTask != null
				&& receivingTask.getStatus() != AsyncTask.Status.FINISHED) {
			receivingTask.cancel(true);
		}
		mLoadMask.show();
		receivingTask = new ReceivingTask();
		receivingTask.execute();

	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Same cancel-then-restart order as receivingData; the mask shown here is dismissed in
		// MyTask.onPostExecute.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mLoadMask.show();
		mTask = new MyTask();
		mTask.execute();

	}

	/**
	 * Sets the list's height to the sum of its row heights plus dividers, so every row is laid out
	 * at once instead of scrolling inside the list; the cast means it only handles lists backed by
	 * MyDegreesAdapter.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		if (listView == null)
			return;
		MyDegreesAdapter listAdapter = (MyDegreesAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int count = listAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Passing a null convertView makes getView inflate a fresh row for each item just so
			// it can be measured.
			View listItem = listAdapter.getView(i, null, listView);

			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int dividerHeight = listView.getDividerHeight();
		// Example: three rows of 80px with a 2px divider give 240 + 2 * 2 = 244. With no rows,
		// count - 1 is -1, so the result is the negative divider height.
		int allHeight = totalHeight + dividerHeight * (count - 1);
		params.height = allHeight;

		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * 跟进信息的适配器
	 */
	private class MyDegreesAdapter extends BaseAdapter {
		/**
		 * Keeps the list passed in, which is cds's follow-up list, so a tag position indexes the
		 * same record shown in the row.
		 */
		private ArrayList<FollowInfo> data;

		public MyDegreesAdapter(ArrayList<FollowInfo> logList) {
			data = logList;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public FollowInfo getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int id) {
			// The position doubles as the row id.
			return id;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated and its holder cached in the tag; a recycled row reuses
			// its holder and only rebinds data.
			if (convertView == null) {
				convertView = LayoutInflater.from(MyCustomersDetails.this)
						.inflate(R.layout.degrees_list_item, null);
				holder = new ViewHolder();
				holder.iv_degrees = (ImageView) convertView
						.findViewById(R.id.iv_degrees);
				holder.tv_degrees_name = (TextView) convertView
						.findViewById(R.id.tv_degrees_name);
				holder.tv_degrees_posttime = (TextView) convertView
						.findViewById(R.id.tv_degrees_posttime);
				holder.lv_ll = (LinearLayout) convertView
						.findViewById(R.id.lv_ll);
				// The listener is attached only when the row view is first inflated; it reads the
				// row's current position from the tag that each getView sets.
				holder.lv_ll.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyCustomersDetails.this,
								FollowInfoDetails.class);
						// The tag is the position set in getView, and cds.getFollowInfoList() is
						// the same list this adapter shows, so the pid belongs to the row tapped.
						intent.putExtra("pid",
								cds.getFollowInfoList().get((Integer) v.getTag()).getPid());
						intent.putExtra("cid", cds.getCid());
						intent.putExtra("sort", cds.getSort());
						intent.putExtra("degree", cds.getDegree());
						startActivity(intent);
					}
				});

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows move to new positions, so the tag must be refreshed on every bind, not
			// only on inflation.
			holder.lv_ll.setTag(position);
			// The attach flag shows the icon; GONE also removes the space it would take.
			boolean isVisi = data.get(position).getAttach();
			if (isVisi) {
				holder.iv_degrees.setVisibility(View.VISIBLE);
			} else {
				holder.iv_degrees.setVisibility(View.GONE);
			}
			holder.tv_degrees_name.setText(data.get(position).getContent());

			// 时间戳转日期格式
			String time = data.get(position).getPosttime();
			// posttime arrives as a timestamp string and is turned into a display date by
			// DateUtils.Timestamp2Date.
			time = DateUtils.Timestamp2Date(time);
			holder.tv_degrees_posttime.setText(time);
			return convertView;
		}

		public class ViewHolder {
			private LinearLayout lv_ll;// 条目布局
			private ImageView iv_degrees;
			private TextView tv_degrees_name, tv_degrees_posttime;
		}

	}

	class MyTask extends AsyncTask<String, Integer, CustomersDetails> {

		@Override
		protected CustomersDetails doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("cid", cid);
			String response = http.postRequest(MyCustomersDetails.this,
					AppContext.getInstance().getUrls().MY_CUSTOMERS_DETAILS);
			// Created before the try block, so doInBackground always returns an object, even an
			// empty one when parsing fails.
			CustomersDetails customersDetails = new CustomersDetails();
			try {
				JSONObject obj = new JSONObject(response);
				// success and msg are read before "data"; if a later getJSONObject or
				// getJSONArray throws, the catch clears success.
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
				// getJSONObject throws when "data" is absent, which sends control to the catch and
				// clears success; the scalar fields below use optString with "" defaults and never
				// throw.
				JSONObject data = obj.getJSONObject("data");
				Log.e("customersDetailsData", data.toString());
				customersDetails.setName(data.optString("name", ""));
				customersDetails.setCid(data.optString("cid", ""));
				customersDetails.setSid(data.optString("sid", ""));
				customersDetails.setSort(data.optString("sort", ""));
				customersDetails.setAddress(data.optString("address", ""));
				customersDetails.setDegreeId(data.optString("degreeId", ""));
				customersDetails.setDegree(data.optString("degree", ""));
				// The "linkman" and "followInfo" arrays are required in the same way; a missing
				// one ends parsing with success set to false.
				JSONArray linkArray = data.getJSONArray("linkman");
				// A fresh list on each load; it is assigned on the background thread and read by
				// the adapter once onPostExecute runs.
				linkmanList = new ArrayList<Linkman>();
				for (int i = 0; i < linkArray.length(); i++) {
					JSONObject linkobj = linkArray.getJSONObject(i);
					Linkman linkman = new Linkman();
					linkman.setLid(linkobj.optString("lid", ""));
					linkman.setName(linkobj.optString("name", ""));
					linkman.setMobile(linkobj.optString("mobile", ""));
					linkman.setQq(linkobj.optString("qq", ""));
					linkman.setEmail(linkobj.optString("email", ""));
					linkmanList.add(linkman);
				}
				customersDetails.setLinkmanList(linkmanList);// 联系人
				JSONArray followArray = data.getJSONArray("followInfo");
				followInfoList = new ArrayList<FollowInfo>();
				for (int i = 0; i < followArray.length(); i++) {
					JSONObject fiobj = followArray.getJSONObject(i);
					FollowInfo followInfo = new FollowInfo();
					followInfo.setPid(fiobj.optString("pid", ""));
					followInfo.setContent(fiobj.optString("content", ""));
					followInfo.setPosttime(fiobj.optString("posttime", ""));
					followInfo.setAttach(fiobj.optBoolean("attach", false));
					followInfoList.add(followInfo);
				}
				customersDetails.setFollowInfoList(followInfoList);// 客户跟进信息
				Log.e("customersDetails", customersDetails.toString());
				return customersDetails;
			} catch (JSONException e) {
				success = false;
				e.printStackTrace(); // 主要是解析json数据时需要用到
			}

			return customersDetails;
		}

		@Override
		protected void onPostExecute(CustomersDetails cd) {
			// The mask is dismissed whether or not the load succeeded; on failure cds keeps its
			// earlier value.
			mLoadMask.dismiss();
			if (success) {
				cds = cd;
				tv_c_name.setText(cd.getName());
				tv_c_address.setText("地址：" + cd.getAddress());
				tv_c_sort.setText("类型：" + cd.getSort());
				tv_c_degrees.setText("程度：" + cd.getDegree());
				mdAdapter = new MyDegreesAdapter(cd.getFollowInfoList());
				lv_degrees.setAdapter(mdAdapter);
				// Must come after setAdapter, because the helper measures rows through the list's
				// adapter.
				setListViewHeightBasedOnChildren(lv_degrees);
				mldAdapter = new MyLinkmanAdapter();
				linkman_exlist.setAdapter(mldAdapter);
			} else {
				UIHelper.showNetworkException(MyCustomersDetails.this, msg);
			}
		}
	}

	/**
	 * 联系人的适配器
	 */
	private class MyLinkmanAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			// Reads the activity's linkmanList field directly, so it reflects the latest load.
			return linkmanList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each contact has exactly one child row holding its phone, QQ and email.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return linkmanList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The child maps to the same Linkman as its group.
			return linkmanList.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which stay the same for the fixed list a load produces.
			return true;
		}

		/**
		 * Display counter only; it is recomputed in each getGroupView call.
		 */
		private int num;

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder groupHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(MyCustomersDetails.this)
						.inflate(R.layout.linkman_title_list_item, null);
				groupHolder = new GroupHolder();
				groupHolder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				groupHolder.iv_edit = (ImageView) convertView
						.findViewById(R.id.iv_edit);
				// As with the follow-up rows, this listener reads the group's current position
				// from the tag that each getGroupView sets.
				groupHolder.iv_edit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyCustomersDetails.this,
								ModificationLinkMan.class);
						Bundle bundle = new Bundle();
						// The tag holds the group position set in getGroupView, used to pick that
						// contact from cds's list.
						bundle.putSerializable("linkmanList", cds
								.getLinkmanList().get((Integer) v.getTag()));
						intent.putExtras(bundle);
						intent.putExtra("cid", cds.getCid());
						startActivity(intent);
						finish();
					}
				});
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			groupHolder.iv_edit.setTag(groupPosition);
			// Positions start at 0, so group 0 is labelled as contact 1.
			num = groupPosition + 1;
			groupHolder.tv_name.setText("联系人 " + num + "："
					+ linkmanList.get(groupPosition).getName());
			return convertView;
		}

		public class GroupHolder {
			TextView tv_name;
			ImageView iv_edit;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// Each child view is inflated fresh, with convertView not reused, so its listener
			// always captures this group's number.
			View view = LayoutInflater.from(MyCustomersDetails.this).inflate(
					R.layout.linkman_list_item, null);
			TextView tv_phoneNum = (TextView) view.findViewById(R.id.tv_phoneNum);
			TextView tv_qq = (TextView) view.findViewById(R.id.tv_qq);
			TextView tv_email = (TextView) view.findViewById(R.id.tv_email);
			ImageView iv_call_phone = (ImageView) view
					.findViewById(R.id.iv_call_phone);
			// Captured as final so the click listener dials the number of the contact shown in
			// this row.
			final String mobile = linkmanList.get(groupPosition).getMobile();
			iv_call_phone.setOnClickListener(new OnClickListener() {//拨打电话
						@Override
						public void onClick(View v) {
							// ACTION_CALL starts the call directly rather than opening the dialer,
							// which on Android requires the CALL_PHONE permission.
							Intent intent = new Intent(
									Intent.ACTION_CALL,
									Uri.parse("tel:"
											+ mobile));
							startActivity(intent);
						}
					});
			tv_phoneNum.setText("手机：" + mobile);
			tv_qq.setText("QQ：" + linkmanList.get(groupPosition).getQq());
			tv_email.setText("E-mail：" + linkmanList.get(groupPosition).getEmail());
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * 领取客户的异步请求
	 */
	class ReceivingTask extends
			AsyncTask<String, Integer, CustomersDetails> {

		@Override
		protected CustomersDetails doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			// The claim request sends this single cid under the "ids" parameter.
			http.addParam("ids", cid);
			String response = http.postRequest(MyCustomersDetails.this,
					AppContext.getInstance().getUrls().RECEIVING_CUSTOMERS);
			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			// The result is unused; onPostExecute decides only from the shared success and msg
			// fields.
			return null;
		}

		@Override
		protected void onPostExecute(CustomersDetails result) {
			super.onPostExecute(result);
			mLoadMask.dismiss();
			if (success) {
				Toast.makeText(MyCustomersDetails.this, "领取成功", Toast.LENGTH_SHORT).show();
				// After a successful claim the user is returned to SearchCustomers.
				UIHelper.gotoActivity(MyCustomersDetails.this, SearchCustomers.class);
			} else {
				UIHelper.showNetworkException(MyCustomersDetails.this, msg);
			}
		}
	}

}
