/*
 * Shows the customer name from the launching intent's "name" extra under a customer-details title,
 * and its back button opens SearchCustomers.
 */
package cn.lorsatix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.widget.NavBar;

public class CanNotLook extends BaseActivity {
	private NavBar mNavBar;
	private TextView tv_name;
	private String name="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.can_not_look);
		// getStringExtra returns null when the extra is absent, which replaces the empty default.
		name = getIntent().getStringExtra("name");
		tv_name=(TextView)findViewById(R.id.tv_name);
		
		tv_name.setText(name);
		
		mNavBar = new NavBar(this);
		mNavBar.setTitle("客户详情");
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(CanNotLook.this, SearchCustomers.class);
			}
			
		});
		
	}
}
