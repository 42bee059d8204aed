/*
 * Shows customers within a chosen radius of the device's position on a Baidu map. A location
 * client reports fixes every second. The listener moves the location dot on each fix, and on the
 * first one it stores the coordinates, centres the map and starts a load. A load runs a background
 * task that posts the stored latitude, longitude and radius and parses the JSON reply into
 * records; on success it replaces the record list and adds one marker per record. Picking a new
 * radius in the spinner removes the current markers and reloads. Tapping a marker shows a popup
 * with the customer's name, which opens that customer's detail screen.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.NearCustomersData;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfigeration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近客户
 */
public class NearCustomers extends BaseActivity {
	/**
	 * Radius sent to the server as text; it starts as "100" to match the spinner's first entry and
	 * is replaced by each selected entry.
	 */
	private String radius = "100";
	private ArrayList<NearCustomersData> dataList = new ArrayList<NearCustomersData>();
	/**
	 * Markers are added in the same order as dataList, so the marker at index i belongs to the
	 * record at index i; the marker click handler relies on this pairing.
	 */
	private ArrayList<Marker> markerList = new ArrayList<Marker>();
	private MapView mMapView;
	BaiduMap mBaiduMap;
	private NavBar mNavBar;
	private Spinner distance_sp;
	private String[] distanceArray = { "100", "300", "500", "1000", "2000", "3000", "5000" };
	private MyTask mTask;
	/**
	 * msg and success are written by doInBackground on a worker thread and read by onPostExecute
	 * on the UI thread.
	 */
	private String msg;
	private boolean success;
	public MyLocationListenner myListener = new MyLocationListenner();
	private MyLocationConfigeration.LocationMode mCurrentMode = MyLocationConfigeration.LocationMode.NORMAL;
	BitmapDescriptor mCurrentMarker;
	LocationClient mLocClient;
	boolean isFirstLoc = true;// 是否首次定位
	boolean isFirstSelection = true;
	private int index;
	private BitmapDescriptor bd;
	private InfoWindow mInfoWindow;
	/**
	 * Holds the longitude from the first location fix, which every request sends.
	 */
	private double jingdu;
	/**
	 * Holds the latitude from the first location fix; it stays -1.0 until that fix arrives.
	 */
	private double weidu = -1.0;
	private String address = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_customers);
		/*
		 * 获取地图控件引用
		 */
		mMapView = (MapView) findViewById(R.id.bmapView);

		distance_sp = (Spinner) findViewById(R.id.distance_sp);

		ArrayAdapter<String> sidAdapter = new ArrayAdapter<String>(this, R.layout.ospinner, distanceArray);
		sidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		distance_sp.setAdapter(sidAdapter);
		distance_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only takes the markers off the map; markerList itself is emptied later, when the
				// reply arrives in onPostExecute.
				for (int i = 0; i < markerList.size(); i++) {
					markerList.get(i).remove();
				}
				radius = parent.getItemAtPosition(position).toString();
				// Only the spinner's first callback, fired once on setup, is skipped: the first
				// location fix already loads data.
				if (isFirstSelection) {
					isFirstSelection = false;
				} else {
					loadData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		mNavBar = new NavBar(this);
		mNavBar.setTitle("附近客户");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(NearCustomers.this, SearchCustomers.class);
			}
		});

		/*
		 * 获取地图控制器
		 */
		mBaiduMap = mMapView.getMap();

		/*
		 * 设置地图级别（放大缩放级别）
		 */
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
		mBaiduMap.setMapStatus(msu);

		/*
		 * 设置地图模式
		 */
		mBaiduMap.setMyLocationEnabled(true);

		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A fix is requested every 1000 ms, but only the first fix triggers a data load.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();

		mBaiduMap.setMyLocationConfigeration(new MyLocationConfigeration(mCurrentMode, true, mCurrentMarker));
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Button button = new Button(getApplicationContext());
				button.setTextColor(Color.BLACK);
				button.setBackgroundResource(R.drawable.popup);

				LatLng ll = marker.getPosition();
				// The marker position is converted to a screen point, shifted up 47 pixels and
				// converted back, so the popup sits above the icon; a marker drawn at (300, 800)
				// gets its popup anchored at (300, 753).
				Point p = mBaiduMap.getProjection().toScreenLocation(ll);
				p.y -= 47;
				LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
				// Stays null if the tapped marker is not in markerList; the popup then shows a
				// blank button with no click action.
				InfoWindow.OnInfoWindowClickListener listener = null;
				for (int i = 0; i < markerList.size(); i++) {
					// Markers are matched by reference, and the matching index picks the record in
					// dataList.
					if (marker == markerList.get(i)) {
						button.setText(dataList.get(i).getName());
						final String cid = dataList.get(i).getCid();
						listener = new InfoWindow.OnInfoWindowClickListener() {
							public void onInfoWindowClick() {
								Intent intent = new Intent(NearCustomers.this, MyCustomersDetails.class);
								intent.putExtra("cid", cid);
								intent.putExtra("from", "NearCustomers");
								startActivity(intent);
								mBaiduMap.hideInfoWindow();
								// This screen is closed once the detail screen has been started.
								NearCustomers.this.finish();
							}
						};
					}
				}

				mInfoWindow = new InfoWindow(button, llInfo, listener);
				mBaiduMap.showInfoWindow(mInfoWindow);
				// Returning true marks the tap as handled by this listener.
				return true;
			}
		});

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				// Returning false leaves POI taps unhandled here.
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				mBaiduMap.hideInfoWindow();
			}
		});
	}

	// 加载附近客户数据，取消未完成的任务
	private void loadData() {
		// An unfinished request is cancelled so a slower, older reply cannot replace the results
		// for a newer radius; a cancelled AsyncTask does not run onPostExecute.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)
			mTask.cancel(true);
		mTask = new MyTask();
		mTask.execute();
	}

	public void initOverlay() {
		// One icon descriptor is shared by every marker created in this pass.
		BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
		for (int i = 0; i < dataList.size(); i++) {
			// MyTask keeps only records whose coordinates are numeric.
			double jingdu = Double.valueOf(dataList.get(i).getLongitude());
			double weidu = Double.valueOf(dataList.get(i).getLatitude());
			// LatLng takes latitude first, then longitude.
			LatLng llA = new LatLng(weidu, jingdu);
			OverlayOptions oo = new MarkerOptions().position(llA).icon(bd).zIndex(9).title(dataList.get(i).getName());
			Marker mMarkerA = (Marker) mBaiduMap.addOverlay(oo);
			markerList.add(mMarkerA);
		}
		Log.e("dataList", String.valueOf(dataList.size()));
		Log.e("markerList", String.valueOf(markerList.size()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/*
		 * 退出时销毁定位
		 */
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		// Clearing the reference makes the location listener ignore fixes that arrive after the
		// activity is destroyed.
		mMapView = null;
		if (bd != null)
			bd.recycle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView has to be told about the activity's resume and pause so the map follows the
		// activity lifecycle.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	/**
	 * 定位监听，收到新位置时更新地图，首次定位后加载附近客户
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Fixes are dropped when none was given or once onDestroy has run.
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			// Only the first fix stores coordinates and loads customers; later fixes just move the
			// location dot, so the list does not follow the device as it moves.
			if (isFirstLoc) {
				isFirstLoc = false;
				jingdu = location.getLongitude();
				weidu = location.getLatitude();

				LatLng ll = new LatLng(weidu, jingdu);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				loadData();
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/*************************************
	 * 获取附近客户数据源的异步任务类
	 *************************************/
	class MyTask extends AsyncTask<String, Integer, ArrayList<NearCustomersData>> {
		@Override
		protected ArrayList<NearCustomersData> doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			// Always the coordinates captured at the first fix, not the latest position.
			http.addParam("latitude", weidu);
			http.addParam("longitude", jingdu);
			http.addParam("radius", radius);
			String response = http.postRequest(NearCustomers.this, AppContext.getInstance().getUrls().GET_NEAR_CUSTOMERS);
			ArrayList<NearCustomersData> list = new ArrayList<NearCustomersData>();
			try {
				JSONObject obj = new JSONObject(response);
				// success defaults to false and msg to "" when the reply lacks those keys.
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
				JSONArray data = obj.optJSONArray("data");
				// Without success or a data array, control falls through to return the empty list,
				// and onPostExecute then shows msg.
				if (success && data != null) {
					for (int i = 0; i < data.length(); i++) {
						JSONObject info = data.optJSONObject(i);
						// a record without numeric coordinates can't be placed on the map
						if (Double.isNaN(info.optDouble("latitude")) || Double.isNaN(info.optDouble("longitude")))
							continue;
						NearCustomersData neardata = new NearCustomersData();
						neardata.setCid(info.optString("cid", ""));
						neardata.setName(info.optString("name", ""));
						// Coordinates are kept as strings; initOverlay parses them again with
						// Double.valueOf.
						neardata.setLatitude(info.optString("latitude", ""));
						neardata.setLongitude(info.optString("longitude", ""));
						neardata.setDistance(info.optString("distance", ""));
						list.add(neardata);
					}
					return list;
				}
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<NearCustomersData> list) {
			// The old records and marker references are dropped before the new result is applied.
			dataList.clear();
			markerList.clear();
			if (success) {
				// The task's list becomes the activity's record list, and initOverlay then builds
				// one marker per entry in the same order.
				dataList = list;
				initOverlay();
			} else {
				// A failed parse clears success.
				UIHelper.showNetworkException(NearCustomers.this, msg);
			}
		}
	}
}
