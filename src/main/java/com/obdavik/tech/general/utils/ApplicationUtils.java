/*
 * Tells which edition is running by testing the package name, and switches the background music
 * while recording the on or off choice in preferences named after the application code. Each
 * instance call makes a new object, so instances share nothing but the stored preferences and the
 * music service.
 */
package com.obdavik.tech.general.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import com.obdavik.tech.kids_brain_trainer.lib.KBTBackgroundMusicService;
import com.zensarix.lib.R;

/**
 * The edition, read from the package name as the code's constants name them: ".full" is the pro
 * edition, ".ads" the ads apk and ".allin1" the all-in-one edition; the plain package is the free
 * edition. Also the background music and its stored on/off setting, kept per application code.
 */
public class ApplicationUtils {
	private Context m_context;
	private String m_appCode;

	private ApplicationUtils(Activity context, String appCode) {
		// The application context is kept rather than the activity, so the object can outlive the
		// screen that made it.
		m_context = context.getApplicationContext();
		m_appCode = appCode;
	}

	public static ApplicationUtils instance(Activity context, String appCode) {
		return new ApplicationUtils(context, appCode);
	}

	public boolean isProVersion() {
		return isEdition(".full");
	}

	public boolean isAllInOneVersion() {
		return isEdition(".allin1");
	}

	public boolean isAdsApk() {
		return isEdition(".ads");
	}

	private boolean isEdition(String suffix) {
		// A lower-cased substring test: ".full" anywhere in the package matches, so a package
		// ending ".full.debug" also counts as pro.
		return m_context.getPackageName().toLowerCase().contains(suffix);
	}

	public boolean isMusicOn() {
		// Music is on until the user turns it off, because a missing setting reads as true.
		return getSettings().getBoolean(getMusicSettingString(), true);
	}

	/**
	 * Stores the setting and plays the music, loud on the menu and soft in the lessons.
	 */
	public void turnMusicOn(boolean setHighVolume) {
		// commit writes synchronously, so the setting is stored before the music starts.
		getSettings().edit().putBoolean(getMusicSettingString(), true).commit();
		TypedValue volume = new TypedValue();
		// The volume is a float dimension resource; passing true resolves references through to
		// the value.
		m_context.getResources().getValue(setHighVolume ? R.dimen.high_volume : R.dimen.low_volume, volume, true);
		KBTBackgroundMusicService.play(volume.getFloat());
	}

	public void turnMusicOff() {
		getSettings().edit().putBoolean(getMusicSettingString(), false).commit();
		KBTBackgroundMusicService.pause();
	}

	/**
	 * Pausing and stopping leave the stored setting as it is.
	 */
	public void pauseMusic() {
		KBTBackgroundMusicService.pause();
	}

	public void stopMusic() {
		KBTBackgroundMusicService.stop();
	}

	private SharedPreferences getSettings() {
		// Mode 0 is MODE_PRIVATE. The file name is the code plus "_settings", so the code "KBT"
		// used by FlurryLogger gives "KBT_settings".
		return m_context.getSharedPreferences(m_appCode + "_settings", 0);
	}

	private String getMusicSettingString() {
		return "music_on";
	}
}
