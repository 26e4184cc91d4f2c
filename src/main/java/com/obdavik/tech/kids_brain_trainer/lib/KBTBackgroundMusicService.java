/*
 * Keeps one looping player per service instance and exposes static controls. play, pause and stop
 * update the static wanted state, and they apply it at once when an instance is registered in
 * s_running. onCreate registers the instance and applies whatever was asked before it existed.
 * onDestroy releases the player and unregisters the instance.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.zensarix.lib.R;

/**
 * Plays R.raw.bg_music in a loop while the app runs; each edition starts its own subclass.
 * ApplicationUtils plays, pauses and stops it through the static calls, which keep the wanted
 * state until the service has been created.
 */
public abstract class KBTBackgroundMusicService extends Service {
	private static KBTBackgroundMusicService s_running;
	private static boolean s_playWanted;
	private static float s_volume = 1f;
	private MediaPlayer m_player;

	public static void play(float volume) {
		s_playWanted = true;
		s_volume = volume;
		if (s_running != null)
			s_running.applyWantedState();
	}

	public static void pause() {
		s_playWanted = false;
		if (s_running != null)
			s_running.applyWantedState();
	}

	public static void stop() {
		s_playWanted = false;
		if (s_running != null)
			s_running.stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_player = MediaPlayer.create(this, R.raw.bg_music);
		if (m_player != null)
			m_player.setLooping(true);
		// A play call made before creation only changed the static fields; applying them here
		// starts the music now.
		s_running = this;
		applyWantedState();
	}

	@Override
	public void onDestroy() {
		if (m_player != null)
			m_player.release();
		m_player = null;
		s_running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void applyWantedState() {
		// MediaPlayer.create returns null when the resource cannot be played, and then every
		// control does nothing.
		if (m_player == null)
			return;
		if (s_playWanted) {
			m_player.setVolume(s_volume, s_volume);
			if (!m_player.isPlaying())
				m_player.start();
		} else if (m_player.isPlaying()) {
			m_player.pause();
		}
	}
}
