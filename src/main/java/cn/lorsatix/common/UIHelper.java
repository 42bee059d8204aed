/*
 * Static UI helpers: open an activity, show alert, toast and confirm dialogs, and place a phone
 * call. The exit and logout dialogs act only when the user confirms, through AppManager or
 * AppContext.
 */
package cn.lorsatix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.base.AppManager;

/**
 * 应用程序UI工具包: 界面跳转, 提示框, 拨号
 */
public class UIHelper {

	/**
	 * 打开界面; 界面已打开时回到该界面, 不再新建一个
	 */
	public static void gotoActivity(Activity activity, Class<?> cls) {
		Intent intent = new Intent(activity, cls);
		// CLEAR_TOP closes every activity above an instance of cls that is already open, and
		// SINGLE_TOP reuses that instance instead of creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	/**
	 * 提示框
	 */
	public static void showAlert(Context context, String msg) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.prompt)
				.setMessage(msg)
				.setPositiveButton(R.string.btn_sure, null)
				.show();
	}

	/**
	 * Toast提示
	 */
	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 网络异常提示; 服务器没有给出信息时显示默认的网络异常
	 */
	public static void showNetworkException(Context context, String msg) {
		// Null or empty messages fall back to the stored network error text.
		if (msg == null || msg.length() == 0) {
			msg = context.getString(R.string.app_network_exception);
		}
		showToast(context, msg);
	}

	/**
	 * 退出程序提示
	 */
	public static void showIsExit(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.prompt)
				.setMessage(R.string.sure_exit)
				.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming finishes every activity that AppManager is tracking.
						AppManager.getAppManager().finishAllActivity();
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.show();
	}

	/**
	 * 注销提示
	 */
	public static void showIsLogout(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.prompt)
				.setMessage(R.string.sure_logout)
				.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog is closed before logout so it is not left over the activity
						// being logged out.
						AppContext.logout(activity);
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.show();
	}

	/**
	 * 拨打电话
	 */
	public static void callPhone(Activity activity, String phone) {
		// Blank numbers show an error toast and never reach the dialer.
		if (phone == null || phone.trim().length() == 0) {
			showToast(activity, activity.getString(R.string.phone_error));
			return;
		}
		// ACTION_CALL dials at once instead of opening the dialer and needs the CALL_PHONE
		// permission; for example " 123 " becomes "tel:123".
		activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone.trim())));
	}
}
