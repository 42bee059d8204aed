/*
 * Shows one contact's details in a form chosen by address-book type. onCreate takes the contact id
 * and type from the intent, picks the detail URL and layout for that type, then starts MyTask.
 * MyTask posts the id on a background thread and hands the parsed JSON to the form filler for the
 * same type on the UI thread. A failed request, an unparsable reply or an unknown type ends in the
 * load-failure toast. Phone fields pass their text to UIHelper.callPhone when tapped.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddrBookInfo extends BaseActivity {
	private int uid;
	private int curAddrBookType;
	private MyTask mTask;
	private CallPhone callPhone;
	private String requestURL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Missing extras default to 0, which is ADDR_BOOK_MY, so such a start requests the my-book
		// detail for id 0.
		uid = intent.getIntExtra("uid", 0);
		curAddrBookType = intent.getIntExtra("type", 0);
		callPhone = new CallPhone();
		// The layout must be set here before loadData, because the form fillers look up field ids
		// that only the matching layout holds. A type outside the three constants sets no layout
		// and leaves requestURL null.
		switch (curAddrBookType) {
		case AddrBook.ADDR_BOOK_MY:
			requestURL = AppContext.getInstance().getUrls().MY_ADDR_BOOK_INFO;
			setContentView(R.layout.addr_book_info_my);
			break;
		case AddrBook.ADDR_BOOK_INSIDE:
			requestURL = AppContext.getInstance().getUrls().INSIDE_ADDR_BOOK_INFO;
			setContentView(R.layout.addr_book_info_inside);
			break;
		case AddrBook.ADDR_BOOK_COMMON:
			requestURL = AppContext.getInstance().getUrls().COMMON_ADDR_BOOK_INFO;
			setContentView(R.layout.addr_book_info_common);
			break;
		}
		
		initView();
		loadData();
	}
	
	private void initView() {
		// 构造NavBar类
		NavBar nav = new NavBar(this); 
		// 设置标题
		nav.setTitle(getResources().getString(R.string.title_addr_book));
		// 返回按钮
		nav.addBtn(NavBar.BTN_BACK, new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(AddrBookInfo.this, AddrBook.class);				
			}
		});
	}
	
	private void loadData() {
		// An unfinished earlier task is cancelled so that its onPostExecute is skipped and only
		// one reply fills the form.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}
	
	/**
	 * Each filler expects the JSON object the server returned and the layout picked for the same
	 * type; optString leaves a field empty when its key is missing.
	 */
	private void loadMyForm(JSONObject data) {
		EditText ed_name = (EditText) findViewById(R.id.user_info_name);
		EditText ed_sex = (EditText) findViewById(R.id.user_info_sex);
		EditText ed_birthday = (EditText) findViewById(R.id.user_info_birthday);
		EditText ed_group = (EditText) findViewById(R.id.user_info_group);
		EditText ed_phone = (EditText) findViewById(R.id.user_info_phone);
		EditText ed_qq = (EditText) findViewById(R.id.user_info_qq);
		EditText ed_mobile = (EditText) findViewById(R.id.user_info_mobile);
		EditText ed_fax = (EditText) findViewById(R.id.user_info_fax);
		EditText ed_email = (EditText) findViewById(R.id.user_info_email);
		EditText ed_houseaddr = (EditText) findViewById(R.id.user_info_houseaddr);
		EditText ed_company = (EditText) findViewById(R.id.user_info_company);
		EditText ed_profession = (EditText) findViewById(R.id.user_info_profession);
		EditText ed_comphone = (EditText) findViewById(R.id.user_info_comphone);
		EditText ed_comzipcode = (EditText) findViewById(R.id.user_info_comzipcode);
		EditText ed_comaddr = (EditText) findViewById(R.id.user_info_comaddr);
		EditText ed_other = (EditText) findViewById(R.id.user_info_other);
		
		ed_name.setText(data.optString("name"));
		ed_sex.setText(data.optString("sex"));
		ed_birthday.setText(data.optString("birthday"));
		ed_group.setText(data.optString("group"));
		ed_phone.setText(data.optString("phone"));
		ed_qq.setText(data.optString("qq"));
		ed_mobile.setText(data.optString("mobile"));
		ed_fax.setText(data.optString("fax"));
		ed_email.setText(data.optString("email"));
		ed_houseaddr.setText(data.optString("houseaddr"));
		ed_company.setText(data.optString("company"));
		ed_profession.setText(data.optString("profession"));
		ed_comphone.setText(data.optString("comphone"));
		ed_comzipcode.setText(data.optString("comzipcode"));
		ed_comaddr.setText(data.optString("comaddr"));
		ed_other.setText(data.optString("other"));
		
		// Tapping these fields dials whatever text they hold.
		ed_phone.setOnClickListener(callPhone);
		ed_mobile.setOnClickListener(callPhone);
		ed_comphone.setOnClickListener(callPhone);
	}
	
	private void loadInsideForm(JSONObject data) {
		EditText ed_name = (EditText) findViewById(R.id.user_info_name);
		EditText ed_sex = (EditText) findViewById(R.id.user_info_sex);
		EditText ed_department = (EditText) findViewById(R.id.user_info_department);
		EditText ed_profession = (EditText) findViewById(R.id.user_info_profession);
		EditText ed_qq = (EditText) findViewById(R.id.user_info_qq);
		EditText ed_mobile = (EditText) findViewById(R.id.user_info_mobile);
		EditText ed_email = (EditText) findViewById(R.id.user_info_email);
		
		ed_name.setText(data.optString("name"));
		ed_sex.setText(data.optString("sex"));
		ed_department.setText(data.optString("department"));
		ed_profession.setText(data.optString("profession"));
		ed_qq.setText(data.optString("qq"));
		ed_mobile.setText(data.optString("mobile"));
		ed_email.setText(data.optString("email"));

		ed_mobile.setOnClickListener(callPhone);
	}
	
	private void loadCommonForm(JSONObject data) {
		EditText ed_name = (EditText) findViewById(R.id.user_info_name);
		EditText ed_sex = (EditText) findViewById(R.id.user_info_sex);
		EditText ed_profession = (EditText) findViewById(R.id.user_info_profession);
		EditText ed_company = (EditText) findViewById(R.id.user_info_company);
		EditText ed_qq = (EditText) findViewById(R.id.user_info_qq);
		EditText ed_mobile = (EditText) findViewById(R.id.user_info_mobile);
		EditText ed_phone = (EditText) findViewById(R.id.user_info_phone);
		EditText ed_fax = (EditText) findViewById(R.id.user_info_fax);
		EditText ed_email = (EditText) findViewById(R.id.user_info_email);
		EditText ed_sharer = (EditText) findViewById(R.id.user_info_sharer);
		
		ed_name.setText(data.optString("name"));
		ed_sex.setText(data.optString("sex"));
		ed_profession.setText(data.optString("profession"));
		ed_company.setText(data.optString("company"));
		ed_qq.setText(data.optString("qq"));
		ed_mobile.setText(data.optString("mobile"));
		ed_phone.setText(data.optString("phone"));
		ed_fax.setText(data.optString("fax"));
		ed_email.setText(data.optString("email"));
		ed_sharer.setText(data.optString("sharer"));	

		ed_mobile.setOnClickListener(callPhone);
		ed_phone.setOnClickListener(callPhone);
	}
	
	/**
	 * One listener instance serves every phone field: it reads the text of whichever EditText was
	 * clicked, so it is only attached to EditText views.
	 */
	class CallPhone implements OnClickListener {
		@Override
		public void onClick(View v) {
			String phone = ((EditText) v).getText().toString();
			UIHelper.callPhone(AddrBookInfo.this, phone);
		}	
	}
	
	class MyTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> msg = new HashMap<String, Object>();
			// what stays 2 until a parsed, successful reply sets it to 1 and stores the JSON
			// object under data; onPostExecute reads data only when what is 1.
			msg.put("what", 2);
			// No URL means the type was unknown, so no request is made and the failure toast
			// follows.
			if (requestURL != null && !requestURL.isEmpty()) {	
				HttpUtils http = new HttpUtils();
				http.addParam("id", String.valueOf(uid));
				String responseText = http.postRequest(AddrBookInfo.this, requestURL);
				// A reply that is not a JSON object throws here and is ignored, which leaves what
				// at 2.
				try {
					// A reply that parses as a JSON object counts as success unless its "success"
					// flag is false, as in a failed request or for a contact that is gone.
					JSONObject data = new JSONObject(responseText);
					if (data.optBoolean("success", true)) {
						msg.put("what", 1);
						msg.put("data", data);
					}
				} catch (JSONException e) {
				}
			}
		
			return msg;
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> msg) {
			// The stored Integer 1 equals the autoboxed 1. The switch uses the same type that
			// chose the layout, so the filler finds its views.
			if (msg.get("what").equals(1)) {
				switch (curAddrBookType) {
				case AddrBook.ADDR_BOOK_MY:
					loadMyForm((JSONObject)msg.get("data"));
					break;
				case AddrBook.ADDR_BOOK_INSIDE:
					loadInsideForm((JSONObject)msg.get("data"));				
					break;
				case AddrBook.ADDR_BOOK_COMMON:
					loadCommonForm((JSONObject)msg.get("data"));
					break;
				}
			} else {
				UIHelper.showToast(AddrBookInfo.this, getString(R.string.load_failure));
			}					

		}
	}
	
}
