/*
 * init succeeds at once, and every load or play reports that there is no ad; the real SDK first
 * reaches its servers.
 */
package com.vungle.publisher;

import android.content.Context;

/**
 * Stand-in for the Vungle publisher SDK, which no registry here serves. It initialises at once;
 * no placement ever has an ad, so loads report none available and plays report they cannot play.
 */
public class VunglePub {
	private static final VunglePub s_instance = new VunglePub();
	private boolean m_initialized;
	private VungleAdEventListener[] m_listeners = new VungleAdEventListener[0];

	public static VunglePub getInstance() {
		return s_instance;
	}

	public void init(Context context, String appId, String[] placementIds, VungleInitListener listener) {
		m_initialized = true;
		listener.onSuccess();
	}

	public void clearAndSetEventListeners(VungleAdEventListener... listeners) {
		m_listeners = listeners;
	}

	public boolean isInitialized() {
		return m_initialized;
	}

	public void loadAd(String placementId) {
		for (VungleAdEventListener listener : m_listeners)
			listener.onAdAvailabilityUpdate(placementId, false);
	}

	public boolean isAdPlayable(String placementId) {
		return false;
	}

	public void playAd(String placementId, Object adConfig) {
		for (VungleAdEventListener listener : m_listeners)
			listener.onUnableToPlayAd(placementId, "no ad available");
	}
}
