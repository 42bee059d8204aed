/*
 * Wraps ProgressDialog as a spinner with a default loading message that setLoadText can replace.
 */
package cn.lorsatix.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setMessage("数据载入中，请稍候！");
	}

	public void setLoadText(String content) {
		setMessage(content);
	}
}
