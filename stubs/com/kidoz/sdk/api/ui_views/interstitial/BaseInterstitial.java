package com.kidoz.sdk.api.ui_views.interstitial;

/**
 * Stand-in for the Kidoz interstitial base, which holds its event callbacks.
 */
public class BaseInterstitial {
	public interface IOnInterstitialEventListener {
		void onReady();

		void onOpened();

		void onClosed();

		void onNoOffers();

		void onLoadFailed();
	}
}
