/*
 * Exercises the Memory lesson, where cards are turned two at a time to find pairs. Each grid cell
 * is a ViewGroup whose first child is the face image, and the face's tag holds the resource id of
 * its picture. A face-down card shows new_memory_card_2. The tests check that the question clock
 * is cancelled on leaving, and play a whole hard question through a mismatch and every pair to
 * reach the feedback page.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdavik.tech.kids_brain_trainer.lib.CApplicationController.TLessonType;
import com.zensarix.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Memory lesson: cards are turned two at a time to find the pairs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h640dp-port-xhdpi")
public class CMemoryLessonTest {

    /**
     * The face's tag is later cast to Integer and compared with the drawable's resource.
     */
    private static ImageView face(GridView cards, int position) {
        return (ImageView) ((ViewGroup) cards.getChildAt(position)).getChildAt(0);
    }

    private static void turn(GridView cards, int position) {
        cards.performItemClick(cards.getChildAt(position), position, position);
    }

    @Test
    public void leavingTheLessonStopsTheQuestionClock() throws Exception {
        CMemoryLesson lesson = Player.startLesson(CMemoryLesson.class);
        Player.openQuestion(lesson, 1, 1);
        // The question clock is expected to be cancelled once back has been pressed and the pause
        // has run.
        lesson.onBackPressed();
        Player.pause(1500);

        try {
            // java.util.Timer throws IllegalStateException on schedule once it has been cancelled,
            // so reaching fail means the clock is still running.
            lesson.m_currentQuestionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the question clock still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void pairsStayTurnedDifferentCardsTurnBackAndAllPairsEndOnTheFeedbackPage() throws Exception {
        CMemoryLesson lesson = Player.startLesson(CMemoryLesson.class);
        // The dialog's view with id 203 sets the complexity used by the 30-card layout checked
        // below.
        Player.find(lesson.findViewById(R.id.memory_layout), R.drawable.levels).performClick();
        ShadowDialog.getLatestDialog().findViewById(203).performClick();
        Player.openQuestion(lesson, 1, 5);
        // turned cards are judged only once the question has been on screen for half a second
        Player.pause(600);

        GridView cards = lesson.findViewById(33);
        // the hard complexity lays out all 15 images of the question, each twice
        assertEquals(30, cards.getChildCount());
        // Groups positions by face tag: 15 tags with two positions each means every picture
        // appears exactly twice.
        Map<Object, List<Integer>> pairs = new HashMap<Object, List<Integer>>();
        for (int position = 0; position < 30; position++) {
            pairs.computeIfAbsent(face(cards, position).getTag(), tag -> new ArrayList<Integer>()).add(position);
            assertTrue(Player.shows(face(cards, position).getDrawable(), R.drawable.new_memory_card_2));
        }
        assertEquals(15, pairs.size());

        List<List<Integer>> allPairs = new ArrayList<List<Integer>>(pairs.values());
        // The first positions of two different groups are two cards that do not match.
        int first = allPairs.get(0).get(0);
        int other = allPairs.get(1).get(0);
        turn(cards, first);
        turn(cards, other);
        // The second card shows its picture at once, and both turn face down again after 1.1 s.
        assertTrue(Player.shows(face(cards, other).getDrawable(), (Integer) face(cards, other).getTag()));
        Player.wait(1100);
        assertTrue(Player.shows(face(cards, first).getDrawable(), R.drawable.new_memory_card_2));
        assertTrue(Player.shows(face(cards, other).getDrawable(), R.drawable.new_memory_card_2));

        // Each matching pair stays face up after the wait.
        for (List<Integer> pair : allPairs) {
            turn(cards, pair.get(0));
            turn(cards, pair.get(1));
            Player.wait(600);
            assertTrue(Player.shows(face(cards, pair.get(1)).getDrawable(), (Integer) face(cards, pair.get(1)).getTag()));
        }
        Player.wait(3000);

        // Three stars are kept even after the earlier mismatch.
        assertEquals(3, CApplicationController.GetInstance(lesson).getQuestionStars(TLessonType.MEMORY, 1, 5));
        View feedback = ((ViewGroup) lesson.findViewById(R.id.memory_layout)).getChildAt(0);
        assertTrue(Player.shows(feedback.getBackground(), R.drawable.feedback_template_2));
        assertNotNull(Player.find(feedback, R.drawable.fwd));
    }
}
