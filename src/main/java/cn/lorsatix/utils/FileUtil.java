/*
 * Static helpers for external storage: find the storage card, save a Bitmap to a file, and strip a
 * path down to its file name.
 */
package cn.lorsatix.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存图片到存储卡
 */
public class FileUtil {

	/**
	 * 存储卡路径, 未挂载时为null
	 */
	public static String getSDPath() {
		// Callers must check for null before building paths on it.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}

	/**
	 * 保存图片, 目录不存在时先创建; 扩展名为png时存为PNG, 否则存为JPEG
	 */
	public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
		File file = new File(path);
		File dir = file.getParentFile();
		// getParentFile is null for a bare file name, which is then written relative to the
		// working directory without creating any directory.
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			throw new IOException("Can not create " + dir);
		}
		// The match ignores case: "a.PNG" saves as PNG, while "a.jpg", "a.webp" or a name without
		// an extension saves as JPEG.
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = new FileOutputStream(file);
		try {
			// Quality 100 is the best JPEG quality; PNG is lossless and ignores it.
			if (!bitmap.compress(format, 100, out)) {
				throw new IOException("Can not write " + path);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * 去掉路径, 只留文件名
	 */
	public static String getFileName(String path) {
		// For "/sdcard/pic/a.jpg" this gives "a.jpg"; a path without "/" is returned whole,
		// because lastIndexOf gives -1.
		return path.substring(path.lastIndexOf("/") + 1);
	}
}
