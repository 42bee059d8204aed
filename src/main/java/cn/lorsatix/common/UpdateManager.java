/*
 * Checks the server for a newer version and downloads and installs the package. checkAppUpdate
 * fetches the version JSON on a background thread and hands the result to a Handler, which shows
 * the new-version dialog, or, when asked, a latest-version or failure alert. If the user accepts,
 * downloadApk writes the file to external storage on another thread, sends progress messages to a
 * second Handler, and opens the package installer when done. Both Handlers use the default
 * constructor, so both methods must be called on a thread with a Looper, such as the UI thread.
 */
package cn.lorsatix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.utils.ContextUtils;
import cn.lorsatix.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序更新: 检查新版本, 下载并安装
 */
public class UpdateManager {
	/**
	 * Shared static flag; it is set only by automatic checks that got version data, and it is
	 * never reset here.
	 */
	public static boolean IS_AUTO_CHECKED = false;	// 是否已自动检查过(取得了版本信息并提示过)

	private static final int CHECK_NEWER = 1;		// 有新版本
	private static final int CHECK_LATEST = 2;		// 已是最新版本
	private static final int CHECK_FAILURE = 3;		// 获取版本信息失败
	private static final int DOWN_ING = 4;			// 下载中
	private static final int DOWN_OVER = 5;			// 下载完成
	private static final int DOWN_FAILURE = 6;		// 下载失败

	/**
	 * Created on the first call of getInstence.
	 */
	private static UpdateManager updateManager;

	public static UpdateManager getInstence() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * 检查App更新
	 * @param context
	 * @param showMessage 是否显示检查中、已是最新及失败的提示
	 */
	public void checkAppUpdate(final Context context, final boolean showMessage) {
		// The progress dialog appears only for checks the user asked for; it can be cancelled, and
		// the result is still handled.
		final ProgressDialog checkDialog = showMessage
				? ProgressDialog.show(context, null, context.getString(R.string.version_checking), true, true) : null;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (checkDialog != null) {
					checkDialog.dismiss();
				}
				// 界面已关闭(如登录后)时不提示, 自动检查留给下一个界面
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					return;
				}
				// 取得了版本信息的自动检查才算检查过; 未取得(如首次登录前没有服务器地址)时由下一个界面再查
				if (!showMessage && msg.what != CHECK_FAILURE) {
					IS_AUTO_CHECKED = true;
				}
				// A newer version is announced even for silent checks; the other results are shown
				// only when showMessage is true.
				if (msg.what == CHECK_NEWER) {
					showNoticeDialog(context, (JSONObject) msg.obj);
				} else if (showMessage) {
					UIHelper.showAlert(context, context.getString(msg.what == CHECK_LATEST
							? R.string.latest_version : R.string.cannot_latest_version));
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				String json = new HttpUtils().getRequest(context, AppContext.getInstance().getUrls().UPDATE_VERSION);
				// Starts as failure, which stays in place when the reply cannot be parsed, success
				// is false, or versionCode is missing.
				Message msg = handler.obtainMessage(CHECK_FAILURE);
				try {
					JSONObject version = new JSONObject(json);
					if (version.optBoolean("success")) {
						// Compares whole version codes: server 12 against installed 11 gives
						// CHECK_NEWER, while 11 or less gives CHECK_LATEST.
						msg.what = version.getInt("versionCode") > ContextUtils.getPackageInfo().versionCode
								? CHECK_NEWER : CHECK_LATEST;
						msg.obj = version;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 显示新版本提示框
	 */
	private void showNoticeDialog(final Context context, final JSONObject version) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.soft_version_update) + " " + version.optString("versionName"))
				.setMessage(version.optString("updateLog"))
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// downloadUrl is relative, so it is put after the server base address.
						downloadApk(context, AppContext.getInstance().getUrls().URL_API_HOST + version.optString("downloadUrl"));
					}
				})
				.setNegativeButton(R.string.update_later, null)
				.show();
	}

	/**
	 * 下载安装包到存储卡, 显示进度, 完成后安装
	 */
	private void downloadApk(final Context context, final String url) {
		// Without mounted external storage the download is refused before any dialog opens.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			UIHelper.showAlert(context, context.getString(R.string.no_sdcard));
			return;
		}
		// Saves under the last path segment of the URL in the storage root, so ".../oa.apk"
		// becomes "oa.apk" and replaces any file already there.
		final File apkFile = new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1));
		View view = LayoutInflater.from(context).inflate(R.layout.update_progress, null);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
		final TextView progressText = (TextView) view.findViewById(R.id.update_progress_text);
		// Cannot be cancelled, so it stays open until the handler gets DOWN_OVER or DOWN_FAILURE.
		final AlertDialog downloadDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.file_download)
				.setView(view)
				.setCancelable(false)
				.show();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWN_ING:
					progressBar.setProgress(msg.arg1);
					progressText.setText(msg.arg1 + "%");
					break;
				case DOWN_OVER:
					downloadDialog.dismiss();
					// 安装
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					// NEW_TASK is needed because context may not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					break;
				case DOWN_FAILURE:
					downloadDialog.dismiss();
					UIHelper.showAlert(context, context.getString(R.string.file_download_failure));
					break;
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.connect();
					// Any status other than 200 is thrown here and ends in DOWN_FAILURE.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					// This is -1 when the server sends no length, and then progress stays at 0%.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					byte[] buf = new byte[4096];
					int count = 0, numread, progress = -1;
					while ((numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
						count += numread;
						// The 100L math keeps count * 100 out of int overflow; 1048576 bytes of
						// 4194304 gives 25.
						int p = length > 0 ? (int) (count * 100L / length) : 0;
						// Posts only when the percent changes, so there are at most 101 progress
						// messages whatever the file size.
						if (p != progress) {
							progress = p;
							handler.obtainMessage(DOWN_ING, p, 0).sendToTarget();
						}
					}
					fos.close();
					is.close();
					handler.sendEmptyMessage(DOWN_OVER);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(DOWN_FAILURE);
				}
			}
		}.start();
	}
}
