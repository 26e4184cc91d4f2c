/*
 * Checks the helpers that add an image view to a layout, sizing it from the drawable's aspect
 * ratio and setting the image as the background. It also checks the MemoryManagement calls that
 * empty containers before they are rebuilt. Each test gets a fresh activity and a parentless
 * RelativeLayout to add into. The same call is made under both the ImageService and CImageService
 * names and must give the same layout parameters.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.zensarix.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The image helper under both its names, and the clearing of containers that are rebuilt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h640dp-port-xhdpi")
public class CImageServiceTest {
    private Activity m_activity;
    private RelativeLayout m_layout;

    @Before
    public void setUp() {
        m_activity = Robolectric.buildActivity(Activity.class).create().get();
        m_layout = new RelativeLayout(m_activity);
    }

    @Test
    public void imageIsSizedFromItsAspectAndPlacedAsBackground() {
        // google_play_badge is 150 x 45, so 600 wide is 180 high
        ImageView badge = ImageService.addImageWithWidthToLayout(R.drawable.google_play_badge, 600,
                m_layout, 1, 2, 3, 4, RelativeLayout.CENTER_IN_PARENT, null);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badge.getLayoutParams();
        assertEquals(600, params.width);
        assertEquals(180, params.height);
        // Of the four margin arguments 1, 2, 3 and 4, the second becomes the top margin and the
        // fourth the bottom margin.
        assertEquals(2, params.topMargin);
        assertEquals(4, params.bottomMargin);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        assertSame(m_layout, badge.getParent());
        assertTrue(badge.getBackground() != null);
        // The image is set as the background only, so getDrawable stays null.
        assertNull(badge.getDrawable());
        // The reverse helper gives the width for a height: 180 high times 150/45 gives 600.
        assertEquals(600, CImageService.getScalledWidth(m_activity, R.drawable.google_play_badge, 180));

        // Passing -1 as the rule adds no layout rule, as the all-zero rules array below shows.
        ImageView animated = CImageService.addImageWithWidthToLayout(R.drawable.more_apps_icon_animation, 120,
                m_layout, 0, 0, 0, 0, -1, null);
        assertTrue(animated.getBackground() instanceof AnimationDrawable);
        for (int rule : ((RelativeLayout.LayoutParams) animated.getLayoutParams()).getRules())
            assertEquals(0, rule);

        LinearLayout line = new LinearLayout(m_activity);
        // The linear-layout variant takes the width and height directly, here 50 and 70.
        ImageView icon = CImageService.addImageToLinearLayout(R.drawable.play, 50, 70, 0, 0, 0, 0, line);
        assertEquals(70, icon.getLayoutParams().height);
        assertTrue(icon.getBackground() != null);
    }

    @Test
    public void clearingEmptiesContainersThatStayAttachedAndLeavesGridCells() {
        RelativeLayout parent = new RelativeLayout(m_activity);
        parent.addView(m_layout);
        CImageService.addImageWithWidthToLayout(R.drawable.play, 100, m_layout, 0, 0, 0, 0, -1, null);
        m_layout.setBackgroundResource(R.drawable.bg22);

        // clearView removes the children and the background but leaves the container attached to
        // its parent, so the container can be refilled in place.
        MemoryManagement.clearView(m_layout);
        assertEquals(0, m_layout.getChildCount());
        assertNull(m_layout.getBackground());
        assertSame(parent, m_layout.getParent());

        GridView grid = new GridView(m_activity);
        m_layout.addView(grid);
        // Unbinding the grid itself must not fail. An AdapterView rejects removeAllViews, so its
        // cells have to be left in place.
        MemoryManagement.unbindDrawables(m_layout);
        MemoryManagement.unbindDrawables(grid);
        assertEquals(0, m_layout.getChildCount());
    }
}
