package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the Google mobile ads banner sizes, which no registry here serves. The smart
 * banner is 32 dp high on screens up to 400 dp high, 50 dp up to 720 dp, and 90 dp above.
 */
public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	public int getHeightInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float screenDp = metrics.heightPixels / metrics.density;
		int bannerDp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
		return Math.round(bannerDp * metrics.density);
	}
}
