/*
 * Wraps the Vungle publisher SDK behind IAdsEngine, using one placement for both full-page and
 * rewarded ads; banners and the SalamuAlikum ad are not served. init enables ads, starts the SDK
 * with the app id and placement, and on success installs vungleDefaultListener and forces a first
 * load. Play requests store the caller's listeners in fields that the shared event listener reads
 * when an ad starts and ends, so the most recent request owns the callbacks. When
 * hasInterstitialAdToShow is false, the listener gets onOpen and onClose at once instead.
 */
package com.obdavik.tech.monetization;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.RelativeLayout;

import com.example.forqanadslib.R;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.RewardedVideoAdListener;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.Date;

public class VungleServices implements IAdsEngine {

        final VunglePub vunglePub = VunglePub.getInstance();
        private String LOG_TAG = "VungleServices";
        private boolean m_isEnabled;
        private Activity m_context;
        /**
         * Set by the latest play request and read by vungleDefaultListener. A rewarded request
         * stores the same object in both fields, so a single onAdEnd calls onRewarded and then
         * onClose on it.
         */
        private FullPageAdListener m_userFullPageAdListener;
        private RewardedVideoAdListener m_userRewardedAdListener;
        private static VungleServices m_instance;
        private String m_placementId;
        private String m_appId;
        /**
         * Installed through clearAndSetEventListeners once init succeeds, which replaces any
         * listeners already registered with the SDK.
         */
        private final VungleAdEventListener vungleDefaultListener = new VungleAdEventListener() {
            @Override
            public void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                Log.d(LOG_TAG, "onAdEnd: " + placementReferenceId + " ,wasSuccessfulView: " + wasSuccessfulView + " ,wasCallToActionClicked: " + wasCallToActionClicked);
                // The reward fires only on a successful view of the ad that loadRewardedVideo
                // played; loadFullPageAd clears the rewarded listener first.
                if (m_userRewardedAdListener != null && wasSuccessfulView)
                    m_userRewardedAdListener.onRewarded();

                if (m_userFullPageAdListener != null)
                    m_userFullPageAdListener.onClose();
            }

            @Override
            public void onAdStart(@NonNull String placementReferenceId) {
                Log.d(LOG_TAG, "onAdStart: " + placementReferenceId);
                // Fires for rewarded plays as well, because loadRewardedVideo also stores its
                // listener as the full-page listener.
                if (m_userFullPageAdListener != null)
                    m_userFullPageAdListener.onOpen();
            }

            @Override
            public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {
                Log.d(LOG_TAG, "onUnableToPlayAd: " + placementReferenceId + " ,reason: " + reason);
                // The caller goes on as it does when nothing is playable.
                if (m_userFullPageAdListener != null) {
                    m_userFullPageAdListener.onOpen();
                    m_userFullPageAdListener.onClose();
                }
            }

            @Override
            public void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean isAdAvailable) {
                Log.d(LOG_TAG, "onAdAvailabilityUpdate: " + placementReferenceId + " isAdAvailable: " + isAdAvailable);
            }
        };

    private VungleServices(Activity context){
        m_context = context;
        // Reads the app id and placement from string resources; the three-argument constructor
        // takes them from the caller instead.
        m_appId = m_context.getResources().getString(R.string.vungle_app_id);
        m_placementId = m_context.getResources().getString(R.string.vungle_ad_placement_id);
        init();
    }
    private VungleServices(Activity context, String appId, String placement){
        m_context = context;
        m_appId = appId;
        m_placementId = placement;
        init();
    }

    /**
     * Package-private. Both getInstance overloads share m_instance, so whichever runs first fixes
     * the context, app id and placement for every later call.
     */
    static IAdsEngine getInstance(Activity context){
        if(m_instance == null)
            m_instance = new VungleServices(context);

        return m_instance;
    }

    public static IAdsEngine getInstance(Activity context, String appId, String placement){
        if(m_instance == null)
            m_instance = new VungleServices(context, appId, placement);

        return m_instance;
    }
    private void init(){
        enableAds();
        vunglePub.init(m_context, m_appId, new String[]{m_placementId}, new VungleInitListener() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "init success");
                vunglePub.clearAndSetEventListeners(vungleDefaultListener);
                // Forced, so the first load starts as soon as the SDK reports success.
                requestNewFullPageAd(true);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failure is only logged; no retry is scheduled here.
                Log.d(LOG_TAG, "init failure: ");
            }
        });
    }

    @Override
    public void enableAds() {
        m_isEnabled = true;
    }

    @Override
    public void disableAds() {
        m_isEnabled = false;
    }

    @Override
    public void reset(Activity context) {

    }
    @Override
    public void requestNewBannerAd() {

    }

    @Override
    public boolean hasBannerAdToshow() {
        return false;
    }


    @Override
    public void showBanner() {

    }


    @Override
    public void hideBanner() {

    }


    @Override
    public int getBannerHeight() {
        return 0;
    }


    @Override
    public void insertBanner(RelativeLayout layout, boolean isAtBottom) {

    }

    @Override
    public void requestNewFullPageAd(boolean forceRequest) {
        // Requests made before init has succeeded do nothing, and nothing is queued for later.
        if (vunglePub != null && vunglePub.isInitialized() && needToLoadAd(forceRequest)) {
            vunglePub.loadAd(m_placementId);
        }
    }

    private boolean needToLoadAd(boolean forceRequest) {
        // Example: forceRequest false with an ad already playable gives false, so no load happens;
        // forceRequest true always gives true.
        return !vunglePub.isAdPlayable(m_placementId) || forceRequest;
    }

    @Override
    public void requestNewSalamuAlikumAd(boolean forceRequest) {
        // Ignores forceRequest and asks for an unforced load of the single shared placement, so an
        // ad that is already playable is not reloaded.
        requestNewFullPageAd(false);
    }

    @Override
    public void loadFullPageAd(FullPageAdListener listener) {
        m_userRewardedAdListener = null;
        loadInterstitialAd(listener);
    }

    @Override
    public void loadSalamuAlikumAd(FullPageAdListener listener) {
        // No separate ad exists, so the listener is told open and then close at once, consistent
        // with hasSalamuAlikumAdToShow returning false.
        if (listener != null) {
            listener.onOpen();
            listener.onClose();
        }
    }

    private void loadInterstitialAd(FullPageAdListener listener){

        m_userFullPageAdListener = listener;

        // Plays only what hasInterstitialAdToShow allows: enabled, past the first 60 minutes and
        // playable.
        if (hasInterstitialAdToShow()) {
            vunglePub.playAd(m_placementId, null);
        }
        else if(m_userFullPageAdListener != null) {
            // Nothing may play, so the listener gets onOpen and then onClose at once and the
            // caller continues immediately.
            listener.onOpen();
            listener.onClose();
        }
    }

    @Override
    public boolean hasFullPageAdToShow() {
        return hasInterstitialAdToShow();
    }

    @Override
    public boolean hasSalamuAlikumAdToShow() {
        return false;
    }

    private boolean hasInterstitialAdToShow(){
        return GetMinutesSinceInstallation() > 60 && m_isEnabled && vunglePub != null && vunglePub.isInitialized() && vunglePub.isAdPlayable(m_placementId);
    }

    /**
     * Minutes since this package was first installed. Returns 0 when the package lookup fails,
     * which keeps hasInterstitialAdToShow false.
     */
    public int GetMinutesSinceInstallation() {
        int diffMinutes = 0;
        try {

            PackageManager packageManager = m_context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(m_context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            long installed = packageInfo.firstInstallTime;
            Date dateNow = new Date();
            long diffInMills = dateNow.getTime() - installed;
            // Integer division by 60000 truncates: 7,250,000 ms gives 120 minutes, and 3,599,999
            // ms gives 59.
            diffMinutes = (int) (diffInMills / ( 1000 * 60));
        }
        catch (PackageManager.NameNotFoundException ex)
        { }

        return diffMinutes;
    }

    @Override
    public boolean hasRewardedVideo() {
        // Rewarded and full-page ads share one placement and one readiness check.
        return hasInterstitialAdToShow();
    }

    @Override
    public void loadRewardedVideo(RewardedVideoAdListener listener) {
        // Stored before the check so onAdEnd can call onRewarded after a successful view;
        // loadInterstitialAd then stores the same object as the full-page listener.
        m_userRewardedAdListener = listener;

        if (hasRewardedVideo())
            loadInterstitialAd(listener);
        else if(m_userRewardedAdListener != null) {
            // No playable ad, so the listener gets onOpen and then onClose, and never onRewarded.
            m_userRewardedAdListener.onOpen();
            m_userRewardedAdListener.onClose();
        }
    }

    @Override
    public void pauseVideo(Activity sender) {

    }

    @Override
    public void resumeVideo(Activity sender) {

    }

    @Override
    public void distroyVideo(Activity sender) {

    }
}
