/*
 * Screen for adding a contact to the customer whose cid arrives in the launching intent. Confirm
 * runs commitData, which requires a name and then starts MyTask to post name, duty, QQ, phone and
 * email. On a successful reply it reopens MyCustomersDetails for that cid with the refresh flag;
 * otherwise it shows the server message.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增联系人
 * 
 */
public class AddLinkMan extends BaseActivity {
	private NavBar mNavBar;
	private EditText et_name;
	private EditText et_duty;
	private EditText et_phone;
	private EditText et_qq;
	private EditText et_email;
	private String cid;
	private String str_name;
	private String str_duty;
	private String str_phone;
	private String str_qq;
	private String str_email;
	private boolean success;
	private String msg;
	private MyTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_linkman);
		// cid is only passed along: it is sent with the new contact and handed back to the details
		// screen on back or success.
		cid = this.getIntent().getStringExtra("cid");
		mNavBar = new NavBar(this);
		mNavBar.setTitle("新增联系人");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AddLinkMan.this,
						MyCustomersDetails.class);
				intent.putExtra("cid", cid);
				startActivity(intent);
				AddLinkMan.this.finish();
			}
		});
		mNavBar.addBtn(NavBar.BTN_SURE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commitData();
			}
		});
		initView();
	}

	private void initView() {
		et_name = (EditText) findViewById(R.id.et_name);
		et_duty = (EditText) findViewById(R.id.et_duty);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_qq = (EditText) findViewById(R.id.et_qq);
		et_email = (EditText) findViewById(R.id.et_email);
	}

	private void commitData() {

		str_name = et_name.getText().toString();

		// Only the name is required; empty text or the literal "null" shows a toast and sends
		// nothing, while the other fields may be empty.
		if (str_name == null || "".equals(str_name)
				|| "null".equals(str_name)) {
			Toast.makeText(AddLinkMan.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		} else {
			str_duty = et_duty.getText().toString();
			str_phone = et_phone.getText().toString();
			str_qq = et_qq.getText().toString();
			str_email = et_email.getText().toString();
			loadData();
		}
	}

	/**
	 * A still-running request is cancelled before a new one starts, so mTask tracks only the
	 * newest submission.
	 */
	private void loadData() {
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}

	class MyTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("cid", cid);
			http.addParam("name", str_name);
			http.addParam("duty", str_duty);
			http.addParam("qq", str_qq);
			// The phone field goes to the server under the key mobile.
			http.addParam("mobile", str_phone);
			http.addParam("email", str_email);
			String response = http.postRequest(AddLinkMan.this, AppContext
					.getInstance().getUrls().ADD_LINKMAN);
			// If the response cannot be parsed, success is cleared in the catch.
			try {
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");
			} catch (JSONException e) {
				success = false;
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer type) {
			// Success adds isReflash 1 so the details screen can reload; failure keeps this screen
			// open with the values as entered.
			if (success) {
				Toast.makeText(AddLinkMan.this, "联系人添加成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(AddLinkMan.this,
						MyCustomersDetails.class);
				intent.putExtra("cid", cid);
				intent.putExtra("isReflash", 1);
				startActivity(intent);
				AddLinkMan.this.finish();
			} else {
				UIHelper.showNetworkException(AddLinkMan.this, msg);
			}
		}
	}

}
