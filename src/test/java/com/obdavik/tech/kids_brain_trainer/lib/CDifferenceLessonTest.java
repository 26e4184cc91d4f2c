/*
 * Exercises the Difference lesson, where the single odd picture among nine must be tapped,
 * together with pages shared by all lessons. Each test starts the lesson through Player and opens
 * question 1 of level 1. The nine-cell grid is the first child of the view with id 32. oddOne
 * finds the answer by comparing each cell's source drawable with the next two cells, wrapping
 * around. The tests then tap cells, leave questions, rebind adapter cells directly, or open the
 * stickers and level pages, and check stars, the current question and which views remain.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdavik.tech.kids_brain_trainer.lib.CApplicationController.TLessonType;
import com.zensarix.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Difference lesson: the odd one of nine pictures is tapped; and the lessons' shared pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h640dp-port-xhdpi")
public class CDifferenceLessonTest {
    private CDifferenceLesson m_lesson;

    @Before
    public void setUp() throws Exception {
        m_lesson = Player.startLesson(CDifferenceLesson.class);
        Player.openQuestion(m_lesson, 1, 1);
    }

    /**
     * Reads the resource id that the cell's drawable was created from, so two cells count as equal
     * when they show the same resource.
     */
    private static int picture(GridView grid, int position) {
        return shadowOf(((ImageView) grid.getChildAt(position)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(GridView grid, int position) {
        // The position is passed as both the position and the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private GridView grid() {
        return (GridView) ((ViewGroup) m_lesson.findViewById(32)).getChildAt(0);
    }

    /**
     * Picks the cell that differs from both of the next two cells, wrapping past 8 to 0. If eight
     * cells show A and cell 4 shows B, cell 4 differs from cells 5 and 6, while cell 3 matches
     * cell 5 and cell 2 matches cell 3. So only 4 qualifies, and -1 is returned when no cell
     * differs.
     */
    private static int oddOne(GridView grid) {
        assertEquals(9, grid.getChildCount());
        int odd = -1;
        for (int position = 0; position < 9; position++)
            if (picture(grid, position) != picture(grid, (position + 1) % 9)
                    && picture(grid, position) != picture(grid, (position + 2) % 9))
                odd = position;
        return odd;
    }

    @Test
    public void wrongTapCostsAStarAndTheOddOneScoresAndGoesOn() throws Exception {
        GridView grid = grid();
        int odd = oddOne(grid);
        // The cell after the odd one is always a wrong answer.
        tap(grid, (odd + 1) % 9);
        Player.wait(1100);
        tap(grid, odd);
        Player.pause(5);
        Player.wait(4000);

        // One wrong tap before the right one leaves two stars.
        assertEquals(2, CApplicationController.GetInstance(m_lesson).getQuestionStars(TLessonType.DIFF, 1, 1));
        // Solving the question moves the lesson on to question 2.
        assertEquals(2, m_lesson.m_data.getCurrentQuestion());
    }

    @Test
    public void levelsPageStaysWhenTheQuestionIsLeftAfterAllTriesFailed() throws Exception {
        GridView grid = grid();
        int odd = oddOne(grid);
        // odd+1 to odd+3, each taken modulo 9, are three distinct wrong cells, which uses up all
        // tries.
        for (int tries = 1; tries <= 3; tries++) {
            tap(grid, (odd + tries) % 9);
            Player.wait(1100);
        }
        Player.find(m_lesson.findViewById(R.id.diff_layout), R.drawable.back).performClick();
        Player.wait(8000);

        // After leaving, the view with id 101 remains and the grid's container with id 32 is gone.
        assertNotNull(m_lesson.findViewById(101));
        assertNull(m_lesson.findViewById(32));
    }

    @Test
    public void recycledCellShowsThePictureOfItsNewPosition() {
        // Built straight from drawables v and x so the adapter can be called without the lesson's
        // layout.
        CDifferenceQuestion question = new CDifferenceQuestion(m_lesson, R.drawable.v, R.drawable.x, 100, 100);
        int odd = question.getCorrectAnswerPosition();
        View cell = question.getView(odd, null, grid());
        // Passing the old cell as convertView for a neighbouring position must rebind it, so it
        // then shows v and not the odd picture it first showed.
        question.getView((odd + 1) % 9, cell, grid());

        assertTrue(Player.shows(((ImageView) cell).getDrawable(), R.drawable.v));
    }

    @Test
    public void stickersIconShowsThePageToViewOnly() {
        Player.find(m_lesson.findViewById(R.id.diff_layout), R.drawable.stk_icn_4).performClick();

        Dialog stickers = ShadowDialog.getLatestDialog();
        ViewGroup page = stickers.findViewById(R.id.stickers_layout);
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) page.getChildAt(1)).getChildAt(0);
        // A sticker that has not been earned is drawn at a quarter opacity.
        assertEquals(0.25f, firstRow.getChildAt(0).getAlpha(), 0f);
        // Clicking the view with id 1 only closes the page, and the current question stays 1.
        page.findViewById(1).performClick();
        assertFalse(stickers.isShowing());
        assertEquals(1, m_lesson.m_data.getCurrentQuestion());
    }

    @Test
    public void questionPastTheLastOfALevelOpensTheNextLevel() {
        // Question 13 is past the last question of level 1, so the level pager must move on.
        m_lesson.loadQuestion(1, 13);
        Player.wait(500);

        ViewGroup layout = m_lesson.findViewById(R.id.diff_layout);
        View first = layout.findViewById(21);
        View second = layout.findViewById(22);
        CHorizontalPageScrollView levels = null;
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof CHorizontalPageScrollView)
                levels = (CHorizontalPageScrollView) layout.getChildAt(i);
        assertTrue(second.getLeft() > first.getLeft());
        // The pager settles exactly one level to the right, at the offset of the view with id 22.
        assertEquals(second.getLeft() - first.getLeft(), levels.getScrollX());
    }
}
