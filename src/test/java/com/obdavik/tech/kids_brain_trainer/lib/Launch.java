/*
 * Drives the app in 100 ms steps of the virtual clock. After each step it first starts every
 * queued service, then follows every queued activity start, so one step can pass through several
 * screens. Each screen switch saves a PNG of the screen being left and pauses it, opens the new
 * one, then stops the old one and destroys it only if it is finishing. Every switch also sets the
 * quiet count back to zero.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app as a phone would. It opens the manifest's launcher
 * activity on a 768 x 1280 portrait screen, lets the app's timers run, starts each activity and
 * service the app asks for, and writes a PNG of every screen it reaches to target/screens/. It
 * stops once a screen has run for ten seconds without opening another. It plays no part itself.
 *
 * Run it with: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final int STEP = 100;
    /**
     * With STEP at 100, the run ends after 100 steps, 10 s of virtual time, in which no new
     * activity opens.
     */
    private static final int QUIET = 10000;

    private final Application m_app = RuntimeEnvironment.getApplication();
    private final File m_screens = new File("target/screens");
    /**
     * Numbers the PNGs in the order they are saved, so the third screen reached is written as
     * 03-<class>.png.
     */
    private int m_screenCount;

    @Test
    public void run() throws Exception {
        AppHost.startFreshProcess();
        AppHost.registerSounds();
        AppHost.installedAgo(0);
        m_screens.mkdirs();

        Intent launcher = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
        ActivityController<? extends Activity> current = open(launcher);
        for (int quiet = 0; quiet < QUIET; quiet += STEP) {
            Player.wait(STEP);
            Intent service;
            while ((service = shadowOf(m_app).getNextStartedService()) != null)
                startService(service);
            Intent next;
            while ((next = shadowOf(m_app).getNextStartedActivity()) != null) {
                // An intent that names no component cannot be mapped to a class, so it is logged
                // and skipped without resetting the quiet count.
                if (next.getComponent() == null) {
                    System.out.println("Launch: no app here for " + next);
                    continue;
                }
                // The screen is saved before the pause, so the PNG shows it as it was when left.
                saveScreen(current.get());
                current.pause();
                ActivityController<? extends Activity> previous = current;
                current = open(next);
                previous.stop();
                // A screen that is not finishing stays stopped but alive; its controller is
                // dropped, so it is never resumed.
                if (previous.get().isFinishing())
                    previous.destroy();
                quiet = 0;
            }
        }
        // The last screen has no successor to trigger a save, so it is saved once the run goes
        // quiet.
        saveScreen(current.get());
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Launch: opening " + activity.getSimpleName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Launch: starting " + service.getSimpleName());
        // Each intent builds a new service instance, so a second start of the same service runs
        // onCreate again rather than a second onStartCommand on the first; flags are 0 and the
        // start id is 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private void saveScreen(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(m_screens, String.format("%02d-%s.png", ++m_screenCount, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launch: wrote " + file);
    }
}
