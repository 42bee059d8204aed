package cn.lorsatix.utils;

import cn.lorsatix.base.AppContext;

public class DimenUtils {

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 * 
	 * @param dp
	 * @return
	 */
	public static int dp2Px(float dp) {
		AppContext appContext = AppContext.getInstance();
		final float scale = appContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest, e.g. 10dp at density 1.5 gives 15.5 then
		// 15.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 * 
	 * @param px
	 * @return px
	 */
	public static int px2Dp(float px) {
		AppContext appContext = AppContext.getInstance();
		final float scale = appContext.getResources().getDisplayMetrics().density;
		// Divides by density; 15 at density 1.5 gives 10.
		return (int) (px / scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 sp 的单位 转成为 px
	 * 
	 * @param sp
	 * @return px
	 */
	public static int sp2Px(float sp) {
		AppContext appContext = AppContext.getInstance();
		final float fontScale = appContext.getResources().getDisplayMetrics().scaledDensity;
		// scaledDensity includes the user's font size setting.
		return (int) (sp * fontScale + 0.5f);
	}
}
