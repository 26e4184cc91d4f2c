/*
 * Test-side helpers that reset and prepare the app's environment. startFreshProcess nulls static
 * singleton fields by reflection. registerSounds gives Robolectric's media player the duration of
 * each raw WAV, and installedAgo backdates the install time in the shadow package manager. Call
 * startFreshProcess before building an Activity, so that new singletons bind to it.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import com.obdavik.tech.monetization.AdsMediator;
import com.obdavik.tech.monetization.KidozServices;
import com.obdavik.tech.monetization.VungleServices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.zensarix.lib.R;

import java.io.File;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests and the start share as the app's host: each run starts a fresh process, so the
 * app-wide singletons that keep the first Activity are dropped, and the shipped sounds are known to
 * the media player at their real lengths.
 */
public final class AppHost {

    /**
     * Registers every sound in src/main/res/raw under its android.resource URI, which is what
     * MediaPlayer.create opens, with the length of its WAV file.
     */
    public static void registerSounds() {
        for (Field sound : R.raw.class.getFields()) {
            // The path is relative to the working directory, so files are found only when tests
            // run from the module root. Resources with no WAV file are skipped.
            File wav = new File("src/main/res/raw/" + sound.getName() + ".wav");
            if (!wav.exists())
                continue;
            try (AudioInputStream audio = AudioSystem.getAudioInputStream(wav)) {
                // Dividing frames by frames per second gives seconds, and multiplying by 1000
                // first keeps precision: 22050 frames at 44100 Hz give 500 ms.
                int millis = (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
                // The package part must equal the test app's package name, which
                // CApplicationControllerTest asserts; otherwise the player's lookup misses.
                Uri uri = Uri.parse("android.resource://brilliant.sari/" + sound.getInt(null));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                        new ShadowMediaPlayer.MediaInfo(millis, 0));
            } catch (Exception e) {
                // An unreadable WAV fails the run with the resource name, instead of leaving that
                // sound unknown to the player.
                throw new IllegalStateException(sound.getName(), e);
            }
        }
    }

    public static void startFreshProcess() {
        clear(CApplicationController.class, "m_instance");
        clear(AdsMediator.class, "s_instance");
        clear(KidozServices.class, "m_instance");
        clear(VungleServices.class, "m_instance");
        clear(KBTBackgroundMusicService.class, "s_running");
        // Sound is set back to on, so one test's muting does not carry into the next.
        CExamAudioPlayer.turnSoundOn();
    }

    /**
     * Sets when the app was installed, as the phone records it.
     */
    public static void installedAgo(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - millis;
    }

    private static void clear(Class<?> owner, String field) {
        try {
            Field singleton = owner.getDeclaredField(field);
            singleton.setAccessible(true);
            // Passing null as the target only works for static fields.
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
