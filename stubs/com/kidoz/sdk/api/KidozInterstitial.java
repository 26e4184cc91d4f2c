/*
 * Every load ends in onNoOffers; the real interstitial fetches an ad.
 */
package com.kidoz.sdk.api;

import android.app.Activity;

import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial.IOnInterstitialEventListener;

/**
 * Stand-in for the Kidoz interstitial: every load ends with no offers, so it is never loaded
 * and show does nothing.
 */
public class KidozInterstitial {
	public enum AD_TYPE {
		INTERSTITIAL
	}

	private IOnInterstitialEventListener m_listener;

	public KidozInterstitial(Activity context, AD_TYPE type) {
	}

	public void setOnInterstitialEventListener(IOnInterstitialEventListener listener) {
		m_listener = listener;
	}

	public void loadAd() {
		if (m_listener != null)
			m_listener.onNoOffers();
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
