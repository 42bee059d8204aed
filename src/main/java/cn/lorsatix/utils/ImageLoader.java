/*
 * Thin wrapper, so screens call displayImage without touching the library singleton directly.
 */
package cn.lorsatix.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * 网络图片显示: 交给AppContext已初始化的Universal Image Loader, 在后台线程下载解码, 在主线程设置图片
 */
public class ImageLoader {

	private com.nostra13.universalimageloader.core.ImageLoader loader;

	public ImageLoader(Context context) {
		loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	}

	public void displayImage(String url, ImageView imageView) {
		// Each call goes to the same singleton, so every wrapper instance uses one shared loader.
		loader.displayImage(url, imageView);
	}
}
