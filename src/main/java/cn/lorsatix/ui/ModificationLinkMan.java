/*
 * Edits one contact of a customer. onCreate reads the customer id and a Linkman passed under the
 * extra key linkmanList, then initView fills the name, phone, QQ and email fields from it. The
 * sure button runs commitData, which checks the name, copies the fields and starts MyTask through
 * loadData. MyTask posts the contact's lid, the cid and the edited values. On success it opens the
 * customer details with a refresh flag and finishes this screen; otherwise it shows the server
 * message, or an empty one.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Linkman;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改联系人资料
 * 
 */
public class ModificationLinkMan extends BaseActivity {

	private EditText et_name;
	private EditText et_phone;
	private EditText et_qq;
	private EditText et_email;
	private MyTask mTask;
	private NavBar mNavBar;
	private String str_name; // 名称
	private String str_phone; // 手机号码
	private String str_sort; // 类型
	private String str_qq; // QQ号
	private String str_email; // 邮箱
	private String cid;// 客户id
	private String msg; // 网络请求结果
	private boolean success; // 网络请求结果

	private Linkman linkman;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_linkman);
		cid = getIntent().getStringExtra("cid");
		// The extra holds a single Linkman despite its key; it must be present, because toString
		// and initView dereference it at once.
		linkman = (Linkman) getIntent().getSerializableExtra("linkmanList");
		Log.e("linkman", linkman.toString());

		mNavBar = new NavBar(this);
		mNavBar.setTitle("客户资料修改");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ModificationLinkMan.this,
						MyCustomersDetails.class);
				// Back opens the details screen for cid without finishing this screen.
				intent.putExtra("cid", cid);
				startActivity(intent);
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

	/**
	 * 初始化控件 修改默认值
	 */
	private void initView() {
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_qq = (EditText) findViewById(R.id.et_qq);
		et_email = (EditText) findViewById(R.id.et_email);

		// A field is filled only when its value is neither empty nor null, with the cursor placed
		// after the text.
		String name = linkman.getName();
		if (!"".equals(name) && name != null) {
			et_name.setText(name);
			et_name.setSelection(name.length());
		}

		String lPhone = linkman.getMobile();
		if (!("".equals(lPhone)) && lPhone != null) {
			et_phone.setText(lPhone);
			et_phone.setSelection(lPhone.length());
		}
		String lQq = linkman.getQq();
		if (!("".equals(lQq)) && lQq != null) {
			et_qq.setText(lQq);
			et_qq.setSelection(lQq.length());
		}
		String lEmail = linkman.getEmail();
		if (!("".equals(lEmail)) && lEmail != null) {
			et_email.setText(lEmail);
			et_email.setSelection(lEmail.length());
		}

	}

	/**
	 * 提交联系人修改
	 */
	private void commitData() {
		str_name = et_name.getText().toString();
		// The literal text null counts as an empty name, so it shows the toast and sends nothing.
		if (str_name == null || "".equals(str_name) || "null".equals(str_name)) {
			Toast.makeText(this, "客户名称不能为空", Toast.LENGTH_SHORT).show();
		} else {
			str_phone = et_phone.getText().toString();
			str_qq = et_qq.getText().toString();
			str_email = et_email.getText().toString();
			loadData();
		}

	}

	private void loadData() {
		// An unfinished earlier request is cancelled before the new one starts, so only the newest
		// task's onPostExecute runs.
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
			// lid identifies the contact being changed, and cid ties it to its customer.
			http.addParam("lid", linkman.getLid());
			http.addParam("cid", cid);
			http.addParam("name", str_name);
			http.addParam("qq", str_qq);
			http.addParam("mobile", str_phone);
			http.addParam("email", str_email);

			String response = http.postRequest(ModificationLinkMan.this,
					AppContext.getInstance().getUrls().UPDATA_LINK_MAN);

			try {
				// On a parse failure the catch clears success and msg, so the general network
				// message is shown.
				JSONObject obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");

			} catch (JSONException e) {
				success = false;
				msg = "";
				e.printStackTrace();
			}

			// The result is always 0; onPostExecute decides only from success.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer type) {
			if (success) {
				Toast.makeText(ModificationLinkMan.this, "修改成功",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(ModificationLinkMan.this,
						MyCustomersDetails.class);
				// The extra isReflash set to 1 asks the details screen to reload, and finish()
				// keeps this form off the back stack.
				intent.putExtra("isReflash", 1); // 1代表刷新
				intent.putExtra("cid", cid);
				startActivity(intent);
				finish();
			} else {
				UIHelper.showNetworkException(ModificationLinkMan.this, msg);
			}
		}
	}
}
