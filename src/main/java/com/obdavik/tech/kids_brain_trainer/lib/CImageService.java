/*
 * Sizes images and adds them to layouts. The scaled-size helpers read a drawable's intrinsic size
 * and keep its aspect. The add methods create an ImageView with the drawable as its background,
 * give it layout params with margins and attach it to the given layout. Every method is static,
 * and the only state is the fixed digit table.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zensarix.lib.R;

/**
 * Places images in layouts, sized from each drawable's own aspect. The drawable becomes the view's
 * background, so callers can read it back with getBackground and swap it with
 * setBackgroundResource. ImageService is this helper under its general name.
 */
public class CImageService {

	/**
	 * getNumberIcon indexes this table directly by digit, so the entries must stay in order from 0
	 * to 9.
	 */
	private static final Integer[] s_numberIcons = new Integer[] {
		R.drawable.nmb_0, R.drawable.nmb_1, R.drawable.nmb_2, R.drawable.nmb_3, R.drawable.nmb_4,
		R.drawable.nmb_5, R.drawable.nmb_6, R.drawable.nmb_7, R.drawable.nmb_8, R.drawable.nmb_9 };

	/**
	 * The height that keeps the drawable's aspect at the given width; a drawable with no intrinsic
	 * size counts as square.
	 */
	public static int getScalledHeight(Context context, int resId, int width) {
		Drawable drawable = context.getDrawable(resId);
		return scale(width, drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth());
	}

	public static int getScalledWidth(Context context, int resId, int height) {
		Drawable drawable = context.getDrawable(resId);
		return scale(height, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	/**
	 * Multiplying before dividing keeps integer precision: width 300 with a 200x100 drawable gives
	 * height 300 * 100 / 200 = 150. A zero or negative intrinsic size returns length unchanged.
	 */
	private static int scale(int length, int to, int from) {
		return (to <= 0 || from <= 0) ? length : length * to / from;
	}

	/**
	 * The image of a single digit, 0 to 9.
	 */
	public static int getNumberIcon(Context context, int digit) {
		// A digit outside 0 to 9 throws ArrayIndexOutOfBoundsException; the context is never read.
		return s_numberIcons[digit];
	}

	/**
	 * Adds the image at the given width and its own aspect's height. The margins are in setMargins
	 * order; ruleVerb is a RelativeLayout rule such as CENTER_IN_PARENT, or -1 for none, so the view
	 * is placed by its margins alone. The last argument is null at every caller.
	 */
	public static ImageView addImageWithWidthToLayout(int resId, int width, RelativeLayout layout,
			int leftMargin, int topMargin, int rightMargin, int bottomMargin, int ruleVerb, Object unused) {
		ImageView image = new ImageView(layout.getContext());
		image.setBackgroundResource(resId);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
				getScalledHeight(layout.getContext(), resId, width));
		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		if (ruleVerb != -1)
			params.addRule(ruleVerb);
		layout.addView(image, params);
		return image;
	}

	public static ImageView addImageToLinearLayout(int resId, int width, int height,
			int leftMargin, int topMargin, int rightMargin, int bottomMargin, LinearLayout layout) {
		ImageView image = new ImageView(layout.getContext());
		image.setBackgroundResource(resId);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		layout.addView(image, params);
		return image;
	}
}
