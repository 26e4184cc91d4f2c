/*
 * Exercises the Match lesson, where the top card of a stack is dragged onto the grid cell that
 * matches it. The stack is a FrameLayout that is the first child of the view with id 32, and its
 * last child is the card on top. cell() searches the grid with id 34 for a cell that still accepts
 * drops, choosing one whose id equals the top card's drop id or one whose id differs. The tests
 * drag cards with Player and check the stack size, wrong-try count, stars, feedback page, prize
 * page and timer reload.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obdavik.tech.kids_brain_trainer.lib.CApplicationController.TLessonType;
import com.zensarix.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Match lesson: cards are dragged from the stack onto the cell of their drop image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h640dp-port-xhdpi")
public class CMatchLessonTest {
    private CMatchLesson m_lesson;

    @Before
    public void setUp() {
        m_lesson = Player.startLesson(CMatchLesson.class);
    }

    private FrameLayout stack() {
        return (FrameLayout) ((ViewGroup) m_lesson.findViewById(32)).getChildAt(0);
    }

    private CDragableImageView topCard() {
        return (CDragableImageView) stack().getChildAt(stack().getChildCount() - 1);
    }

    /**
     * A card matches a cell when the cell's id equals the card's drop id. Filled cells no longer
     * accept drops, so they are skipped.
     */
    private CDragableImageView cell(boolean matchingTopCard) {
        GridView grid = m_lesson.findViewById(34);
        int dropId = topCard().getDropId();
        for (int i = 0; i < grid.getChildCount(); i++) {
            CDragableImageView cell = (CDragableImageView) grid.getChildAt(i);
            if (cell.m_acceptDrop && (cell.getId() == dropId) == matchingTopCard)
                return cell;
        }
        // Thrown when every cell of the wanted kind is already filled.
        throw new AssertionError("no such cell");
    }

    @Test
    public void cardDraggedOntoItsCellFillsItAndOntoAnotherCellStays() throws Exception {
        Player.openQuestion(m_lesson, 1, 1);
        assertEquals(9, stack().getChildCount());

        CDragableImageView card = topCard();
        Player.drag(m_lesson, card, cell(false));
        Player.wait(100);
        // A card dropped on the wrong cell stays on the stack and counts one wrong try.
        assertEquals(9, stack().getChildCount());
        assertEquals(1, m_lesson.m_incorrectTries);

        CDragableImageView target = cell(true);
        Player.drag(m_lesson, card, target);
        // A correct drop removes the card from the stack, closes the cell to further drops and
        // shows the card's image on the cell.
        assertEquals(8, stack().getChildCount());
        assertNull(card.getParent());
        assertFalse(target.m_acceptDrop);
        assertEquals(R.drawable.card_red_4, shadowOf(target.getBackground()).getCreatedFromResId());
    }

    @Test
    public void finishedQuestionStoresItsStarsAndShowsTheFeedbackPage() throws Exception {
        Player.openQuestion(m_lesson, 1, 2);
        // Two wrong drops before all nine correct ones leave the question with two stars.
        Player.drag(m_lesson, topCard(), cell(false));
        Player.drag(m_lesson, topCard(), cell(false));
        for (int card = 0; card < 9; card++) {
            Player.drag(m_lesson, topCard(), cell(true));
            // Each correct drop is followed by a wait before the next card is taken from the top.
            Player.wait(1500);
        }
        Player.wait(3000);

        CApplicationController progress = CApplicationController.GetInstance(m_lesson);
        assertTrue(progress.isOpenQuestion(TLessonType.MATCH, 1, 2));
        assertEquals(2, progress.getQuestionStars(TLessonType.MATCH, 1, 2));
        View feedback = ((ViewGroup) m_lesson.findViewById(R.id.match_layout)).getChildAt(0);
        assertEquals(R.drawable.feedback_template_2, shadowOf(feedback.getBackground()).getCreatedFromResId());
    }

    @Test
    public void prizesPageShowsTheUnlockedPrizesInColour() {
        CApplicationController progress = CApplicationController.GetInstance(m_lesson);
        // Moving to the next surprise twice unlocks the first two prizes, so gifts 1 and 2 show in
        // colour and gift 3 onwards stay grey.
        progress.moveToNextSurprise(TLessonType.MATCH);
        progress.moveToNextSurprise(TLessonType.MATCH);

        Player.find(m_lesson.findViewById(R.id.match_layout), R.drawable.awd_icn_2).performClick();

        View prizes = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Player.find(prizes, R.drawable.gift1_color));
        assertNotNull(Player.find(prizes, R.drawable.gift2_color));
        assertNull(Player.find(prizes, R.drawable.gift3_color));
        assertNotNull(Player.find(prizes, R.drawable.gift3));
        assertNotNull(Player.find(prizes, R.drawable.gift16));
    }

    @Test
    public void questionIsReloadedWhenTheTimerRunsOut() throws Exception {
        CApplicationController.GetInstance(m_lesson).turnQuestionTimer(true);
        // m_data's timeout of 90 s is shortened to one second
        java.lang.reflect.Field data = CMatchLesson.class.getDeclaredField("m_data");
        data.setAccessible(true);
        ((CMultiLevelsLessonData) data.get(m_lesson)).m_timeOut = 1;
        Player.openQuestion(m_lesson, 1, 1);
        FrameLayout firstStack = stack();

        // Polls for up to 80 × 50 ms, or 4 s, until the stack view is replaced.
        for (int i = 0; i < 80 && stack() == firstStack; i++)
            Player.pause(50);

        assertNotSame(firstStack, stack());
        // The reloaded question starts again with a full stack of nine cards.
        assertEquals(9, stack().getChildCount());
        m_lesson.handleExitQuestion(1);
    }
}
