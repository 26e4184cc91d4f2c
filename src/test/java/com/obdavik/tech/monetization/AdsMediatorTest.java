/*
 * setUp resets the host and builds a plain Activity for AdsMediator. Each check hands a fresh
 * RecordingListener to one full-page load and compares the calls it recorded, so both the number
 * and the order of callbacks must match.
 */
package com.obdavik.tech.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.kids_brain_trainer.lib.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With the ad engines' stand-ins there is never an ad, so every full-page call must still open and
 * close its listener exactly once for the caller to go on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsMediatorTest {
    private AdsMediator m_mediator;
    private Activity m_activity;

    static class RecordingListener implements FullPageAdListener {
        /**
         * Appends each callback in order, so close before open, or a second open and close pair,
         * gives a different string.
         */
        String calls = "";

        @Override
        public void onOpen() {
            calls += "open ";
        }

        @Override
        public void onClose() {
            calls += "close ";
        }
    }

    @Before
    public void setUp() {
        AppHost.startFreshProcess();
        m_activity = Robolectric.buildActivity(Activity.class).create().get();
        m_mediator = AdsMediator.getInstance(m_activity);
    }

    /**
     * Reads the record as soon as load returns, without idling the looper, so only callbacks made
     * before the load returns are counted.
     */
    private String callsOf(java.util.function.Consumer<FullPageAdListener> load) {
        RecordingListener listener = new RecordingListener();
        load.accept(listener);
        return listener.calls;
    }

    @Test
    public void everyFullPageLoadOpensAndClosesItsListenerOnce() {
        // Even right after a request, no full-page ad may be ready.
        m_mediator.requestNewFullPageAd(true);
        assertFalse(m_mediator.hasFullPageAdToShow());
        assertEquals("open close ", callsOf(l -> m_mediator.loadSalamuAlikumAd(l)));
        assertEquals("open close ", callsOf(l -> m_mediator.loadFullPageAd(l)));
        // Both ends of the argument, 0 and 100, must end the same way.
        assertEquals("open close ", callsOf(l -> m_mediator.randomlyLoadFullPageAd(l, 0)));
        assertEquals("open close ", callsOf(l -> m_mediator.randomlyLoadFullPageAd(l, 100)));
    }

    @Test
    public void disabledAdsShowNoBannerAndStillLetTheCallerGoOn() {
        // Ads are disabled before the banner is made, so the layout must get no child and the
        // banner height must read 0.
        m_mediator.disableAds();
        RelativeLayout layout = new RelativeLayout(m_activity);
        m_mediator.createBanner(layout, true);
        m_mediator.showBanner();

        assertEquals(0, layout.getChildCount());
        assertEquals(0, m_mediator.getBannerHeight());
        assertFalse(m_mediator.hasFullPageAdToShow());
        assertEquals("open close ", callsOf(l -> m_mediator.loadFullPageAd(l)));
        assertEquals("open close ", callsOf(l -> m_mediator.loadSalamuAlikumAd(l)));
    }
}
