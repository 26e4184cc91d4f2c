/*
 * Robolectric tests pinning the rules CApplicationController stores. Each test starts a fresh
 * process, builds an Activity, marks the app as installed just now and gets the controller bound
 * to that Activity. The tests drive stars, lesson completion, the rate-us and share prompts,
 * reset, the back-press ad budget, edition flags and music settings through public calls. They
 * then read the results back.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obdavik.tech.kids_brain_trainer.lib.CApplicationController.TLessonType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The progress store: the rules the lessons and the main menu read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CApplicationControllerTest {
    /**
     * One day in milliseconds, for the install-age checks.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Activity m_activity;
    private CApplicationController m_controller;

    @Before
    public void setUp() {
        AppHost.startFreshProcess();
        m_activity = Robolectric.buildActivity(Activity.class).create().get();
        // Installing just now keeps the two-day rate-us rule from passing unless a test moves the
        // date.
        AppHost.installedAgo(0);
        m_controller = CApplicationController.GetInstance(m_activity);
    }

    @Test
    public void finishedQuestionKeepsItsLastStarsAndEveryPlayIsCounted() {
        m_controller.finishQuestion(TLessonType.MATCH, 1, 2, 3);
        // The second play overwrites 3 stars with 1, and both plays count toward the
        // played-questions total stored in sari_pref_4.
        m_controller.finishQuestion(TLessonType.MATCH, 1, 2, 1);

        assertTrue(m_controller.isOpenQuestion(TLessonType.MATCH, 1, 2));
        assertEquals(1, m_controller.getQuestionStars(TLessonType.MATCH, 1, 2));
        // Question 3 of level 1 was never finished, and stars are kept per lesson type, so SHADOW
        // reads 0.
        assertFalse(m_controller.isOpenQuestion(TLessonType.MATCH, 1, 3));
        assertEquals(0, m_controller.getQuestionStars(TLessonType.SHADOW, 1, 2));
        assertEquals(2, m_activity.getSharedPreferences("sari_pref_4", 0)
                .getInt(m_controller.getPlayedQuestionsNumberSetting(), 0));
    }

    @Test
    public void lessonIsCountedFinishedOnce() {
        m_controller.finishLesson(TLessonType.DIFF);
        // Finishing the same lesson a second time does not raise the count.
        m_controller.finishLesson(TLessonType.DIFF);
        assertEquals(1, m_controller.getFinishedLessonsNumber());

        m_controller.finishLesson(TLessonType.SHADOW);
        assertEquals(2, m_controller.getFinishedLessonsNumber());
        assertTrue(m_controller.isLessonFinished(TLessonType.SHADOW));
        assertFalse(m_controller.isLessonFinished(TLessonType.MATCH));
    }

    @Test
    public void rateUsComesAfterFourLaunchesAndOnlyUntilShownOnce() {
        for (int launch = 1; launch <= 3; launch++)
            m_controller.onAppStart();
        // Three starts are not enough; the fourth start turns the prompt on.
        assertFalse(m_controller.shallShowRateUs());

        m_controller.onAppStart();
        assertTrue(m_controller.shallShowRateUs());

        m_controller.registerRateUsShow();
        assertFalse(m_controller.shallShowRateUs());
    }

    @Test
    public void rateUsComesTwoWholeDaysAfterInstall() {
        // With no launches counted, one minute short of two days is still too early and exactly
        // two days is enough, so either rule alone opens the prompt.
        AppHost.installedAgo(2 * DAY - 60 * 1000);
        assertFalse(m_controller.shallShowRateUs());

        AppHost.installedAgo(2 * DAY);
        assertTrue(m_controller.shallShowRateUs());
    }

    @Test
    public void sharePopUpNeedsThirtyMorePlayedQuestionsPerShowingAndStopsAfterFour() {
        int played = 0;
        // The prompt opens once played questions pass 10, then 40, 70 and 100: each showing moves
        // the bar 30 further.
        int[] thresholds = { 10, 40, 70, 100 };
        for (int shown = 0; shown < 4; shown++) {
            while (played < thresholds[shown]) {
                m_controller.finishQuestion(TLessonType.DIFF, 1, 1, 3);
                played++;
            }
            assertFalse(m_controller.showSharePopUp());
            m_controller.finishQuestion(TLessonType.DIFF, 1, 1, 3);
            played++;
            assertTrue(m_controller.showSharePopUp());
            m_controller.registerSharePopUp();
        }
        // After four showings, even 60 more plays do not bring the prompt back.
        for (int more = 0; more < 60; more++)
            m_controller.finishQuestion(TLessonType.DIFF, 1, 1, 3);
        assertFalse(m_controller.showSharePopUp());
    }

    @Test
    public void resetClearsHistoryButKeepsOpenedLessons() {
        m_controller.openLesson(TLessonType.DIFF);
        m_controller.finishQuestion(TLessonType.DIFF, 1, 1, 3);
        m_controller.finishLesson(TLessonType.DIFF);

        m_controller.reset();

        assertTrue(m_controller.isLessonOpenned(TLessonType.DIFF));
        // Only DIFF was opened, so SHADOW staying closed shows that reset opens nothing new.
        assertFalse(m_controller.isLessonOpenned(TLessonType.SHADOW));
        assertFalse(m_controller.isOpenQuestion(TLessonType.DIFF, 1, 1));
        assertEquals(0, m_controller.getFinishedLessonsNumber());
    }

    @Test
    public void backPressAdBudgetIsFivePerStart() {
        m_controller.onAppStart();
        // Each start restores a budget of five back-press ads; a sixth within the same start is
        // refused.
        for (int i = 0; i < 5; i++) {
            assertTrue(m_controller.shallShowObdavikAdOnBack());
            m_controller.obdavikAdWasShownOnBack();
        }
        assertFalse(m_controller.shallShowObdavikAdOnBack());

        m_controller.onAppStart();
        assertTrue(m_controller.shallShowObdavikAdOnBack());
    }

    @Test
    public void freePackageIsTheUnpaidAdsEditionWithOnlyMemoryOpen() {
        // Asserted first, because the expected flags below hold for this package.
        assertEquals("brilliant.sari", m_activity.getPackageName());
        assertFalse(m_controller.isPaidVersion());
        assertFalse(m_controller.isProVersion());
        assertFalse(m_controller.isAllInOneVersion());
        assertFalse(m_controller.isAdsApk());
        assertTrue(m_controller.isAdsVersion());
        assertTrue(m_controller.isLessonOpenned(TLessonType.MEMORY));
        assertFalse(m_controller.isLessonOpenned(TLessonType.MATCH));
    }

    @Test
    public void musicSettingSurvivesPauseAndStop() {
        assertTrue(m_controller.isMusicOn());

        // turnMusicOff and turnMusicOn change the stored setting, while pauseMusic and stopMusic
        // leave it as it was.
        m_controller.turnMusicOff();
        m_controller.pauseMusic();
        m_controller.stopMusic();
        assertFalse(m_controller.isMusicOn());

        m_controller.turnMusicOn(true);
        m_controller.pauseMusic();
        m_controller.stopMusic();
        assertTrue(m_controller.isMusicOn());
    }
}
