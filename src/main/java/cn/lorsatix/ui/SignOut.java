/*
 * Shows the details of the Registration passed in the intent and forwards that same Registration
 * to SignOutTwo when the sign-out area is tapped. The back button goes to RegistrationSigningOut
 * instead.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Registration;
import cn.lorsatix.widget.NavBar;

public class SignOut extends BaseActivity {

	private TextView tv_name;
	private TextView tv_address;
	private TextView tv_sort;
	private TextView tv_degree;
	private TextView tv_phone;
	private LinearLayout ll_sign_in;
	private Registration registration;
	private NavBar mNavBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_out);

		// The intent must carry a Registration under "registration"; the log call dereferences it
		// at once.
		registration = (Registration) getIntent().getSerializableExtra(
				"registration");
		Log.e("signOut", registration.toString());
		mNavBar = new NavBar(this);
		mNavBar.setTitle("离开签退");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(SignOut.this, RegistrationSigningOut.class);
			}
		});

		initView();

	}

	private void initView() {
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_sort = (TextView) findViewById(R.id.tv_sort);
		tv_degree = (TextView) findViewById(R.id.tv_degree);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		ll_sign_in = (LinearLayout) findViewById(R.id.ll_sign_in);
		// The same Registration is passed on so SignOutTwo can post its cid; finish() drops this
		// screen from the back stack once the next one is started.
		ll_sign_in.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignOut.this, SignOutTwo.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("registration", registration);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});

		String name = registration.getName();
		// The "".equals check comes first and is null-safe; a null or empty value leaves the
		// view's layout text unchanged. Each field below gets its label prefix under the same
		// rule.
		if (!"".equals(name) && null != name) {
			tv_name.setText(name);
		}

		String address = registration.getAddress();
		if (!"".equals(address) && null != address) {
			tv_address.setText("地址：" + address);
		}

		String sort = registration.getSort();
		if (!"".equals(sort) && null != sort) {
			tv_sort.setText("类型：" + sort);
		}

		String degree = registration.getDegree();
		if (!"".equals(degree) && null != degree) {
			tv_degree.setText("程度：" + degree);
		}

		String phone = registration.getMobile();
		if (!"".equals(phone) && null != phone) {
			tv_phone.setText("电话：" + phone);
		}

	}

}
