/*
 * Shows a list of customers to sign in at or out of, fetched from the server once the device's
 * first location fix arrives. onCreate builds the nav bar, shows a load mask, attaches MyAdapter
 * and the item-click handler, then starts the location client. The first fix received by
 * MyLocationListenner stores latitude, longitude and address in fields and in AddressInfo, then
 * calls loadData. MyTask posts those three values to the registration-customers URL, parses the
 * JSON reply into Registration objects, and on the UI thread swaps rList and refreshes the
 * adapter. Tapping a row opens the sign-in or sign-out screen for that Registration, depending on
 * its signType.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AddressInfo;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Registration;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.LoadMask;
import cn.lorsatix.widget.NavBar;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BitmapDescriptor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationSigningOut extends BaseActivity {
    BitmapDescriptor mCurrentMarker;
    /**
     * Created in initLocation and stopped in onDestroy; onDestroy relies on initLocation having
     * run in onCreate.
     */
    LocationClient mLocClient;
	private ListView mListView;
	private NavBar mNavBar;
	private MyAdapter mAdapter;
	private MyTask mTask;
	/**
	 * Written by MyTask.doInBackground on a worker thread and read by onPostExecute to choose
	 * between showing the list and showing msg. If the reply is not a JSON object, both keep the
	 * previous run's values.
	 */
	private boolean success;
	private String msg;
	/**
	 * Backing list for MyAdapter and the item-click handler, both indexed by list position. A
	 * successful request replaces it as a whole rather than appending to it.
	 */
	private ArrayList<Registration> rList=new ArrayList<Registration>();
    private LoadMask mLoadMask;
    /**
     * Set from the launching intent's isReflash extra each time the activity resumes, 0 when the
     * extra is absent.
     */
    private int isReflash=0;
	private double jingdu;
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Guards the listener so only the first fix triggers a load; the periodic fixes after it are
	 * ignored.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	/**
	 * loadData runs only from the first location fix, which assigns weidu, jingdu and address
	 * beforehand, so these initial values are not what the request sends.
	 */
	private double weidu=-1;
	private String address="1";
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
   
		mListView = (ListView)findViewById(R.id.lv_registration);
		mNavBar = new NavBar(this);
		mNavBar.setTitle("签到");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.gotoActivity(RegistrationSigningOut.this,Main.class);
			}
		});
		mNavBar.addTextView(NavBar.SHOU_GONG_QIAN_DAO, NavBar.LOCATION_RIGHT, new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.gotoActivity(RegistrationSigningOut.this,ManualSignIn.class);
			}
		});

		mLoadMask = new LoadMask(this);
		// Only MyTask.onPostExecute and onDestroy dismiss the mask, so it stays up while waiting
		// for the first location fix and the reply.
		mLoadMask.show();
		setModel();
		setEvent();
		// Started last so the adapter and list already exist when the listener can trigger
		// loadData and notifyDataSetChanged.
		initLocation();
	}
    //地图定位
    private void initLocation(){
    	// 定位初始化
        mLocClient = new LocationClient(this);
        // The listener is registered before start so the first fix is delivered to it.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setProdName("Compass");
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setAddrType("all");//返回的定位结果包含地址信息
        // 5*60*1000 = 300000 ms between periodic location requests; only the first result is acted
        // on because of isFirstLoc.
        option.setScanSpan(5*60*1000);//设置发起定位请求的间隔时间为5分钟
        option.setPriority(1);  //设置下回定位模式 0为网络 1为GPS
        mLocClient.setLocOption(option);
        mLocClient.start();
    }
	protected void onResume(){
		Log.e("onResume", "onResume");
		// Reads the isReflash extra each time the activity resumes.
		isReflash=this.getIntent().getIntExtra("isReflash", 0);
		super.onResume();
	}
	protected void onRestart(){
		Log.e("onResume", "onResume");
		super.onRestart();
	}
	private void setModel(){
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
	}
	private void setEvent(){
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String type = rList.get(position).getSignType();
				// signIn and signOut rows pass the whole Registration as a Serializable extra
				// under "registration" and close this screen. isSign rows only show a toast, and
				// any other signType does nothing.
				if("signIn".equals(type)){
					Intent intent = new Intent(RegistrationSigningOut.this, SignIn.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("registration", rList.get(position));
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}else if("signOut".equals(type)){
					Intent intent = new Intent(RegistrationSigningOut.this, SignOut.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("registration", rList.get(position));
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}else if("isSign".equals(type)){
					Toast.makeText(RegistrationSigningOut.this, "已经签到！", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}
	/**
	 * Cancels a still-running MyTask before starting a new one. A cancelled AsyncTask gets
	 * onCancelled instead of onPostExecute, so only the newest task updates rList.
	 */
	private void loadData(){
		if (mTask!=null&&mTask.getStatus()!=AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}
	/**
	 * Reads rList directly rather than a copy, so after rList is reassigned, notifyDataSetChanged
	 * is enough to show the new rows.
	 */
	private class MyAdapter extends BaseAdapter {
		private HashMap<Integer, View> views=new HashMap<Integer, View>();
		private ViewHolder holder = null;
		public MyAdapter(){

		}
		public int getCount() {
			return rList.size();
		}

		public Registration getItem(int position) {
			return rList.get(position);
		}

		/**
		 * The row id is the position itself.
		 */
		public long getItemId(int id) {
			return id;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Looks up a cached row by position; when none is found, a new row is inflated and its
			// child views are stored in a ViewHolder tag.
			View v = views.get(position);
			if (v==null) {
				holder = new ViewHolder();
				v = LayoutInflater.from(RegistrationSigningOut.this).inflate(R.layout.registration_list_item, null);
				holder.tv_name = (TextView)v.findViewById(R.id.tv_name);
				holder.tv_distance = (TextView)v.findViewById(R.id.tv_distance);
				holder.tv_address = (TextView)v.findViewById(R.id.tv_address);
				holder.tv_sort = (TextView)v.findViewById(R.id.tv_sort);
				holder.tv_degree = (TextView)v.findViewById(R.id.tv_degree);
				holder.tv_phone = (TextView)v.findViewById(R.id.tv_phone);
				holder.tv_singIn = (TextView)v.findViewById(R.id.tv_singIn);
				holder.ll_distance = (LinearLayout)v.findViewById(R.id.ll_distance);
				holder.iv_singIn = (ImageView)v.findViewById(R.id.iv_singIn);
				v.setTag(holder);
			}else {
				holder = (ViewHolder)v.getTag();
			}
			holder.tv_name.setText(rList.get(position).getName());
			// Distance is shown as the server's string with an m suffix, for example "350" becomes
			// "350m".
			holder.tv_distance.setText(rList.get(position).getDistance()+"m");
			holder.tv_address.setText("地址："+rList.get(position).getAddress());
			holder.tv_sort.setText("类型："+rList.get(position).getSort());
			holder.tv_degree.setText("程度："+rList.get(position).getDegree());
			holder.tv_phone.setText("电话："+rList.get(position).getMobile());
			// signType picks the icon and label: signIn uses qiandao_3, while signOut and isSign
			// both use qiandao_1 with different labels. Any other value leaves those views as they
			// were.
			String type = rList.get(position).getSignType();
			if("signIn".equals(type)){
				holder.ll_distance.setVisibility(View.VISIBLE);
				holder.iv_singIn.setBackgroundResource(R.drawable.qiandao_3);
				holder.tv_singIn.setText("签到");
			}else if("signOut".equals(type)){
				holder.ll_distance.setVisibility(View.VISIBLE);
				holder.iv_singIn.setBackgroundResource(R.drawable.qiandao_1);
				holder.tv_singIn.setText("签退");
			}else if("isSign".equals(type)){
				holder.ll_distance.setVisibility(View.VISIBLE);
				holder.iv_singIn.setBackgroundResource(R.drawable.qiandao_1);
				holder.tv_singIn.setText("已拜访");
			}


			return v;

		}
		public final class ViewHolder{
			private TextView tv_name,tv_distance,tv_address,tv_sort,tv_degree,tv_phone,tv_singIn;
			private LinearLayout ll_distance;
			private ImageView iv_singIn;
		}

	}
	/**
	 * Runs the registration-customers request off the UI thread, using the weidu, jingdu and
	 * address values set by the first location fix.
	 */
	class MyTask extends AsyncTask<String, Integer, ArrayList<Registration>>{

		protected ArrayList<Registration> doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("latitude", weidu);
			http.addParam("longitude", jingdu);
			http.addParam("address", address);
			// postRequest takes the activity as context and returns the reply body as a string,
			// which is parsed below.
			String json = http.postRequest(RegistrationSigningOut.this, AppContext.getInstance().getUrls().GET_REGISTRATION_CUSTOMERS);
			ArrayList<Registration> list = new ArrayList<Registration>();
			try {
				JSONObject obj = new JSONObject(json);
				success = obj.optBoolean("success",false);
				msg = obj.optString("msg","");
				JSONArray data = obj.optJSONArray("data");
				// Rows are built only when success is true and a data array is present; missing
				// fields become empty strings. For example, a data array of two objects yields a
				// two-element list returned here.
				if (success&&data!=null) {
					JSONObject info;
					for(int i=0;i<data.length();i++){
						info = data.optJSONObject(i);
						Registration registration = new Registration();
						registration.setCid(info.optString("cid", ""));
						registration.setName(info.optString("name",""));
						registration.setSort(info.optString("sort",""));
						registration.setDegree(info.optString("degree",""));
						registration.setMobile(info.optString("mobile",""));
						registration.setLongitude(info.optString("longitude", ""));
						registration.setLatitude(info.optString("latitude",""));
						registration.setDistance(info.optString("distance",""));
						registration.setAddress(info.optString("address",""));
						registration.setSignType(info.optString("signType",""));
						// The server's sortId field is stored through setSid.
						registration.setSid(info.optString("sortId", ""));
						registration.setDegreeId(info.optString("degreeId", ""));
						list.add(registration);
					}
					return list;
				}
			} catch (JSONException e) {
				mLoadMask.dismiss();
				e.printStackTrace();
			}
			// Reached when success is false, data is missing or the reply is not a JSON object; in
			// each case the list is empty.
			return list;   
		}
		@Override
		protected void onPostExecute(ArrayList<Registration> result) {
			// Runs on the UI thread; the mask is dismissed whether or not the request succeeded.
			mLoadMask.dismiss();
			if (success) {
				// Replaces the adapter's backing list, so a successful reply with an empty data
				// array clears the rows.
				rList = result;
				Log.e("rList", rList.toString());
				mAdapter.notifyDataSetChanged();
			}else {
				// On failure the current rows are kept and the server's msg is shown.
				UIHelper.showNetworkException(RegistrationSigningOut.this, msg);
			}

		}
	}
	
	/**
	 * Stops location updates, cancels any in-flight request so its onPostExecute does not run, and
	 * dismisses the mask.
	 */
	public void onDestroy() {
		Log.e("onDestroy-all", "onDestroy");
		super.onDestroy();
		
		// 退出时销毁定位
        mLocClient.stop();
		// 退出时取消请求并关闭遮罩
		if (mTask != null) {
			mTask.cancel(true);
		}
		mLoadMask.dismiss();
	}
	/**
	 * 定位SDK监听函数
	 */
	private class MyLocationListenner implements BDLocationListener {

	    @Override
	    public void onReceiveLocation(BDLocation location) {
	        if (location == null)
	            return;
	        // Only the first non-null fix is used. It sets the request inputs, mirrors them into
	        // AddressInfo as strings (longitude 116.4 becomes "116.4"), then starts the single
	        // load.
	        if (isFirstLoc) {
	            isFirstLoc = false;
	            jingdu = location.getLongitude();
	            weidu = location.getLatitude();
	            address = location.getAddrStr();
	            AddressInfo.my_address = address;
	            AddressInfo.my_jingdu = String.valueOf(jingdu);
	            AddressInfo.my_weidu = String.valueOf(weidu);
	            loadData();
	        }
	    }

	    /**
	     * Point-of-interest results are not used; the method is empty.
	     */
	    public void onReceivePoi(BDLocation poiLocation) {
	    }
	}
}
