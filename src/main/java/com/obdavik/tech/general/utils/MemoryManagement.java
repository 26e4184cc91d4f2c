package com.obdavik.tech.general.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Releases the drawables of a view tree before its container is rebuilt. The container itself
 * stays attached to its parent; the children of an AdapterView belong to its adapter and are
 * released but not removed.
 */
public class MemoryManagement {

	/**
	 * Unhooks the drawables of the view and all its descendants and removes the children of every
	 * ViewGroup that is not an AdapterView.
	 */
	public static void unbindDrawables(View view) {
		unbind(view.getBackground());
		if (view instanceof ImageView) {
			unbind(((ImageView) view).getDrawable());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/**
	 * As unbindDrawables, and the view also drops its own background and image.
	 */
	public static void clearView(View view) {
		unbindDrawables(view);
		view.setBackground(null);
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
	}

	private static void unbind(Drawable drawable) {
		if (drawable != null) {
			drawable.setCallback(null);
		}
	}
}
