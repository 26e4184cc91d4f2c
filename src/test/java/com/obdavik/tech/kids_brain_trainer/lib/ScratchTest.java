package com.obdavik.tech.kids_brain_trainer.lib;

import static org.junit.Assert.assertEquals;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import com.obdavik.tech.kids_brain_trainer.lib.CApplicationController.TLessonType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h640dp-port-xhdpi")
public class ScratchTest {
    @Test
    public void shadowTap() throws Exception {
        CShadowLesson l = Player.startLesson(CShadowLesson.class);
        Player.openQuestion(l, 1, 1);
        FrameLayout frame = (FrameLayout) ((ViewGroup) l.findViewById(32)).getChildAt(0);
        CDragableImageView pic = (CDragableImageView) frame.getChildAt(0);
        GridView shadows = (GridView) ((ViewGroup) l.findViewById(33)).getChildAt(0);
        int wrong = -1, right = -1;
        for (int i = 0; i < 4; i++) if (shadows.getChildAt(i).getId() == pic.getDropId()) right = i; else wrong = i;
        shadows.performItemClick(shadows.getChildAt(wrong), wrong, wrong);
        System.out.println("SCRATCH tries after wrong tap: " + l.m_incorrectTries);
        Player.wait(1100);
        shadows.performItemClick(shadows.getChildAt(right), right, right);
        Player.wait(6000);
        System.out.println("SCRATCH stars: " + CApplicationController.GetInstance(l).getQuestionStars(TLessonType.SHADOW, 1, 1));
    }
}
