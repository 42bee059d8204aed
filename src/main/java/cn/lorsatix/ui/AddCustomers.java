/*
 * Screen for creating a customer record. onCreate shows a loading mask and starts two background
 * tasks that fetch the customer sort and degree lists into spinners. It also starts periodic
 * location updates: every callback dismisses the mask, and the first fix pre-fills the address
 * field. Each spinner selection maps the shown name back to an id, stored in chooseSid or
 * chooseDegree. The confirm button copies the form into the str_ fields, then MyTask posts them
 * with those ids and, on success, opens the customer list with a refresh extra and finishes this
 * screen.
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
import cn.lorsatix.entity.CustomersSort;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.LoadMask;
import cn.lorsatix.widget.NavBar;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BitmapDescriptor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCustomers extends BaseActivity{
	private EditText et_name,et_linkman,et_phone,et_qq,et_email,et_address;
	private String str_name,str_sort,chooseSid,str_linkman,
								 str_phone,str_qq,str_email,str_address,chooseDegree;
	private Spinner sp_sid,sp_degree;
	private LoadMask mLoadMask;
	
	private String[] customersSortArray;
	private String[] customersDegreeArray;
	private MySortTask mSortTask;
	private MyTask mTask;
	private MyDegreeTask mDegreeTask;
	private NavBar mNavBar;
	
	//网络返回状态
	private boolean success;
	/**
	 * Only MyTask writes these two fields. The sort and degree tasks declare their own fields with
	 * the same names, which shadow these.
	 */
	private String msg;
	/**
	 * Filled in server order by MySortTask. The spinner listener scans this list to turn a chosen
	 * sortName back into its sid.
	 */
	private ArrayList<CustomersSort> customersSortLsit = new ArrayList<CustomersSort>();
	private ArrayList<CustomersDegree> customersDegreeLsit = new ArrayList<CustomersDegree>();
	/**
	 * Every task returns this value from doInBackground to onPostExecute, which ignores it.
	 * commitData sets it to 3 before submitting.
	 */
	private int loadingType = 0;
	
	/*定位sdk开始*/
	//定位请求回调函数
	private	MyLocationListenner myListener = new MyLocationListenner();
	// 定位相关
	LocationClient mLocClient;
	BitmapDescriptor mCurrentMarker;
	// UI相关
	boolean isFirstLoc = true;// 是否首次定位

	//百度地图的参数
	private double jingdu,weidu = -1;
	//反查地址显示的字符串
	private String address = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_customers);
		//初始化
		mNavBar = new NavBar(this);
		mNavBar.setTitle("添加新客户");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The back button opens MyCustomers without the isReflash extra that a successful
				// submit adds.
				UIHelper.gotoActivity(AddCustomers.this, MyCustomers.class);				
			}
		});
		mNavBar.addBtn(NavBar.BTN_SURE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitData();
			}
		});
		
		
		//加载动画
		mLoadMask = new LoadMask(this);
		// Only the location listener dismisses the mask; the list tasks do not. The mask therefore
		// stays up until the first location callback arrives, whether or not the lists have
		// loaded.
		mLoadMask.show();
		//初始化
		initView();		
		// Both list requests start here. Each task fills its own spinner independently in its
		// onPostExecute.
		loadSortData();//加载网络去的客户分类列表
		loadDegreeData();//加载网络获取的客户等级列表
		initLocation();//百度定位开始
	}
	private void initView() {	
		et_name = (EditText) findViewById(R.id.et_name);
		et_linkman = (EditText) findViewById(R.id.et_linkman);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_qq = (EditText) findViewById(R.id.et_qq);
		et_email = (EditText) findViewById(R.id.et_email);
		et_address = (EditText) findViewById(R.id.et_address);
		sp_sid = (Spinner) findViewById(R.id.sp_sid);
		sp_degree = (Spinner) findViewById(R.id.sp_degree);
	}
	
	private void initLocation () {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		//构造定位参数
		LocationClientOption option = new LocationClientOption();
		option.setProdName("Compass");
		option.setOpenGps(true);//打开gps
		// bd09ll requests Baidu's coordinate system, and address type "all" asks the SDK for the
		// address string that the listener later reads through getAddrStr.
		option.setCoorType("bd09ll");
		option.setAddrType("all");//设置地址信息类型 
		// 300000 ms, so a new fix arrives about every five minutes while the client runs.
		option.setScanSpan(300000);//设置频率
		option.setPriority(1);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	protected void onDestroy() {
		// Stops the periodic location requests started in initLocation.
		super.onDestroy();
		//退出时停止定位
		mLocClient.stop();
	}

	private void commitData() {
		str_name = et_name.getText().toString();
		// getText() gives an empty string for a blank field, and the literal text "null" is
		// rejected too. Only the name is checked. The other fields are sent as typed, even if
		// empty, and the spinner ids stay null if no selection has been made.
		if(str_name ==null || "".equals(str_name)||"null".equals(str_name)){
			Toast.makeText(this, "客户名称不能为空", Toast.LENGTH_SHORT).show();
		}else{
			str_linkman = et_linkman.getText().toString();
			str_phone = et_phone.getText().toString();
			str_qq = et_qq.getText().toString();
			str_email = et_email.getText().toString();
			str_address = et_address.getText().toString();
			
			// MyTask reads the str_ fields on its background thread, so they must be assigned
			// before loadData starts it.
			loadingType = 3;
			loadData();
		}
	}

	/** 加载客户分类请求数据 */
	private void loadSortData() {
		// An AsyncTask can only be executed once, so each load builds a new one. Before that, it
		// cancels a previous instance that is still running.
		if (mSortTask != null
				&& mSortTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
			mSortTask.cancel(true);													
		}
		mSortTask = new MySortTask();
		mSortTask.execute();
	}
	
	/** 加载客户等级请求数据 */
	private void loadDegreeData() {
		// Same cancel-then-recreate pattern as loadSortData.
		if (mDegreeTask != null
				&& mDegreeTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
			mDegreeTask.cancel(true);													
		}
		mDegreeTask = new MyDegreeTask();
		mDegreeTask.execute();
	}
	
	/** 加载任务数据 */
	private void loadData() {
		// Same pattern again, used each time the confirm button passes validation.
		if (mTask != null
				&& mTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
			mTask.cancel(true);													
		}
		mTask = new MyTask();
		mTask.execute();
	}
	
	/**获取客户等级数据**/
	class MyDegreeTask extends AsyncTask<String, Integer, Integer>{
		//本任务的网络返回状态，与分类任务互不影响
		private boolean success;
		private String msg;
		
		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			 //发起网络请求
			String response = http.postRequest(AddCustomers.this, 
					AppContext.getInstance().getUrls().GET_CUSTOMERS_DEGREE);
			//解析数据
			try {
				JSONObject obj = new JSONObject(response);
				// success comes straight from the server flag, defaulting to false. A server-side
				// failure therefore shows msg even when data parses.
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
				// getJSONArray throws if "data" is missing, leaving customersDegreeArray null; the
				// catch then clears success, so onPostExecute shows the error instead.
				JSONArray data = obj.getJSONArray("data");				
				int count =  data.length();
				// Array index i and list element i describe the same entry, in server order. For
				// example, data [{id:"7",name:"VIP"}] gives the array ["VIP"] and one
				// CustomersDegree with did "7".
				customersDegreeArray = new String[count];
				for(int i = 0; i < data.length(); i++) {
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
				e.printStackTrace();
			}
			// This method runs off the UI thread, so all spinner setup waits for onPostExecute,
			// which runs on the UI thread.
			return loadingType;
		}
		
		@Override
		protected void onPostExecute(Integer type){
			if(success){
				ArrayAdapter<String> degreeAdapter = new ArrayAdapter<String>(AddCustomers.this,
						R.layout.ospinner,customersDegreeArray);
				degreeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				//将adapter 添加到spinner中 
				sp_degree.setAdapter(degreeAdapter);
				sp_degree.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String str = parent.getItemAtPosition(position).toString();
						// Matches by display name without breaking out of the loop, so if two
						// degrees share a name the last one's id wins. If nothing matches,
						// chooseDegree keeps its previous value.
						for(int i = 0;i<customersDegreeLsit.size();i++){
							if(str.equals(customersDegreeLsit.get(i).getName())){
								chooseDegree = customersDegreeLsit.get(i).getDid();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}else{
					// msg is empty here when the response arrived but had no msg key.
					UIHelper.showNetworkException(AddCustomers.this, msg);
					
			}
		}
}
	
	/**
	 * 定位SDK监听函数
	 */
	private class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// The mask is dismissed on every callback, including a null location, so it closes
			// even when no fix is available.
			mLoadMask.dismiss();
			if (location == null)
				return;
			// Only the first fix fills the address field. Later five-minute updates skip this
			// block, so they never replace what the user typed.
			if (isFirstLoc) {
				isFirstLoc = false;
				jingdu = location.getLongitude();//经度
				weidu = location.getLatitude();//纬度
				address = location.getAddrStr();//反查地址
				// The null check leaves the field untouched when the SDK gives no address string.
				if(address!=null){
					et_address.setText(String.valueOf(address));
				}	
			}
		}
		
		@Override
		public void onReceivePoi(BDLocation poiLocation) { }
	}
	
	/**获取客户分类数据**/
	class MySortTask extends AsyncTask<String, Integer, Integer>{
		//本任务的网络返回状态，与等级任务互不影响
		private boolean success;
		private String msg;
		
		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			 //发起网络请求
			String response = http.postRequest(AddCustomers.this, 
					AppContext.getInstance().getUrls().GET_CUSTOMERS_SID);
			//解析数据
			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
				// As in the degree task, a missing "data" throws and the catch clears success. The
				// adapter is therefore never built from a null customersSortArray.
				JSONArray data = obj.getJSONArray("data");				
				int count =  data.length();
				customersSortArray = new String[count];
				for(int i = 0; i < data.length(); i++) {
					JSONObject obj1 = data.getJSONObject(i);				
					CustomersSort cs = new CustomersSort();
					// This response uses the keys sid and sortName, unlike id and name in the
					// degree response.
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
				e.printStackTrace();
			}
			return loadingType;
		}
		
		@Override
		protected void onPostExecute(Integer type){
			if(success){
				ArrayAdapter<String> sidAdapter = new ArrayAdapter<String>(AddCustomers.this,
						R.layout.ospinner,customersSortArray);
				sidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				//将adapter 添加到spinner中 
				sp_sid.setAdapter(sidAdapter);
				sp_sid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String str = parent.getItemAtPosition(position).toString();
						// Same last-match-wins name lookup as the degree spinner, here setting
						// chooseSid.
						for(int i = 0;i<customersSortLsit.size();i++){
							if(str.equals(customersSortLsit.get(i).getSortName())){
								chooseSid = customersSortLsit.get(i).getSid();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}else{
			UIHelper.showNetworkException(AddCustomers.this, msg);
			}
		}
	}
	
	/**提交添加客户请求**/
	class MyTask extends AsyncTask<String, Integer, Integer>{
		
		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			
			// A fresh HttpUtils per run holds the form parameters. The phone number goes under the
			// key mobile and the degree id under degreeId.
			http.addParam("name", str_name);
			http.addParam("sid", chooseSid);
			http.addParam("degreeId", chooseDegree);
			http.addParam("linkman", str_linkman);
			http.addParam("qq", str_qq);
			http.addParam("mobile", str_phone);
			http.addParam("email", str_email);
			http.addParam("address", str_address);
			 //发起网络请求
			String response = http.postRequest(AddCustomers.this, 
					AppContext.getInstance().getUrls().ADD_CUSTOMERS);
			//解析数据
			try {
				JSONObject obj = new JSONObject(response);
				// This task declares no success or msg of its own, so these lines assign the
				// activity's fields.
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			return loadingType;
		}
		
		@Override
		protected void onPostExecute(Integer type){
			if(success){
				Toast.makeText(AddCustomers.this, "添加成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(AddCustomers.this, MyCustomers.class);
				// The isReflash extra is set to 1 for MyCustomers to read. finish() takes this
				// form off the back stack so Back does not return to it.
				intent.putExtra("isReflash", 1);
				AddCustomers.this.startActivity(intent);
				AddCustomers.this.finish();
			}else{
				UIHelper.showNetworkException(AddCustomers.this, msg);
			}
		}
	}
	
	
}
