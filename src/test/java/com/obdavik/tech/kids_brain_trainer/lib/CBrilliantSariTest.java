/*
 * Drives the free edition's main menu activity under Robolectric the way a player would use it.
 * Before each test, a fresh process is started, the sounds are registered, the activity is built
 * and set up, and the shared progress controller is fetched. The tests then click views found by
 * the drawable they show, and check the pages, dialogs, started intents and stored settings that
 * follow. Lookups search either the menu's main layout or the decor view of the latest dialog, so
 * a dialog must be opened before it is searched. Progress written through the controller before a
 * click decides what the menu shows.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.obdavik.tech.kids_brain_trainer.lib.CApplicationController.TLessonType;
import com.zensarix.lib.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main menu of the free edition, as a player uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h640dp-port-xhdpi")
public class CBrilliantSariTest {
    /**
     * Kept so that the music test can later drive the activity through pause, resume, stop and
     * destroy.
     */
    private ActivityController<CBrilliantSari> m_controller;
    private CBrilliantSari m_menu;
    /**
     * Tests write lesson progress here before clicking, and read stored settings back after
     * clicking.
     */
    private CApplicationController m_progress;

    @Before
    public void setUp() {
        // These three calls come before the activity is built, so that its setup runs against the
        // reset state.
        AppHost.startFreshProcess();
        AppHost.registerSounds();
        AppHost.installedAgo(0);
        // setup() takes the activity through create, start and resume, so the menu is on screen
        // when the test begins.
        m_controller = Robolectric.buildActivity(CBrilliantSari.class).setup();
        m_menu = m_controller.get();
        m_progress = CApplicationController.GetInstance(m_menu);
        Player.wait(500);
    }

    /**
     * Returns null when nothing under the main layout shows the drawable, which the assertNull
     * checks rely on.
     */
    private View onMenu(int drawable) {
        return Player.find(m_menu.findViewById(R.id.main_layout), drawable);
    }

    /**
     * Only the most recently shown dialog is searched, so an earlier dialog that is still open is
     * never found here.
     */
    private static View onDialog(int drawable) {
        return Player.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), drawable);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the next activity
     * the menu started.
     */
    private void assertOpened(String action, String data) {
        Intent intent = shadowOf(m_menu).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void playShowsTheSectionsWhoseCardsStartTheirLessons() {
        // A finished Difference lesson is recorded before the play page is built, which affects
        // the icons checked below.
        m_progress.finishLesson(TLessonType.DIFF);
        onMenu(R.drawable.play).performClick();
        Player.wait(700);

        assertNotNull(onMenu(R.drawable.sec_match_example));
        assertNotNull(onMenu(R.drawable.sec_puzzles_example));
        assertNotNull(onMenu(R.drawable.sec_diff_example));
        // The view with id 5 must hold exactly one child.
        assertEquals(1, ((ViewGroup) m_menu.findViewById(5)).getChildCount());
        assertNotNull(onMenu(R.drawable.mdls1));
        assertNull(onMenu(R.drawable.mdls2));
        assertNotNull(onMenu(R.drawable.icup2));
        // The more-apps icon has an AnimationDrawable as its background, not a still image.
        assertTrue(onMenu(R.drawable.more_apps_icon_animation).getBackground() instanceof AnimationDrawable);

        // A section card starts its lesson for a result; the Memory card uses PURCHASE_REQUEST as
        // the request code.
        onMenu(R.drawable.sec_memory_example).performClick();
        ShadowActivity.IntentForResult lesson = shadowOf(m_menu).getNextStartedActivityForResult();
        assertEquals(CMemoryLesson.class.getName(), lesson.intent.getComponent().getClassName());
        assertEquals(CBrilliantSari.PURCHASE_REQUEST, lesson.requestCode);

        // Back returns to the first page, where play is shown again and the section cards are
        // gone.
        onMenu(R.drawable.back).performClick();
        Player.wait(300);
        assertNotNull(onMenu(R.drawable.play));
        assertNull(onMenu(R.drawable.sec_match_example));
    }

    @Test
    public void swipingTheSectionsSettlesOnTheNextWholePage() {
        onMenu(R.drawable.play).performClick();
        Player.wait(700);
        View match = m_menu.findViewById(1);
        View shadow = m_menu.findViewById(2);
        // The scroll view that pages the sections is the grandparent of the view with id 1.
        CHorizontalPageScrollView sections = (CHorizontalPageScrollView) ((View) match.getParent()).getParent();

        Player.swipe(m_menu, 600, 400, 900);
        // Right after the swipe, only the view with id 2 has an animation.
        assertNotNull(shadow.getAnimation());
        assertNull(match.getAnimation());
        Player.showFrames(m_menu, 1000);

        // Once the frames have run, the scroll offset equals the distance between the two views,
        // so the scroll stops on a whole page and never part of one.
        assertEquals(shadow.getLeft() - match.getLeft(), sections.getScrollX());
    }

    @Test
    public void settingsTogglesChangeTheirImageAndSettingAndResetClearsHistory() {
        // A recorded question gives the reset something to clear, which the last assertion checks.
        m_progress.finishQuestion(TLessonType.MATCH, 1, 1, 3);
        onMenu(R.drawable.settings).performClick();

        View music = onDialog(R.drawable.music_on);
        music.performClick();
        // assertSame shows that the toggle keeps the same view and only swaps its image.
        assertSame(music, onDialog(R.drawable.music_off));
        assertFalse(m_progress.isMusicOn());
        music.performClick();
        assertSame(music, onDialog(R.drawable.music_on));
        assertTrue(m_progress.isMusicOn());

        View sound = onDialog(R.drawable.sound_on);
        sound.performClick();
        assertSame(sound, onDialog(R.drawable.sound_off));
        // Sound state is read from CExamAudioPlayer, not from the progress controller.
        assertFalse(CExamAudioPlayer.isSoundOn());

        // After a fresh process the question timer starts off.
        View timer = onDialog(R.drawable.timer_off);
        timer.performClick();
        assertSame(timer, onDialog(R.drawable.timer_on));
        assertTrue(m_progress.isQuestionTimerEnabled());

        onDialog(R.drawable.reset_game).performClick();
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive button of the confirmation dialog clears the history.
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Player.wait(10);
        assertFalse(m_progress.isOpenQuestion(TLessonType.MATCH, 1, 1));
    }

    /**
     * Counts only direct children of the main layout that show the hint image and are visible, so
     * a hint that stays in the layout but is hidden counts as gone.
     */
    private int visibleHints() {
        ViewGroup layout = m_menu.findViewById(R.id.main_layout);
        int visible = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (Player.shows(child.getBackground(), R.drawable.press_and_hold_2) && child.getVisibility() == View.VISIBLE)
                visible++;
        }
        return visible;
    }

    @Test
    public void rateUsTapShowsTheHintAndLongPressOpensTheRateDialog() {
        View rateUs = onMenu(R.drawable.rate_us);
        rateUs.performClick();
        // A tap shows one hint, which is hidden again within 1.6 s.
        assertEquals(1, visibleHints());
        Player.wait(1600);
        assertEquals(0, visibleHints());

        // The long press, not the tap, opens the rate dialog, and its button opens the store page.
        rateUs.performLongClick();
        onDialog(R.drawable.rate_it).performClick();
        assertOpened(Intent.ACTION_VIEW, "market://details?id=brilliant.sari");
    }

    @Test
    public void shareSendsTheStoreLinkAndIsRecorded() {
        // Eleven finished questions make showSharePopUp true, which the sharing below then turns
        // false.
        for (int played = 0; played < 11; played++)
            m_progress.finishQuestion(TLessonType.DIFF, 1, 1, 3);
        assertTrue(m_progress.showSharePopUp());

        onMenu(R.drawable.share).performClick();
        onDialog(R.drawable.share_facebook).performClick();
        // The first share button sends ACTION_SEND restricted to one package, with the store link
        // in EXTRA_TEXT.
        Intent facebook = shadowOf(m_menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        // The link is followed by '&', so further query parameters come after the id.
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=brilliant.sari&"));
        // Sharing once is recorded, so the share prompt is no longer due.
        assertFalse(m_progress.showSharePopUp());

        onMenu(R.drawable.share).performClick();
        onDialog(R.drawable.share_more).performClick();
        // The "more" button wraps the share in a chooser, so the player picks the target app.
        Intent chooser = shadowOf(m_menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void purchaseIconOpensThePopUpWhoseImageOpensTheFullEditionsStorePage() {
        // The purchase pop-up's image opens the store page of the full edition, not the free one.
        onMenu(R.drawable.purchase).performClick();
        onDialog(R.drawable.new_pop_up_kbt).performClick();
        assertOpened(Intent.ACTION_VIEW, "market://details?id=brilliant.sari.full");
    }

    @Test
    public void backShowsTheMoreAppsPageWhileTheBudgetLastsThenLeaves() {
        // The first back press shows the more-apps dialog instead of leaving, and its ad opens a
        // store page.
        m_menu.onBackPressed();
        onDialog(R.drawable.jobs_ad).performClick();
        assertOpened(Intent.ACTION_VIEW, "market://details?id=com.obdavik.tech.Jobs");
        // Presses two to five each show the dialog again and keep the menu open.
        for (int press = 2; press <= 5; press++) {
            m_menu.onBackPressed();
            Dialog moreApps = ShadowDialog.getLatestDialog();
            assertTrue(moreApps.isShowing());
            assertFalse(m_menu.isFinishing());
            // The dialog is dismissed so that the next press reaches a menu with no dialog on top.
            moreApps.dismiss();
        }

        // The sixth press finishes the activity.
        m_menu.onBackPressed();
        assertTrue(m_menu.isFinishing());
    }

    @Test
    public void musicServiceStartsWithTheMenuAndFollowsPauseAndStop() throws Exception {
        // The menu starts the music service while it is created, so its intent is already queued.
        Intent started = shadowOf(m_menu).getNextStartedService();
        assertEquals(KBTBackgroundMusicServiceLite.class.getName(), started.getComponent().getClassName());
        ServiceController<KBTBackgroundMusicServiceLite> service =
                Robolectric.buildService(KBTBackgroundMusicServiceLite.class, started).create();
        // m_player is declared in KBTBackgroundMusicService, so it is read from there through
        // reflection on the Lite service instance.
        Field playerField = KBTBackgroundMusicService.class.getDeclaredField("m_player");
        playerField.setAccessible(true);
        MediaPlayer player = (MediaPlayer) playerField.get(service.get());
        assertTrue(player.isPlaying());

        // The music follows the menu: it pauses with onPause and plays again with onResume.
        m_controller.pause();
        assertFalse(player.isPlaying());
        m_controller.resume();
        assertTrue(player.isPlaying());

        // The menu is finished before it is destroyed, and the service must then have stopped
        // itself.
        m_menu.finish();
        m_controller.pause().stop().destroy();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
