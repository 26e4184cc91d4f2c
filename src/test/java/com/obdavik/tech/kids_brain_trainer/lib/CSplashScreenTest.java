/*
 * Each test builds the splash on the main looper's virtual clock and advances it with Player.wait.
 * It then reads the activity's shadow to see whether, and when, the splash asked for another
 * activity. AppHost.installedAgo picks which path the splash takes.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.zensarix.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * The splash shows its letters and presents on a timeline and then opens the main menu, through
 * the ad mediator once the app is older than a year.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h640dp-port-xhdpi")
public class CSplashScreenTest {
    /**
     * 365 days in milliseconds is 31,536,000,000, which is past the int range, hence 365L.
     */
    private static final long YEAR = 365L * 24 * 60 * 60 * 1000;

    @Before
    public void setUp() {
        AppHost.startFreshProcess();
        AppHost.registerSounds();
    }

    /**
     * At 5000 ms the obdavik_6 image shows and nothing has started yet; by 8200 ms the menu has
     * started and the splash is finishing.
     */
    private void assertSplashOpensTheMenu() {
        CSplashScreen splash = Robolectric.buildActivity(CSplashScreen.class).setup().get();
        Player.wait(5000);
        ViewGroup layout = splash.findViewById(R.id.splash_layout);
        assertNotNull(Player.find(layout, R.drawable.obdavik_6));
        assertNull(shadowOf(splash).getNextStartedActivity());

        Player.wait(3200);
        Intent menu = shadowOf(splash).getNextStartedActivity();
        assertEquals(CBrilliantSari.class.getName(), menu.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashClosedWithBackOpensNoMenuLater() {
        // Back is pressed at 2 s, then the splash is destroyed, then 8 s more pass, beyond the 8.2
        // s menu point, so a timer left running would show up as a started activity.
        ActivityController<CSplashScreen> controller = Robolectric.buildActivity(CSplashScreen.class).setup();
        Player.wait(2000);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        Player.wait(8000);

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void splashOpensTheMenuWithNoAdInTheFirstYear() {
        AppHost.installedAgo(0);
        assertSplashOpensTheMenu();
    }

    @Test
    public void splashOpensTheMenuThroughTheAdPathLater() {
        AppHost.installedAgo(2 * YEAR);
        assertSplashOpensTheMenu();
    }
}
