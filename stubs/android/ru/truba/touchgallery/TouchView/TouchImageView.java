/*
 * Stand-in for the TouchGallery library's TouchImageView: a plain ImageView (no zoom or pan),
 * inflatable from XML.
 */
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
