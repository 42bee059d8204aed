/*
 * Static helpers that read the app's own package info and the current network state, both through
 * the AppContext singleton.
 */
package cn.lorsatix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.lorsatix.base.AppContext;

/**
 * 应用信息及网络状态
 */
public class ContextUtils {

	/**
	 * 获取App安装包信息
	 */
	public static PackageInfo getPackageInfo() {
		AppContext app = AppContext.getInstance();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// On lookup failure an empty PackageInfo is returned instead of null, so its fields
			// hold defaults such as a null versionName and versionCode 0.
			return new PackageInfo();
		}
	}

	/**
	 * 检测网络是否可用
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active; a network that is still
		// connecting already counts as available.
		return ni != null && ni.isConnectedOrConnecting();
	}
}
