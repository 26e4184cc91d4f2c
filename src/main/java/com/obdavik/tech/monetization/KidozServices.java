/*
 * Wraps the Kidoz SDK behind IAdsEngine, managing two interstitial ads and a bottom-centred
 * banner. Construction registers an SDK listener and starts initialization. Both interstitials and
 * the banner are created, given listeners and loaded only when initialization succeeds, so until
 * then those fields are null. The null checks make requests do nothing in that state and make
 * loads report that no ad is ready. Every show request routes its callbacks through the shared
 * m_currentAdListener, and the enabled flag is part of every interstitial readiness check.
 */
package com.obdavik.tech.monetization;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.RewardedVideoAdListener;
import com.kidoz.sdk.api.KidozInterstitial;
import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.BANNER_POSITION;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

public class KidozServices implements IAdsEngine {
    private static final String TAG = "[KIDOZ_SERVICE]";
    /**
     * Single shared instance created by getInstance; the Activity passed on the first call is the
     * one used from then on.
     */
    private static KidozServices m_instance;
    private KidozInterstitial m_fullPageAd;
    private KidozInterstitial m_salamuAlikumAd;
    private KidozBannerView m_bannerView;
    protected boolean m_bannerReady;
    private boolean m_isEnabled;
    /**
     * Shared by both interstitials: whichever ad fires onOpened or onClosed reports to the
     * listener from the most recent loadFullPageAd or loadSalamuAlikumAd call.
     */
    private FullPageAdListener m_currentAdListener = null;
    private Activity m_context;

    public KidozServices(Activity context){
        m_context = context;
        m_isEnabled = true;
        String bundleId;
        // Strips a leading "air." so "air.com.example.game" becomes "com.example.game"; a name
        // like "airline.app" passes startsWith but does not match the pattern, so it is kept
        // unchanged.
        if(m_context.getPackageName().startsWith("air"))
            bundleId = m_context.getPackageName().replaceFirst("^air\\.","");
        else
            bundleId = m_context.getPackageName();

        Log.i(TAG, "Initiating Kidoz");
        try {
            // Registered before initialize is called; the ad objects are built only in
            // onInitSuccess, so a failed init leaves every ad field null.
            KidozSDK.setSDKListener(new SDKEventListener() {
                @Override
                public void onInitSuccess() {
                    initFullPageAd();
                    intSalamuAlikumAd();
                    initBannerAd();
                }

                @Override
                public void onInitError(String errorMsg) {
                    Log.e(TAG, "Error while intialicing Kidoz ...\n" + errorMsg);
                }
            });
            KidozSDK.initialize(m_context, "YOUR_KIDOZ_PUBLISHER_ID", "YOUR_KIDOZ_SECURITY_TOKEN", bundleId);
           Log.i(TAG, "After Initiating Kidoz ...");
        } catch (Exception e){
            Log.e(TAG, "Failed to init ... \n" + e.getMessage());
        }
    }

    /**
     * Creates the instance on first use; later calls ignore their context argument and return that
     * first instance.
     */
    public static KidozServices getInstance(Activity context){
        if (m_instance == null)
            m_instance = new KidozServices(context);

        return m_instance;
    }

    private void initBannerAd() {
        m_bannerReady = false;
        m_bannerView = KidozSDK.getKidozBanner(m_context);
        m_bannerView.setBannerPosition(BANNER_POSITION.BOTTOM_CENTER);
        m_bannerView.load();

        m_bannerView.setKidozBannerListener(new KidozBannerListener() {
            @Override
            public void onBannerViewAdded() {
                Log.d("sample", "onBannerViewAdded()");
            }

            @Override
            public void onBannerReady() {
                Log.d("sample", "onBannerReady()");
                // Set here, and cleared by initBannerAd and requestNewBannerAd before each load.
                m_bannerReady = true;
            }

            @Override
            public void onBannerError(String errorMsg) {
                Log.d("sample", "onBannerError(" + errorMsg + ")");
            }

            @Override
            public void onBannerClose() {
                Log.d("sample", "onBannerClose()");
            }

            @Override
            public void onBannerNoOffers() {
                Log.d("sample", "onBannerNoOffers()");
            }
        });
    }

    private void intSalamuAlikumAd(){
        m_salamuAlikumAd = new KidozInterstitial(m_context, KidozInterstitial.AD_TYPE.INTERSTITIAL);
        // false means this ad is not reloaded after it closes, unlike the full-page ad; it is
        // reloaded only through requestNewSalamuAlikumAd.
        setInterstitialAdListener(m_salamuAlikumAd,false);
        requestNewSalamuAlikumAd(true);
    }

    private void initFullPageAd() {
        Log.i(TAG,"at initFullPageAd...");
        m_fullPageAd = new KidozInterstitial(m_context, KidozInterstitial.AD_TYPE.INTERSTITIAL);
        // true means closing this ad triggers a forced reload from onClosed, so a later full-page
        // request has a fresh load behind it.
        setInterstitialAdListener(m_fullPageAd, true);
        requestNewFullPageAd(true);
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
        m_bannerReady = false;
        // The banner view is null until SDK init succeeds, so a request before that only clears
        // the flag.
        if (m_bannerView != null)
            m_bannerView.load();
    }

    @Override
    public boolean hasBannerAdToshow() {
        if(!m_isEnabled) {
            //TODO: check for ad ready
        }
        return false;
    }

    @Override
    public void showBanner() {
        if(hasBannerAdToshow())
            m_bannerView.show();
    }

    @Override
    public void hideBanner() {
        if (m_bannerView != null)
            m_bannerView.hide();
    }

    @Override
    public int getBannerHeight() {
        return 0;
    }

    @Override
    public void insertBanner(RelativeLayout layout, boolean isAtBottom) {
        if(hasBannerAdToshow()) {
            // A view can have only one parent, and addView throws if it already has one, so the
            // banner is first detached from any earlier layout.
            if(m_bannerView.getParent() != null)
                ((ViewGroup)m_bannerView.getParent()).removeView(m_bannerView);
            layout.addView(m_bannerView);
            // The parameters are read after addView so that the RelativeLayout has supplied them;
            // the cast relies on the parent being the RelativeLayout just used.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_bannerView.getLayoutParams();
            if(layoutParams != null)
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            m_bannerView.show();
        }
    }

    @Override
    public void requestNewFullPageAd(boolean forceRequest) {
        requestNewInterstitialAd(m_fullPageAd, forceRequest, true);
    }

    private void requestNewInterstitialAd(KidozInterstitial interstitialAd, boolean forceRequest, boolean requestNewOnClose){
        // Loads when forced, or when the ad is not showable. Because the showable check includes
        // m_isEnabled, disabling ads makes every unforced request load again. Example:
        // forceRequest false, ads enabled and ad loaded gives no load.
        if(interstitialAd != null && (forceRequest || !hasIntersititlaAdToShow(interstitialAd)))
            interstitialAd.loadAd();
    }

    private void setInterstitialAdListener(KidozInterstitial interstitialAd, boolean requestNewOnClose){
        interstitialAd.setOnInterstitialEventListener(new BaseInterstitial.IOnInterstitialEventListener() {
            private boolean m_isBP;


            @Override
            public void onReady() {
                m_isBP = true;
            }

            @Override
            public void onOpened() {
                if (m_currentAdListener != null)
                    m_currentAdListener.onOpen();
            }

            @Override
            public void onClosed() {
                if(m_currentAdListener != null)
                    m_currentAdListener.onClose();
                // Forced reload of the ad that just closed; the requestNewOnClose value captured
                // by this listener decides whether it happens.
                if(requestNewOnClose)
                    requestNewInterstitialAd(interstitialAd, true, requestNewOnClose);
            }

            // There are no offers to present.
            @Override
            public void onNoOffers() {

            }

            // Pre-Loading data failed.
            @Override
            public void onLoadFailed() {
                m_isBP = true;

            }
        });
    }

    @Override
    public void requestNewSalamuAlikumAd(boolean forceRequest) {
        requestNewInterstitialAd(m_salamuAlikumAd, forceRequest, false);
    }

    @Override
    public void loadFullPageAd(FullPageAdListener listener) {
        loadInterstitialAd(m_fullPageAd,listener);
    }

    @Override
    public void loadSalamuAlikumAd(FullPageAdListener listener) {
        loadInterstitialAd(m_salamuAlikumAd,listener);
    }

    private void loadInterstitialAd(KidozInterstitial interstitialAd, FullPageAdListener listener){

        // Stored before showing so that the ad's onOpened and onClosed callbacks reach this
        // caller.
        m_currentAdListener = listener;

        if (hasIntersititlaAdToShow(interstitialAd)) {
            interstitialAd.show();
        }
        else if(m_currentAdListener != null) {
            // With no ad ready, onOpen and then onClose are called at once, so the caller takes
            // the same path as after a shown ad.
            m_currentAdListener.onOpen();
            m_currentAdListener.onClose();
        }
    }

    private boolean hasIntersititlaAdToShow(KidozInterstitial interstitialAd){
        // True only when ads are enabled, the ad object exists because SDK init succeeded, and the
        // SDK reports the ad as loaded.
        return (m_isEnabled && interstitialAd != null && interstitialAd.isLoaded());
    }

    @Override
    public boolean hasFullPageAdToShow() {
        return hasIntersititlaAdToShow(m_fullPageAd);
    }

    @Override
    public boolean hasSalamuAlikumAdToShow() {
        return hasIntersititlaAdToShow(m_salamuAlikumAd);
    }

    @Override
    public boolean hasRewardedVideo() {
        return false;
    }

    @Override
    public void loadRewardedVideo(RewardedVideoAdListener listener) {
        // Rewarded video is not served by this engine, so the listener gets onOpen and then
        // onClose at once and never onRewarded.
        if(listener != null){
            listener.onOpen();
            listener.onClose();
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
