/*
 * Lists the user's customers fifteen at a time with a search box, and hands the tapped customer to
 * ManualSignIn. Tapping the search icon, pulling to refresh, or resuming with isReflash set to 1
 * reloads from offset 0. Load-more requests the page at the running offset start instead. Each
 * load cancels any unfinished MyTask and starts a new one. The task parses the JSON reply into
 * Customers objects in the background and sets the shared success and msg fields. onPostExecute
 * then updates the offset and either replaces or extends customersList before the adapter redraws
 * the names.
 */
package cn.lorsatix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.lorsatix.entity.Customers;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCustomers extends BaseActivity{
	/**顶部导航条**/
	private NavBar mNavBar;
	private PullToRefreshListView mListView;
	private MyAdapter mAdapter;
	private MyTask mTask;
	private int start=0;
	
	private String msg;
	private boolean success;
	private int current_start;
	/**
	 * 0 makes onPostExecute clear customersList before adding the reply, and 1 appends the reply
	 * to the rows already shown.
	 */
	private int current_action=0;
	private ArrayList<Customers> customersList=new ArrayList<Customers>();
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
		
		mListView=(PullToRefreshListView)findViewById(R.id.lv_customers);
		mNavBar = new NavBar(this);
		mNavBar.setTitle("选择客户");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(ChooseCustomers.this, Main.class);
			}
		});
		rl_search=(RelativeLayout)findViewById(R.id.rl_search);
		rl_search.setVisibility(View.VISIBLE);
		et_search=(EditText)findViewById(R.id.et_search);
		iv_search=(ImageView)findViewById(R.id.iv_search);
		// Only a tap on the search icon runs a search; nothing is attached to the keyboard's
		// action key.
		iv_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_content=et_search.getText().toString();
				if(null==search_content){
					search_content="";
				}
				// The keyboard is hidden through the search field's own window token, so no
				// focused view is needed.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(et_search.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				// a search starts a fresh list from the first page
				current_action=0;
				current_start=0;
				loadData();
			}
		});
		setModel();
		setEvent();
		loadData();
		
	}
	@Override 
    protected void onResume() { 
    	//isReflash为1时重新加载列表
    	isReflash=getIntent().getIntExtra("isReflash", 0);
    	if(1==isReflash){
    		// a reload starts a fresh list from the first page
    		current_action=0;
    		current_start=0;
    		loadData();
    	}
        super.onResume(); 
    } 
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	private void setModel(){
		mAdapter=new MyAdapter();
		mListView.setAdapter(mAdapter);
	}
	private void setEvent(){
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
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(ChooseCustomers.this, ManualSignIn.class);
				Bundle bundle=new Bundle();
				// List positions run one ahead of customersList indices, so position 1 sends the
				// customer at index 0. putSerializable requires Customers to be Serializable.
				bundle.putSerializable("customers", customersList.get(position-1));
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing here removes this chooser from the back stack once a customer has been
				// handed on.
				finish();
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
		super.onDestroy();
	}
	private class MyAdapter extends BaseAdapter{
		private HashMap<Integer, View> views = new HashMap<Integer, View>();
		private ViewHolder holder = null;
		@Override
		public int getCount() {
			return customersList.size();
		}

		@Override
		public Customers getItem(int position) {
			return customersList.get(position);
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
				itemView = LayoutInflater.from(ChooseCustomers.this)
						.inflate(R.layout.my_customers_list_item, null);
				holder.tv_name=(TextView)itemView.findViewById(R.id.tv_name);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			
			// Rows show only the customer name, and it is bound again on every call from the item
			// now at that position.
			holder.tv_name.setText(customersList.get(position).getName());
			
			return itemView;
		}
		 public final class ViewHolder {
			  	private TextView tv_name;
	        }
	}
	//执行客户查询的任务
	class MyTask extends AsyncTask<String, Integer, ArrayList<Customers>>{
		@Override
		protected ArrayList<Customers> doInBackground(String... params) {
			HttpUtils http=new HttpUtils();
			http.addParam("start", current_start);
			http.addParam("limit", 15);
			http.addParam("search", search_content);
			// If the response is not valid JSON, an empty list is returned and success is false.
			String result=http.postRequest(ChooseCustomers.this,AppContext.getInstance().getUrls().MY_CUSTOMERS);
			ArrayList<Customers> c_list=new ArrayList<Customers>();
			try {
				JSONObject obj=new JSONObject(result);
				// A reply without a success key counts as failure, and its rows are then ignored
				// even if data is present.
				success=obj.optBoolean("success",false);
				msg=obj.optString("msg","");
				JSONArray data=obj.optJSONArray("data");
				
				if(success){
				    // When success is true but data is not an array, the empty list is returned.
				    // onPostExecute then still treats the request as successful, which empties the
				    // list after a refresh.
				    if(data!=null){
					   for(int i=0;i<data.length();i++){
						JSONObject info=data.optJSONObject(i);
						Customers customers=new Customers();
						
						customers.setCid(info.optString("cid",""));
						customers.setName(info.optString("name",""));
						c_list.add(customers);
					}
					return c_list;
				  }
				}
			}catch (JSONException e) {
				success=false;
				e.printStackTrace();
			}
			return c_list;
		}
		@Override
		protected void onPostExecute(ArrayList<Customers> list) {
	        // A refresh sets the next offset to 15, and each load-more that succeeds adds another 15.
	        if(current_action==0){
	        	mListView.onRefreshComplete();
	        	// Unlike the load-more branch, this reset happens even when the request failed.
	        	start=15;
			}else if(current_action==1){
	        	mListView.onLoadComplete();
	        	if(success){
	        		start+=15;
	        	}
			}
			if(success){
    			if(current_action==0){
    				customersList.clear();
    			}
			    // Rows are appended in the server's order, so with a refresh followed by one
			    // load-more, indices 0 to 14 hold the first page and 15 to 29 hold the second.
			    customersList.addAll(list);
			    mAdapter.notifyDataSetChanged();
			}else{
				// On failure customersList is left unchanged and msg from the reply is shown,
				// possibly as an empty string.
				UIHelper.showNetworkException(ChooseCustomers.this,msg);
			}
		}
	}
}
