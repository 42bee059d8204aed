/*
 * Loads the workflow categories from the server and shows each one's name in a pull-to-refresh
 * list. Tapping a category opens WfNewList with that category's id. onCreate builds the views,
 * then calls setModel, setEvent and loadData in that order, so the adapter exists before the first
 * result arrives. Each load runs in a MyTask; its onPostExecute refills mData on the UI thread and
 * tells the adapter.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.WfSortData;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

//发起申请--分类列表
public class WfSortList extends BaseActivity {
	/**
	 * The adapter is built around this exact list object, so results are copied into it in place
	 * rather than replacing the field.
	 */
	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	private PullToRefreshListView sortListView;
	private SimpleAdapter mAdapter;
	private MyTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wf_sort_list);
		sortListView = (PullToRefreshListView) findViewById(R.id.wf_sort_list);
		sortListView.setStateToRefresh();
		// Categories come in one request with no paging, so the load-more footer is hidden.
		sortListView.hideMoreView();// 隐藏加载更多

		NavBar nb = new NavBar(this);
		nb.setTitle(getResources().getString(R.string.title_wf_sort));
		nb.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(WfSortList.this, Main.class);
			}
		});
		setModel();
		setEvent();
		loadData();
	}

	private void setModel() {
		mAdapter = new SimpleAdapter(this, mData, R.layout.wf_sort_list_item,
				new String[] { "name" },
				new int[] { R.id.wf_sort_sortName });
		sortListView.setAdapter(mAdapter);
	}

	private void setEvent() {
		sortListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						loadData();
					}
				});
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int posttion, long id) {
				// The position is shifted down by one before indexing mData, so the first data row
				// is expected at position 1. A non-numeric "id" value throws NumberFormatException
				// here.
				int sortId = Integer.parseInt(mData.get(posttion - 1).get("id").toString());
				Intent intent = new Intent(WfSortList.this, WfNewList.class);
				intent.putExtra("sortId", sortId);
				startActivity(intent);
			}
		});
	}

	private void loadData() {
		// A cancelled AsyncTask does not reach onPostExecute, so a slower earlier request cannot
		// overwrite a newer result.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}

	class MyTask extends AsyncTask<String, Integer, WfSortData> {
		@Override
		protected WfSortData doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			String response = http.getRequest(WfSortList.this, AppContext.getInstance().getUrls().WF_SORT_LIST);
			WfSortData data = new WfSortData();
			try {
				// A JSONException is only logged, and the partly filled entity is still returned
				// for onPostExecute to judge with isSuccess.
				data.parse(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(WfSortData data) {
			sortListView.onRefreshComplete();
			// The list is cleared before the success check, so a failed reload leaves it empty and
			// then shows the error message.
			mData.clear();
			if (data.isSuccess()) {
				mData.addAll(data.toList());
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.notifyDataSetChanged();
				UIHelper.showNetworkException(WfSortList.this, data.getMsg());
			}
		}
	}
}
