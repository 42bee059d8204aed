/*
 * Stand-in for the TouchGallery library's BasePagerAdapter: a plain support PagerAdapter for a
 * GalleryViewPager; subclasses set the pager's mCurrentView in setPrimaryItem.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.support.v4.view.PagerAdapter;

public abstract class BasePagerAdapter extends PagerAdapter {
}
