/*
 * load ends in onBannerNoOffers at once; the real banner fetches an ad.
 */
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

import android.content.Context;
import android.view.View;

import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

/**
 * Stand-in for the Kidoz banner view: an empty view whose loads end with no offers.
 */
public class KidozBannerView extends View {
	private KidozBannerListener m_listener;

	public KidozBannerView(Context context) {
		super(context);
	}

	public void setBannerPosition(BANNER_POSITION position) {
	}

	public void setKidozBannerListener(KidozBannerListener listener) {
		m_listener = listener;
	}

	public void load() {
		if (m_listener != null)
			m_listener.onBannerNoOffers();
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
