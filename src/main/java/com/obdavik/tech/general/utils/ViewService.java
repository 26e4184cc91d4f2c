/*
 * Holds a helper that puts an activity's window into sticky immersive full screen.
 */
package com.obdavik.tech.general.utils;

import android.app.Activity;
import android.view.View;

public class ViewService {

	/**
	 * Immersive full screen: the status and navigation bars are hidden and come back only for a
	 * moment when the user swipes from an edge.
	 */
	public static void hideSystemUI(Activity activity) {
		// The LAYOUT flags make content lay out as if the bars were absent, so views do not jump
		// as the bars hide and return. IMMERSIVE_STICKY hides them again after a swipe.
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
