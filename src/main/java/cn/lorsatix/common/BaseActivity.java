/*
 * Base activity that registers itself with AppManager when created and unregisters when destroyed,
 * so every subclass can be finished together through Exit.
 */
package cn.lorsatix.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import cn.lorsatix.base.AppManager;

/**
 * 应用程序Activity的基类: 加入/移出AppManager的堆栈
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here is what lets finishAllActivity reach this activity.
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().removeActivity(this);
	}

	/**
	 * 在没有实体菜单键的手机上显示虚拟菜单键
	 */
	public void showVirtualMenu() {
		try {
			// Looked up by reflection because the flag is not present on every platform level;
			// there the lookup throws and the catch below skips it.
			int flag = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null);
			getWindow().addFlags(flag);
		} catch (Exception e) {
			// 没有该标志的系统不显示虚拟菜单键
		}
	}

	/**
	 * 退出程序: 结束所有Activity
	 */
	public void Exit() {
		AppManager.getAppManager().finishAllActivity();
	}
}
