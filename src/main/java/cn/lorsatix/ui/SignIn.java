/*
 * Arrival check-in screen that shows one Registration passed in as the serializable "registration"
 * extra. The name, address, type, level and phone fields are filled from it, each only when it is
 * non-empty. Tapping the info row starts SignInTwo with the same object and closes this screen.
 * The back button opens RegistrationSigningOut.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Registration;
import cn.lorsatix.widget.NavBar;

/**
 * 到达签到：显示登记信息，点击信息进入签到
 *
 */
public class SignIn extends BaseActivity {
	private NavBar mNavBar;
	private TextView tv_name;//名字
	private TextView tv_address;//地址
	private TextView tv_sort;//类型
	private TextView tv_degree;//程度

	private TextView tv_phone;//电话

	/**
	 * Set once from the intent in onCreate. Both initView and the click handler read it, so it
	 * must be present before initView runs.
	 */
	private Registration registration;
	private LinearLayout ll_sign_in;//点击

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sign_in);
		//获取信息序列化数据
		registration = (Registration) getIntent().getSerializableExtra("registration");
		// The nav bar is set up after the registration is read and before initView fills the
		// fields.
		mNavBar = new NavBar(this);
		mNavBar.setTitle("到达签到");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back opens RegistrationSigningOut instead of calling finish().
				UIHelper.gotoActivity(SignIn.this, RegistrationSigningOut.class);

			}
		});
		initView();

	}

	private void initView(){
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_address=(TextView) findViewById(R.id.tv_address);
		tv_sort=(TextView) findViewById(R.id.tv_sort);
		tv_degree=(TextView) findViewById(R.id.tv_degree);
		tv_phone=(TextView) findViewById(R.id.tv_phone);

		ll_sign_in=	(LinearLayout) findViewById(R.id.ll_sign_in);
		//实现跳转
		ll_sign_in.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent=new Intent(SignIn.this, SignInTwo.class);
				Bundle b=new Bundle();
				// The same Registration object is passed on under the same "registration" key.
				b.putSerializable("registration", registration);
				intent.putExtras(b);
				startActivity(intent);
				// Finishing removes this screen, so returning from SignInTwo does not land here.
				finish();

			}
		});

		//名字
		String name = registration.getName();
		// "".equals(null) is false, so a null value passes the first test and is stopped by the
		// second. A null or empty value leaves the layout's own text in place.
		if (!"".equals(name) && name != null) {
			tv_name.setText(name);
		}
		//地址
		String address = registration.getAddress();
		if (!"".equals(address) && address != null) {
			// Every field except the name gets a fixed prefix label before its value.
			tv_address.setText("地址："+address);
		}
		//类型
		String sort = registration.getSort();
		if (!"".equals(sort) && sort != null) {
			tv_sort.setText("类型："+sort);
		}
		//程度
		String degree = registration.getDegree();
		if (!"".equals(degree) && degree != null) {
			tv_degree.setText("程度："+degree);
		}
		//电话
		String phone = registration.getMobile();
		if (!"".equals(phone) && phone != null) {
			tv_phone.setText("电话："+phone);
		}
	}}
