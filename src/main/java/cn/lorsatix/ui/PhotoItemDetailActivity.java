package cn.lorsatix.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.utils.FileUtil;
import cn.lorsatix.widget.NavBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.IOException;

import ru.truba.touchgallery.GalleryWidget.BasePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.TouchView.TouchImageView;

/**
 * Full-screen pager for an array of image entries passed in the "srcs" extra. Each entry is split
 * on '#': the part before it is the URL to load, and the part after it is used to name the saved
 * file.
 */
public class PhotoItemDetailActivity extends BaseActivity {
	private static final String STATE_POSITION = "STATE_POSITION";
	private GalleryViewPager viewPage = null;
	private PagerAdapter pagerAdapter = null;
	private String[] srcs;
	private int index = 1;

	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private NavBar mNavBar;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the current page so a recreated activity reopens on the same image.
		outState.putInt(STATE_POSITION, viewPage.getCurrentItem());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_item_detail);

		initView();
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).resetViewBeforeLoading(true).cacheOnDisc(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();

		// The "index" extra sets the starting page, but a saved state takes priority over it.
		index = getIntent().getIntExtra("index", 0);
		if (savedInstanceState != null) {
			index = savedInstanceState.getInt(STATE_POSITION);
		}
		srcs = getIntent().getStringArrayExtra("srcs");

		// The title shows the position counting from one, for example index 2 of 5 images reads
		// "(3 / 5)".
		mNavBar.setTitle(new StringBuilder(getResources().getString(R.string.title_see_image))
				.append("(").append(index + 1).append(" / ").append(srcs.length).append(")")
				.toString());
		viewPage = (GalleryViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new ImagePagerAdapter(srcs);
		viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mNavBar.setTitle(new StringBuilder(getResources().getString(
						R.string.title_see_image))
						.append("(").append(position + 1).append(" / ").append(srcs.length).append(")")
						.toString());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Keeps three pages on each side alive, so swiping nearby does not reload and reset those
		// images.
		viewPage.setOffscreenPageLimit(3);
		viewPage.setAdapter(pagerAdapter);
		viewPage.setCurrentItem(index);
	}

	private void initView() {
		mNavBar = new NavBar(this);
		mNavBar.setTitle(getResources().getString(R.string.title_see_image));
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoItemDetailActivity.this.finish();
			}
		});
		mNavBar.addBtn(NavBar.BTN_SAVE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the full image again through the loader, which can answer from its cache,
				// and then writes it as a file to Download on external storage.
				final String src = srcs[viewPage.getCurrentItem()];
				String url = src.split("#")[0];
				imageLoader.loadImage(url, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						Toast.makeText(PhotoItemDetailActivity.this, "保存失败", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage == null) {
							Toast.makeText(PhotoItemDetailActivity.this, "保存失败", Toast.LENGTH_SHORT)
									.show();
						} else {
							String sdPath = FileUtil.getSDPath();
							if (!TextUtils.isEmpty(sdPath)) {
								try {
									FileUtil.saveBitmap(
											new StringBuilder(sdPath).append("/").append("Download")
													.append("/").append(FileUtil.getFileName(src.split("#")[1]))
													.toString(), loadedImage);
									Toast.makeText(PhotoItemDetailActivity.this, "保存至" + sdPath + "/" + "Download", Toast.LENGTH_SHORT).show();
								} catch (IOException e) {
									e.printStackTrace();
									Toast.makeText(PhotoItemDetailActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(PhotoItemDetailActivity.this, "没有存储卡，保存失败", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
	}

	private class ImagePagerAdapter extends BasePagerAdapter {
		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Points the gallery at the touch image on the page now shown, so zoom and pan
			// gestures go to that page.
			super.setPrimaryItem(container, position, object);
			((GalleryViewPager) container).mCurrentView = (TouchImageView) ((ViewGroup) object)
					.findViewById(R.id.image);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			imageLoader.displayImage(images[position].split("#")[0], imageView,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							// Each failure type gets a readable message, and the progress spinner
							// is hidden whatever the outcome.
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Toast.makeText(PhotoItemDetailActivity.this, message, Toast.LENGTH_SHORT).show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
}
