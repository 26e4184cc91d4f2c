/*
 * Declares the contract each ad network adapter implements for AdsMediator. Ads can be enabled or
 * disabled, requested ahead of time with a force flag, checked for readiness, then loaded with a
 * listener. Banner calls insert, show, hide and measure one banner, and the video calls take the
 * calling Activity.
 */
package com.obdavik.tech.monetization;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.RewardedVideoAdListener;

/**
 * One ad network: a banner, full-page ads, the SalamuAlikum ad shown after the splash, and
 * rewarded video. A load with nothing to show calls the listener's onOpen and onClose at once.
 */
public interface IAdsEngine {
	void enableAds();

	void disableAds();

	void reset(Activity context);

	void requestNewBannerAd();

	boolean hasBannerAdToshow();

	void showBanner();

	void hideBanner();

	int getBannerHeight();

	void insertBanner(RelativeLayout layout, boolean isAtBottom);

	void requestNewFullPageAd(boolean forceRequest);

	void requestNewSalamuAlikumAd(boolean forceRequest);

	void loadFullPageAd(FullPageAdListener listener);

	void loadSalamuAlikumAd(FullPageAdListener listener);

	boolean hasFullPageAdToShow();

	boolean hasSalamuAlikumAdToShow();

	boolean hasRewardedVideo();

	void loadRewardedVideo(RewardedVideoAdListener listener);

	void pauseVideo(Activity sender);

	void resumeVideo(Activity sender);

	void distroyVideo(Activity sender);
}
