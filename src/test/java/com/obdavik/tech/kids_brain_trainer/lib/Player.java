/*
 * Static helpers that a test calls in order: startLesson builds a lesson on a fresh host,
 * openQuestion taps into a question, and drag, swipe and find then act on what is shown. Every
 * helper moves time only through the main looper's shadow, so posted callbacks run on the test
 * thread at their scheduled virtual times. Touches are sent as MotionEvents to the window's decor
 * view.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * Plays the game as a child would, with touches on the screen, while the host's clock runs.
 */
final class Player {

    /**
     * Starts a lesson on a fresh host and waits for its levels page.
     */
    static <T extends Activity> T startLesson(Class<T> lesson) {
        AppHost.startFreshProcess();
        AppHost.registerSounds();
        T activity = Robolectric.buildActivity(lesson).setup().get();
        wait(500);
        return activity;
    }

    /**
     * Taps the question's icon on the levels page and waits until the question is on screen.
     */
    static void openQuestion(Activity lesson, int level, int question) throws InterruptedException {
        // Icons carry the id level * 100 + question, so level 2, question 3 is view 203.
        lesson.findViewById(level * 100 + question).performClick();
        wait(500);
        pause(5);
    }

    /**
     * Lets the app's timers run for the given time.
     */
    static void wait(int millis) {
        // idleFor moves the virtual clock forward and runs every task that falls due on the way,
        // in time order; SystemClock.uptimeMillis follows this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the timers run while the screen is drawn at 60 frames a second, which moves scrolling
     * views along.
     */
    static void showFrames(Activity activity, int millis) {
        // A 1 x 1 bitmap is enough because only the draw pass matters, not the pixels; 50 ms gives
        // frames at 0, 16, 32 and 48.
        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        for (int time = 0; time < millis; time += 16) {
            wait(16);
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
    }

    /**
     * Lets real time pass too: the lessons stamp their questions with the wall clock and drop late
     * callbacks of questions that started less than a moment ago.
     */
    static void pause(int millis) throws InterruptedException {
        Thread.sleep(millis);
        // Sleeping first and then idling for the same span moves the wall clock and the virtual
        // clock by the same amount.
        wait(millis);
    }

    /**
     * Presses on the view, moves the finger onto the target and lifts it there.
     */
    static void drag(Activity activity, View view, View target) {
        int[] from = center(view);
        int[] to = center(target);
        // All events of one gesture share this down time, which ties them into one touch sequence.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, from);
        // The midpoint uses integer division: going from (100, 400) to (301, 200) gives (200,
        // 300).
        touch(activity, down, MotionEvent.ACTION_MOVE, new int[] { (from[0] + to[0]) / 2, (from[1] + to[1]) / 2 });
        touch(activity, down, MotionEvent.ACTION_MOVE, to);
        touch(activity, down, MotionEvent.ACTION_UP, to);
        wait(10);
    }

    /**
     * Slides a finger across the screen at height y, from fromX by distance pixels to the left.
     */
    static void swipe(Activity activity, int fromX, int distance, int y) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, new int[] { fromX, y });
        for (int step = 1; step <= 10; step++) {
            wait(16);
            // There are ten moves 16 ms apart; with a distance of 200, step 3 is at fromX - 60 and
            // step 10 at fromX - 200, where the finger then lifts.
            touch(activity, down, MotionEvent.ACTION_MOVE, new int[] { fromX - distance * step / 10, y });
        }
        touch(activity, down, MotionEvent.ACTION_UP, new int[] { fromX - distance, y });
    }

    private static void touch(Activity activity, long down, int action, int[] at) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The first view under root that shows the drawable, as its background or its image.
     */
    static View find(View root, int drawableId) {
        // The search is depth-first, checking the parent before its children and the children in
        // index order, so the first match in that order wins; it returns null when no view shows
        // the drawable.
        if (shows(root.getBackground(), drawableId)
                || (root instanceof ImageView && shows(((ImageView) root).getDrawable(), drawableId)))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), drawableId);
                if (found != null)
                    return found;
            }
        return null;
    }

    static boolean shows(Drawable drawable, int drawableId) {
        return drawable != null && shadowOf(drawable).getCreatedFromResId() == drawableId;
    }

    private static int[] center(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The center is the on-screen top-left plus half the size: at (40, 100) with a size of 81
        // x 60 this gives (80, 130).
        return new int[] { location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2 };
    }
}
