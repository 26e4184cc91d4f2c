/*
 * Holds a one-off pulse effect that draws the eye to a view.
 */
package com.obdavik.tech.general.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimationService {

	/**
	 * One pulse around the view's centre: it grows by a fifth in the first half of durationMs and
	 * shrinks back in the second.
	 */
	public static void pump(View view, int durationMs) {
		// Pivots at half the view's own size keep its centre fixed while it grows.
		ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Each pass takes half the time, and the one reversed repeat plays it back: 800 ms gives
		// 400 ms up and 400 ms down.
		pulse.setDuration(durationMs / 2);
		pulse.setRepeatCount(1);
		pulse.setRepeatMode(Animation.REVERSE);
		view.startAnimation(pulse);
	}
}
