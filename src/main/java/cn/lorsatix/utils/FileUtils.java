/*
 * Static helpers for the storage card root, for creating directories, and for reading and
 * classifying file extensions.
 */
package cn.lorsatix.utils;

import android.os.Environment;

import java.io.File;

/**
 * 存储卡路径及文件类型工具
 */
public class FileUtils {

	/**
	 * 创建目录的结果
	 */
	public enum PathStatus {
		/**
		 * EXITS means the path already was a directory; ERROR covers both an existing
		 * non-directory file and a failed mkdirs.
		 */
		SUCCESS, EXITS, ERROR
	}

	/**
	 * 存储卡根目录, 以"/"结尾
	 */
	public static String getSDRoot() {
		// Unlike FileUtil.getSDPath, this does not check that storage is mounted.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * 创建目录(含上级目录)
	 */
	public static PathStatus createPath(String path) {
		File file = new File(path);
		if (file.exists()) {
			return file.isDirectory() ? PathStatus.EXITS : PathStatus.ERROR;
		}
		return file.mkdirs() ? PathStatus.SUCCESS : PathStatus.ERROR;
	}

	/**
	 * 文件扩展名(最后一个"."之后), 无扩展名时为""
	 */
	public static String getFileType(String fileName) {
		int index = fileName.lastIndexOf(".");
		if (index < 0) {
			return "";
		}
		// Examples: "a.tar.gz" gives "gz", "a." gives "", and ".jpg" gives "jpg".
		return fileName.substring(index + 1);
	}

	/**
	 * 按扩展名判断是否图片, 不区分大小写
	 */
	public static boolean isImage(String fileType) {
		// Upper-casing makes "jpg" and "Jpg" match; the argument is an extension without the dot,
		// as getFileType returns it.
		String type = fileType.toUpperCase();
		return type.equals("BMP") || type.equals("PNG") || type.equals("JPEG")
				|| type.equals("JPG") || type.equals("GIF");
	}
}
