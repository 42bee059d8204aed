/*
 * Shows the about screen. On creation it sets the layout, calls the base class's virtual-menu
 * setup, and adds a navigation bar whose back button opens Settings. It then fills the version
 * label from the installed package's version name.
 */
package cn.lorsatix.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.widget.NavBar;

public class About extends BaseActivity{

	private TextView tv_version ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		showVirtualMenu();
		initView();
	}
	
	//初始化控件
	private void initView() {	
		NavBar tbar = new NavBar(this);
		tbar.setTitle(getResources().getString(R.string.title_aboout));
		tbar.addBtn(NavBar.BTN_BACK, new View.OnClickListener(){
			@Override
			public void onClick(View v){
				UIHelper.gotoActivity(About.this, Settings.class);				
			}
		});
			
		tv_version = (TextView) findViewById(R.id.version);
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			// Flag 0 asks for no extra package details, since only versionName is read. If the
			// lookup fails, the label keeps whatever text the layout gives it.
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			String versionName = packageInfo.versionName;
			tv_version.setText("Android v" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	
	}
}
