/*
 * Shows a searchable, paged list of completed workflow items fetched from the server, and opens a
 * tapped item in WfForm. loadData cancels any running MyTask and starts a new one. The task posts
 * current_start, a limit of 15 and the search text, then parses the JSON reply into Flow objects
 * on a background thread. It stores the reply's success and msg in fields the activity shares with
 * the task. onPostExecute moves the paging offset on, ends the list's refresh or load state, and
 * then replaces or extends flowList before the adapter redraws the name, number and status of each
 * row.
 */
package cn.lorsatix.ui;

import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Flow;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlreadyFlow extends BaseActivity{
	/**顶部导航条**/
	private NavBar mNavBar;
	private PullToRefreshListView mListView;
	private MyAdapter mAdapter;
	private MyTask mTask;
	private int start=0;
	
	/**
	 * Written by MyTask on its background thread and read back in onPostExecute, so they always
	 * describe the most recent reply.
	 */
	private String msg;
	private boolean success;
	/**
	 * Offset sent with the next request; refresh and search set it to 0, and load-more copies the
	 * running offset start into it.
	 */
	private int current_start;
	/**
	 * Chooses what onPostExecute does with the reply: 0 clears flowList before adding the rows,
	 * and 1 appends them to the rows already shown.
	 */
	private int current_action=0;
	private ArrayList<Flow> flowList=new ArrayList<Flow>();
	//标记是否刷新，在不同页面切换时，用于判断是否刷新列表数据
	private int isReflash=0;
	//查询关键字
	private RelativeLayout rl_search;
	private EditText et_search;
	private ImageView iv_search;
	private String search_content="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_customers);
		current_start=start;

		rl_search=(RelativeLayout)findViewById(R.id.rl_search);
		et_search=(EditText)findViewById(R.id.et_search);
		iv_search=(ImageView)findViewById(R.id.iv_search);
		rl_search.setVisibility(View.VISIBLE); 
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId==EditorInfo.IME_ACTION_SEARCH) {
					search_content=et_search.getText().toString();
					// A search starts a fresh list from the first page. The refresh header shows
					// first so that onRefreshComplete in onPostExecute has a refresh state to close.
					current_action=0;
					current_start=0;
					mListView.setStateToRefresh();
					InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					loadData();
					return true;
				}else {
					return false;
				}
			}
		});
		
		mListView=(PullToRefreshListView)findViewById(R.id.lv_customers);
		mNavBar = new NavBar(this);
		mNavBar.setTitle("已办流程");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(AlreadyFlow.this, Main.class);
			}
			
		});
		
		setModel();
		setEvent();
		loadData();
		
	}
	@Override 
    protected void onResume() { 
    	Log.e("onResume", "onResume");
    	//isReflash为1时重新加载列表
    	isReflash=getIntent().getIntExtra("isReflash", 0);
    	if(1==isReflash){
    		current_action=0;
    		loadData();
    	}
        super.onResume(); 
    } 
	@Override
	protected void onRestart() {
		Log.e("onResume", "onResume");
		super.onRestart();
	}
	private void setModel(){
		mAdapter=new MyAdapter();
		mListView.setAdapter(mAdapter);
	}
	private void setEvent(){
		// Pull-to-refresh and load-more both go through loadData and differ only in the action and
		// offset they set first.
		mListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				current_action=0;
				current_start=0;
				loadData();
			}
		});
		mListView.setonLoadListener(new PullToRefreshListView.OnLoadListener() {
			public void onLoad() {
				current_action=1;
				current_start=start;
				loadData();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int posttion, long id) {
				// List positions are one ahead of flowList indices, so the row at position 1 maps
				// to flowList index 0. Ids default to an empty string when the reply lacks them,
				// and Integer.parseInt then throws NumberFormatException.
				int uFlowId=Integer.parseInt(flowList.get(posttion-1).getuFlowId());
				int uStepId=Integer.parseInt(flowList.get(posttion-1).getuStepId());
				Intent intent=new Intent(AlreadyFlow.this, WfForm.class);
				intent.putExtra("from", "done");
				intent.putExtra("flowId", Integer.parseInt(flowList.get(posttion-1).getFlowId()));
				intent.putExtra("uFlowId", uFlowId);
				intent.putExtra("uStepId", uStepId);
				startActivity(intent);
				
			}
		});
	}
	private void loadData(){
		//取消正在执行的任务
		if(mTask!=null&&mTask.getStatus()!=AsyncTask.Status.FINISHED){
			mTask.cancel(true);
		}
		mTask=new MyTask();
		mTask.execute();
	}
	@Override
	public void onDestroy() {
		Log.e("onDestroy-all", "onDestroy");
		super.onDestroy();
	}
	private class MyAdapter extends BaseAdapter{
		private HashMap<Integer, View> views = new HashMap<Integer, View>();
		private ViewHolder holder = null;
		@Override
		public int getCount() {
			return flowList.size();
		}

		@Override
		public Flow getItem(int position) {
			return flowList.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = views.get(position);
			if (itemView == null) {
				holder = new ViewHolder();
				itemView = LayoutInflater.from(AlreadyFlow.this)
						.inflate(R.layout.flow_list_item, null);
				holder.tv_name=(TextView)itemView.findViewById(R.id.tv_name);
				holder.tv_number=(TextView)itemView.findViewById(R.id.tv_number);
				holder.tv_status=(TextView)itemView.findViewById(R.id.tv_status);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			
			// Text is bound again from flowList on every call, so a row always shows the item now
			// at that position.
			holder.tv_name.setText(flowList.get(position).getFlowName());
			holder.tv_number.setText(flowList.get(position).getFlowNumber());
			holder.tv_status.setText(flowList.get(position).getStatus());
			return itemView;
		}
		 public final class ViewHolder {
			  	private TextView tv_name;
				private TextView tv_number;
				private TextView tv_status;
	        }
	}
	//执行已办流程查询的任务
	class MyTask extends AsyncTask<String, Integer, ArrayList<Flow>>{
		@Override
		protected ArrayList<Flow> doInBackground(String... params) {
			HttpUtils http=new HttpUtils();
			http.addParam("start", current_start);
			http.addParam("limit", 15);
			http.addParam("search", search_content);
			// If the result is not valid JSON, the JSONException is caught and an empty list is
			// returned with success false.
			String result=http.postRequest(AlreadyFlow.this,AppContext.getInstance().getUrls().GET_FLOW_LIST);
			ArrayList<Flow> f_list=new ArrayList<Flow>();
			try {
				JSONObject obj=new JSONObject(result);
				// A missing success key counts as failure, so onPostExecute leaves the list alone
				// and shows msg, which may be an empty string.
				success=obj.optBoolean("success",false);
				msg=obj.optString("msg","");
				JSONArray data=obj.optJSONArray("data");
				
				// The parsed list is returned only when success is true and data is an array;
				// every other case falls through to the empty list below.
				if(success){
				    if(data!=null){
					   for(int i=0;i<data.length();i++){
						JSONObject info=data.optJSONObject(i);
						Flow flow=new Flow();
						flow.setFlowId(info.optString("flowId",""));
						flow.setuFlowId(info.optString("uFlowId",""));
						flow.setuStepId(info.optString("uStepId",""));
						flow.setFlowName(info.optString("flowName",""));
						flow.setFlowNumber(info.optString("flowNumber",""));
						flow.setStatus(info.optString("status",""));
						f_list.add(flow);
					}
					return f_list;
				  }
				}
			}catch (JSONException e) {
				success=false;
				msg="";
				e.printStackTrace();
			}
			return f_list;
		}
		@Override
		protected void onPostExecute(ArrayList<Flow> list) {
	        // start holds the offset of the next page: a successful refresh loads offset 0 and sets
	        // it to 15, and each successful load-more adds 15, so after a refresh and two loads the
	        // next request asks for start=45.
	        if(current_action==0){
	        	mListView.onRefreshComplete();
	        	if(success) start=15;
			}else if(current_action==1){
	        	mListView.onLoadComplete();
	        	if(success) start+=15;
			}
			// On failure flowList keeps its rows, and the offset was not advanced above, so the
			// same page is requested again next time.
			if(success){
    			if(current_action==0){
    				flowList.clear();
    			}
			    flowList.addAll(list);
			    mAdapter.notifyDataSetChanged();
			}else{
				UIHelper.showNetworkException(AlreadyFlow.this,msg);
			}
		}
	}
}
