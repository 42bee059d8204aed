/*
 * Shows a paged, pull-to-refresh list of new workflows for the sortId passed in the Intent, and
 * opens WfForm for a tapped row. A refresh or load-more gesture sets current_action and
 * current_start, then loadData runs a LoadDataTask that posts sortId, the offset and a page size
 * of 15. The task parses the reply into WfNewData and, back on the UI thread, clears mData
 * (refresh) or appends to it (load-more) before notifying the SimpleAdapter. mData is shared by
 * the adapter, the click handler and the task, and the UI-thread callbacks are what change it.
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
import cn.lorsatix.entity.WfNewData;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class WfNewList extends BaseActivity {
	/**
	 * Category id from the launching Intent; it is 0 when the extra is missing, and it is sent
	 * unchanged with every page request.
	 */
	private int sortId;
	
	private PullToRefreshListView newListView;
	private SimpleAdapter mAdapter;
	private List<Map<String, String>> mData;
	private int start = 0;
	/**
	 * Offset actually sent by the running task: 0 for a refresh, or a copy of start for a
	 * load-more.
	 */
	private int current_start = start;
	/**
	 * 0 means refresh and 1 means load-more; onPostExecute reads it to pick the completion call
	 * and to decide whether mData is cleared first.
	 */
	private int current_action = 0;
	private LoadDataTask mTask;//下载任务

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wf_new_list);
		Intent intent = getIntent();
		sortId = intent.getIntExtra("sortId", 0);
	
		initView();
		setModel();
		loadData();
	}

	
	
	private void initView() {
		mData = new ArrayList<Map<String,String>>();
		newListView = (PullToRefreshListView) findViewById(R.id.wf_new_list);
		newListView.setStateToRefresh();
		
		//添加导航栏                                          
		NavBar tbar=new NavBar(this);		
		tbar.setTitle(getResources().getString(R.string.title_wf_new));
		tbar.addBtn(NavBar.BTN_BACK,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(WfNewList.this, WfSortList.class);
			}
		});
		
		//添加下拉刷新监听器                                            
		newListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {  
            @Override  
            public void onRefresh() {  
            	current_action = 0;
                current_start = 0;
                
             	loadData();
            }  
        });
		
		//添加上拉加载更多的监听器
		newListView.setonLoadListener(new PullToRefreshListView.OnLoadListener() {  
            @Override  
            public void onLoad() {  
            	current_action = 1;
            	current_start = start; 
            	
            	loadData();
            }
        });
		
		//添加ListView的点击监听器
		newListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int posttion, long id) {
				
				// The list position is shifted down by one before indexing mData, so position 1
				// opens the first loaded row; the row's "id" value must parse as an int.
				Map<String, String> map = mData.get(posttion - 1);
				int flowId =  Integer.parseInt(map.get("id").toString());				
				
				Intent intent = new Intent(WfNewList.this,
						cn.lorsatix.ui.WfForm.class);
				intent.putExtra("from", "new");
				intent.putExtra("flowId", flowId);
				
				
            WfNewList.this.startActivity(intent);
			}
		});
		
	}

	private void setModel() {
		// Binds each row map's "name" value to the item's text view; the adapter holds mData
		// itself, so later clear/addAll calls appear after notifyDataSetChanged.
		mAdapter = new SimpleAdapter(this,
				mData,
				R.layout.wf_new_list_item, //要使用的项目布局 
				new String[]{"name"}, 
				new int[]{R.id.new_list_flowName});	
		
		
		newListView.setAdapter(mAdapter);
		
	}

	private void loadData() {
		// An unfinished earlier task is cancelled so only the newest request updates the list; a
		// cancelled AsyncTask does not reach onPostExecute.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new LoadDataTask();
		mTask.execute();
	}

	class LoadDataTask extends AsyncTask<String, Integer, WfNewData> {

		@Override
		protected WfNewData doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("sortId", sortId);
			http.addParam("start", current_start);
			http.addParam("limit", 15);
			String response = http.postRequest(WfNewList.this,
					AppContext.getInstance().getUrls().WF_NEW_LIST);
			WfNewData data = new WfNewData();
			// A parse failure is only logged; the WfNewData is still returned, and its isSuccess
			// result decides what onPostExecute does.
			try {
				data.parse(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(WfNewData data) {
			if (current_action == 0) {
				newListView.onRefreshComplete();
				// Offsets advance only when the request succeeds: after a refresh the next page
				// starts at 15, and each load-more adds 15 (15, 30, 45...).
				if (data.isSuccess()) start = 15;
			} else if (current_action == 1) {
				newListView.onLoadComplete();
				if (data.isSuccess()) start = start + 15;
			}

			// On a failed reply the current rows stay as they are and the server message is shown
			// instead.
			if (data.isSuccess()) {
				if (current_action == 0) {
					mData.clear();
				}

				mData.addAll(data.toList());
				mAdapter.notifyDataSetChanged();
			} else {
				UIHelper.showNetworkException(WfNewList.this, data.getMsg());
			}
		}
	}
}
