/*
 * Robolectric tests of the in-house app ads. Each test starts from a fresh process state and a new
 * Activity, and builds AppAd objects that all share one image. The tests check sorting, the pop-up
 * dialog and the ad card by the store intent the Activity starts. assertStorePageOpened reads the
 * next started activity, so it checks the first launch made by the code under test.
 */
package com.obdavik.tech.adsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.obdavik.tech.kids_brain_trainer.lib.AppHost;
import com.zensarix.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The in-house ads for the maker's other apps: ranking, the single-app pop-up and the ad card.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAdTest {
    private Activity m_activity;

    @Before
    public void setUp() {
        // Clears the app-wide singletons before the Activity is built, so none of them keeps an
        // Activity from an earlier test.
        AppHost.startFreshProcess();
        m_activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    private AppAd ad(String packageName) {
        // Every ad gets the same image and its package name twice, so the package is the only
        // thing that tells two ads apart.
        return new AppAd(packageName, R.drawable.pop_up_jobs_1, packageName, m_activity);
    }

    private void assertStorePageOpened(String packageName) {
        Intent intent = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + packageName, intent.getDataString());
    }

    @Test
    public void installedAppsRankLastAndTiesKeepTheirOrder() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.obdavik.tech.Jobs";
        // Registering the package with the shadow package manager makes the Jobs app count as
        // installed.
        shadowOf(m_activity.getPackageManager()).installPackage(installed);
        AppAd jobs = ad("com.obdavik.tech.Jobs");
        AppAd garden = ad("obdavik.tech.shadow.ads");
        AppAd coloring = ad("com.obdavik.tech.AnimalsColoring");
        AppAd princess = ad("com.obdavik.tech.PrincessColoring");
        List<AppAd> ads = new ArrayList<AppAd>(Arrays.asList(jobs, garden, coloring, princess));

        Collections.sort(ads);

        // Jobs moves from first to last while the others keep their input order. That needs a
        // stable sort, which Collections.sort is.
        assertEquals(Arrays.asList(garden, coloring, princess, jobs), ads);
    }

    @Test
    public void popUpImageOpensTheAppsStorePage() {
        new ObdavikAppAddsPage(m_activity, true).ShowPopUpAd(R.layout.main_menu, ad("com.obdavik.tech.Jobs"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The page is the last child added to the dialog's content frame, and its first child is
        // the image that gets clicked.
        ViewGroup page = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        page.getChildAt(0).performClick();

        assertStorePageOpened("com.obdavik.tech.Jobs");
        // The click also closes the pop-up.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void adCardOpensTheStorePageOfTheAppItShows() {
        ArrayList<Pair<AppAd, Integer>> ads = new ArrayList<Pair<AppAd, Integer>>();
        ads.add(Pair.create(ad("com.obdavik.tech.mathschool"), 0));
        // Clicking the card must open this second pair's package, so the provider shows it rather
        // than the first.
        ads.add(Pair.create(ad("obdavik.tech.shadow.ads"), 62));
        AppAdsProvider provider = new AppAdsProvider(ads, 537, 492, R.drawable.google_play_badge, m_activity, false);

        View card = provider.getAppAd();
        assertEquals(537, card.getLayoutParams().width);
        card.performClick();

        assertStorePageOpened("obdavik.tech.shadow.ads");
    }
}
