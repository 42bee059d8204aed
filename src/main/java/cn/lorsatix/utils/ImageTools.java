/*
 * Static bitmap helpers: decode a file at a reduced sample size, shrink JPEG output under a size
 * limit, stamp multi-line text on a copy, and scale to exact dimensions.
 */
package cn.lorsatix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 图片处理工具: 采样读取, 压缩, 水印, 缩放
 */
public class ImageTools {

	/**
	 * 按目标宽高采样读取图片文件, 避免读入原图占用过多内存
	 * @param path 图片文件路径
	 * @param reqWidth 目标宽度
	 * @param reqHeight 目标高度
	 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		// 先只读尺寸
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(path, options);

		// 取不小于目标尺寸的最大2的幂作为采样率
		int inSampleSize = 1;
		int height = options.outHeight;
		int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// Example: a 4000x3000 file with a 1000x750 target gives halves of 2000x1500. The loop
			// doubles to 2, then 4, and stops because 2000/4 is below 1000, so the file decodes at
			// 1000x750. An image already within the target keeps sample size 1.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 以JPEG反复压缩, 直到不大于100KB(质量最低10)
	 */
	public static Bitmap compressionImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Integer division makes the test "more than 100 whole KB", so output just under 101 KB
		// passes; at quality 10 the loop stops whatever the size.
		while (baos.size() / 1024 > 100 && quality > 10) {
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		// The result is decoded again from the JPEG bytes, so it carries JPEG loss and no alpha.
		return BitmapFactory.decodeStream(isBm, null, null);
	}

	/**
	 * 在图片副本的左下角画上水印文字, 每行一段
	 */
	public static Bitmap addWaterMark(Bitmap src, String text, Context context) {
		// Canvas needs a mutable bitmap, so the text is drawn on an ARGB_8888 copy and src stays
		// unchanged.
		Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		float density = context.getResources().getDisplayMetrics().density;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(14 * density);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);

		// split drops trailing empty strings, so "a\n" yields one line.
		String[] lines = text.split("\n");
		float lineHeight = paint.getFontSpacing();
		float x = 5 * density;
		// y is the first line's baseline, set so the last baseline sits 5 dp above the bottom.
		// With height 800, density 2, line height 20 and three lines, the baselines fall at 750,
		// 770 and 790.
		float y = bitmap.getHeight() - 5 * density - lineHeight * (lines.length - 1);
		for (String line : lines) {
			canvas.drawText(line, x, y, paint);
			y += lineHeight;
		}
		return bitmap;
	}

	/**
	 * 将图片缩放到指定宽高
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale((float) width / w, (float) height / h);
		// Width and height scale independently, so the aspect ratio can change: 200x100 to 100x100
		// scales by 0.5 and 1.0.
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}
}
