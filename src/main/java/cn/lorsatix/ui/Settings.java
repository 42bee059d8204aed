/*
 * Settings home screen, in which each row opens a further action. The back button closes the
 * screen. The network row opens SettingsNetwork and the about row opens About. The version row
 * starts an update check through UpdateManager, and the logout button hands off to
 * UIHelper.showIsLogout.
 */
package cn.lorsatix.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.lorsatix.app.R;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.common.UpdateManager;
import cn.lorsatix.widget.NavBar;

/**
 * 设置首页
 *
 */
public class Settings extends BaseActivity {
	private Button btnLogout;
	private RelativeLayout rlAbout;
	private RelativeLayout rlCheckVersion;
	private RelativeLayout rlNetwork;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}

	private void initView() {
		NavBar nav = new NavBar(this);
		nav.setTitle(getResources().getString(R.string.title_setting));
		nav.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Each row's view is looked up in the settings layout and given its click handler here.
		rlNetwork = (RelativeLayout) findViewById(R.id.network);
		rlNetwork.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(Settings.this, SettingsNetwork.class);
			}
		});
		rlCheckVersion = (RelativeLayout) findViewById(R.id.check_version);
		rlCheckVersion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check starts only when the user taps the row, not when the screen opens.
				UpdateManager.getInstence().checkAppUpdate(Settings.this, true);
			}
		});

		rlAbout = (RelativeLayout) findViewById(R.id.about);
		rlAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(Settings.this, About.class);
			}
		});

		btnLogout = (Button) findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logout itself happens in UIHelper; this screen only triggers it.
				UIHelper.showIsLogout(Settings.this);
			}
		});
	}
}
