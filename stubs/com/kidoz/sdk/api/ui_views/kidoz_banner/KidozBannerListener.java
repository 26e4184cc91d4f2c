package com.kidoz.sdk.api.ui_views.kidoz_banner;

/**
 * Stand-in for the Kidoz banner's callbacks.
 */
public interface KidozBannerListener {
	void onBannerViewAdded();

	void onBannerReady();

	void onBannerError(String errorMessage);

	void onBannerClose();

	void onBannerNoOffers();
}
