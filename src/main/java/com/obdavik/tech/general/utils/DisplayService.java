/*
 * Reads the display metrics from the resources at construction and derives pixel sizes from them.
 */
package com.obdavik.tech.general.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display size in pixels, and the margins the screens are laid out with. Margins scale from the
 * 768 px wide design: 16 px regular and 32 px wide at 768.
 */
public class DisplayService {
	private DisplayMetrics m_metrics;

	public DisplayService(Context context) {
		m_metrics = context.getResources().getDisplayMetrics();
	}

	public int getWidth() {
		return m_metrics.widthPixels;
	}

	public int getHeight() {
		return m_metrics.heightPixels;
	}

	public int getRegularSideMargin() {
		// Integer arithmetic drops the fraction: a 1080 px wide screen gives 1080 * 16 / 768 = 22
		// px.
		return getWidth() * 16 / 768;
	}

	public int getWideSideMargin() {
		return getWidth() * 32 / 768;
	}

	/**
	 * Density-independent pixels to pixels, e.g. 5 at density 2 gives 10.
	 */
	public int dbToPixel(int dp) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5, which rounds to 5.
		return Math.round(dp * m_metrics.density);
	}
}
