/*
 * Its one instance method returns an Intent that asks another app to show a local file; the caller
 * must start it.
 */
package cn.lorsatix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 按文件扩展名生成打开文件的Intent
 */
public class FileOpenUtils {

	public Intent getOpenFileIntent(Context context, File file) {
		String name = file.getName();
		String type = null;
		int index = name.lastIndexOf(".");
		if (index >= 0) {
			// Text after the last dot is lowercased, so "A.PDF" and "a.pdf" look up the same type;
			// for "a.tar.gz" only "gz" is used.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(index + 1).toLowerCase());
		}
		if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK lets the Intent be started from a non-activity Context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}
}
