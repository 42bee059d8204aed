/*
 * Stand-in for the TouchGallery library's GalleryViewPager: a plain support ViewPager,
 * inflatable from XML, with the page image the adapter marks as current in mCurrentView.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class GalleryViewPager extends ViewPager {
	/** Set by the adapter's setPrimaryItem. */
	public TouchImageView mCurrentView;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
