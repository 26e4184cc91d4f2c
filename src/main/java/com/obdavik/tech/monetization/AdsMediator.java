/*
 * Holds the engines in priority order and routes each ad call through them. Full-page and
 * SalamuAlikum loads go to the first ready engine, or else complete the listener at once. Banner
 * calls remember which engine inserted the banner, so later show, hide and height calls reach it.
 * The mediator is a lazily built singleton, and disableAds turns off both the mediator and every
 * engine.
 */
package com.obdavik.tech.monetization;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.kids_brain_trainer.lib.CRandomService;
import com.zensarix.lib.R;

/**
 * The app-wide entry to the ad engines (Kidoz, then Vungle). Each call goes to the first engine
 * that has something to show. When none has, or ads are disabled, a full-page listener gets
 * onOpen and then onClose at once, exactly once, so the caller's flow goes on. With a positive
 * full_page_frequency_capping_seconds, a full-page ad is offered only that long after the last.
 */
public class AdsMediator {
	private static AdsMediator s_instance;
	private IAdsEngine[] m_engines;
	private IAdsEngine m_bannerEngine;
	private boolean m_adsEnabled = true;
	private long m_cappingMillis;
	/**
	 * Set only when a full-page ad is handed to an engine. It starts at 0, so the first request is
	 * never held back by capping.
	 */
	private long m_lastFullPageAdTime;

	private AdsMediator(Activity context) {
		m_engines = new IAdsEngine[] { KidozServices.getInstance(context), VungleServices.getInstance(context) };
		TypedValue capping = new TypedValue();
		context.getResources().getValue(R.dimen.full_page_frequency_capping_seconds, capping, true);
		// The resource is read as a raw float of seconds: 30 becomes 30000 ms, and 0 or less turns
		// capping off.
		m_cappingMillis = (long) (capping.getFloat() * 1000);
	}

	/**
	 * The first caller's Activity is the one the engines keep.
	 */
	public static AdsMediator getInstance(Activity context) {
		if (s_instance == null)
			s_instance = new AdsMediator(context);
		return s_instance;
	}

	public void disableAds() {
		m_adsEnabled = false;
		for (IAdsEngine engine : m_engines)
			engine.disableAds();
	}

	public void requestNewFullPageAd(boolean force) {
		if (m_adsEnabled)
			for (IAdsEngine engine : m_engines)
				engine.requestNewFullPageAd(force);
	}

	public boolean hasFullPageAdToShow() {
		return getFullPageAdEngine() != null;
	}

	public void loadFullPageAd(FullPageAdListener listener) {
		IAdsEngine engine = getFullPageAdEngine();
		if (engine == null) {
			closeAtOnce(listener);
		} else {
			// Stamped before the engine loads, so capping counts from the offer even when the ad
			// then fails.
			m_lastFullPageAdTime = System.currentTimeMillis();
			engine.loadFullPageAd(listener);
		}
	}

	/**
	 * Offers a full-page ad in showPercentage of the calls; the other calls close at once.
	 */
	public void randomlyLoadFullPageAd(FullPageAdListener listener, int showPercentage) {
		// A draw of at most showPercentage tries an ad. Any other draw closes the listener without
		// consulting the engines.
		if (CRandomService.rand(1, 100) <= showPercentage)
			loadFullPageAd(listener);
		else
			closeAtOnce(listener);
	}

	public void loadSalamuAlikumAd(FullPageAdListener listener) {
		if (m_adsEnabled)
			for (IAdsEngine engine : m_engines)
				if (engine.hasSalamuAlikumAdToShow()) {
					engine.loadSalamuAlikumAd(listener);
					return;
				}
		closeAtOnce(listener);
	}

	/**
	 * Inserts the banner of the first engine that has one; otherwise asks the engines for one, so a
	 * later call may find it.
	 */
	public void createBanner(RelativeLayout layout, boolean atBottom) {
		if (!m_adsEnabled)
			return;
		for (IAdsEngine engine : m_engines)
			if (engine.hasBannerAdToshow()) {
				// Remembered so that showBanner, hideBanner and getBannerHeight reach this engine.
				// It stays set even if a later createBanner finds no ready engine.
				m_bannerEngine = engine;
				engine.insertBanner(layout, atBottom);
				return;
			}
		for (IAdsEngine engine : m_engines)
			engine.requestNewBannerAd();
	}

	public void showBanner() {
		if (m_adsEnabled && m_bannerEngine != null)
			m_bannerEngine.showBanner();
	}

	public void hideBanner() {
		if (m_bannerEngine != null)
			m_bannerEngine.hideBanner();
	}

	public int getBannerHeight() {
		// 0 until some engine has inserted a banner.
		return m_bannerEngine == null ? 0 : m_bannerEngine.getBannerHeight();
	}

	private static void closeAtOnce(FullPageAdListener listener) {
		listener.onOpen();
		listener.onClose();
	}

	private IAdsEngine getFullPageAdEngine() {
		// With 60 s capping and the last offer at time T, every call before T + 60000 ms returns
		// null, whatever the engines hold.
		if (!m_adsEnabled || System.currentTimeMillis() - m_lastFullPageAdTime < m_cappingMillis)
			return null;
		for (IAdsEngine engine : m_engines)
			if (engine.hasFullPageAdToShow())
				return engine;
		return null;
	}
}
