/*
 * Exercises the Shadow lesson, where a picture is dragged onto its own shadow among four. The
 * picture is the first child of a frame inside the view with id 32, and the shadows are cells of
 * the grid inside the view with id 33. A shadow is the right one when its id equals the picture's
 * drop id. The tests check wrong and right drops, a solved question left straight away, adapter
 * cell recycling, and the sticker gift shown after a solve.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obdavik.tech.kids_brain_trainer.lib.CApplicationController.TLessonType;
import com.zensarix.lib.R;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Shadow lesson: the picture is dragged onto its own shadow among four.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h640dp-port-xhdpi")
public class CShadowLessonTest {
    private CShadowLesson m_lesson;

    @Before
    public void setUp() throws Exception {
        m_lesson = Player.startLesson(CShadowLesson.class);
        Player.openQuestion(m_lesson, 1, 1);
    }

    private CDragableImageView picture() {
        FrameLayout frame = (FrameLayout) ((ViewGroup) m_lesson.findViewById(32)).getChildAt(0);
        return (CDragableImageView) frame.getChildAt(0);
    }

    private CDragableImageView shadow(boolean own) {
        GridView shadows = (GridView) ((ViewGroup) m_lesson.findViewById(33)).getChildAt(0);
        for (int i = 0; i < shadows.getChildCount(); i++) {
            CDragableImageView shadow = (CDragableImageView) shadows.getChildAt(i);
            if ((shadow.getId() == picture().getDropId()) == own)
                return shadow;
        }
        throw new AssertionError("no such shadow");
    }

    @Test
    public void pictureOnAWrongShadowStaysAndOnItsOwnShadowScoresAndGoesOn() throws Exception {
        Player.drag(m_lesson, picture(), shadow(false));
        Player.wait(100);
        // After a wrong drop the picture can still be dragged.
        assertTrue(picture().m_enableDrag);

        Player.drag(m_lesson, picture(), shadow(true));
        Player.wait(6000);

        CApplicationController progress = CApplicationController.GetInstance(m_lesson);
        // One wrong drop before the right one leaves two stars, and the lesson moves on to
        // question 2.
        assertEquals(2, progress.getQuestionStars(TLessonType.SHADOW, 1, 1));
        assertEquals(2, m_lesson.m_data.getCurrentQuestion());
    }

    @Test
    public void solvedQuestionLeftAtOnceDoesNotFinishTheNextOneOnItsFirstDrop() throws Exception {
        // The question is solved and left at once, before its delayed steps run, and question 2 is
        // loaded.
        Player.drag(m_lesson, picture(), shadow(true));
        m_lesson.handleExitQuestion(1);
        m_lesson.loadQuestion(1, 2);
        Player.pause(5);
        Player.drag(m_lesson, picture(), shadow(false));
        Player.wait(6000);

        // A wrong first drop on question 2 must leave it with no stars, so the solve of question 1
        // does not finish question 2.
        assertEquals(0, CApplicationController.GetInstance(m_lesson).getQuestionStars(TLessonType.SHADOW, 1, 2));
    }

    @Test
    public void recycledShadowCellTakesTheShadowOfItsNewPosition() {
        Integer[] shadows = { R.drawable.v, R.drawable.x, R.drawable.shk_0, R.drawable.shk_1 };
        CShadowQuestion question = new CShadowQuestion(m_lesson, R.drawable.v, shadows, 100, 100);
        // A null parent is passed, so the adapter is used without any grid.
        View cell = question.getView(0, null, null);
        question.getView(1, cell, null);

        // Rebinding a recycled cell to position 1 gives it that shadow's resource id as its view
        // id.
        assertEquals(shadows[1].intValue(), cell.getId());
    }

    @Test
    public void stickerGiftIsEarnedAndClosingItLoadsTheNextQuestion() throws Exception {
        // every solved question gets a gift, and the draw picks stickers
        m_lesson.m_data.m_numberOfQuestionsToShowGiftAfter = 1;
        // The static generator is replaced with one whose nextInt() always returns 0, and the
        // finally block restores it so later tests get the original generator.
        Field generator = CRandomService.class.getDeclaredField("s_RandGenerator");
        generator.setAccessible(true);
        Random random = (Random) generator.get(null);
        generator.set(null, new Random() {
            @Override
            public int nextInt() {
                return 0;
            }
        });
        try {
            Player.drag(m_lesson, picture(), shadow(true));
            Player.wait(6000);
        } finally {
            generator.set(null, random);
        }

        Dialog stickers = ShadowDialog.getLatestDialog();
        assertTrue(stickers.isShowing());
        ViewGroup page = stickers.findViewById(R.id.stickers_layout);
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) page.getChildAt(1)).getChildAt(0);
        // The earned sticker is drawn fully opaque, while the next one stays at a quarter opacity.
        assertEquals(1f, firstRow.getChildAt(0).getAlpha(), 0f);
        assertEquals(0.25f, firstRow.getChildAt(1).getAlpha(), 0f);

        // Closing the stickers page loads question 2.
        page.findViewById(1).performClick();
        Player.wait(500);
        assertFalse(stickers.isShowing());
        assertEquals(2, m_lesson.m_data.getCurrentQuestion());
    }
}
