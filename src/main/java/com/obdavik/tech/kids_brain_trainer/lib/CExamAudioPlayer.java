/*
 * Plays the game's short sounds through one-off MediaPlayer instances, each released by its own
 * completion listener. A static flag shared by all instances gates every play except the forced
 * exit click. A static cache keeps each sound's length once it has been measured. The named
 * methods map game events to fixed raw resources, and the praise and retry calls pick one sound at
 * random.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.media.MediaPlayer;

import com.zensarix.lib.R;

import java.util.HashMap;

/**
 * The game's sounds from R.raw. Each play gets its own player, released when the sound ends. The
 * sound setting is app-wide; while it is off, only the forced plays sound.
 */
public class CExamAudioPlayer {
	/**
	 * Static, so turning sound off anywhere silences every instance. It starts on and is never
	 * stored, so it is on again after the process restarts.
	 */
	private static boolean s_soundOn = true;
	/**
	 * Resource id to length in ms, shared by all instances and never cleared.
	 */
	private static final HashMap<Integer, Long> s_lengths = new HashMap<Integer, Long>();

	/**
	 * The praise calls pick from these 15 with equal chance.
	 */
	private static final Integer[] s_praises = new Integer[] {
		R.raw.awesome, R.raw.excellent, R.raw.fantastic, R.raw.good_job, R.raw.great, R.raw.great_2,
		R.raw.just_great, R.raw.marvelous, R.raw.perfect, R.raw.remarkable, R.raw.super_v,
		R.raw.very_good, R.raw.very_nice, R.raw.well_done, R.raw.wow };
	private static final Integer[] s_retries = new Integer[] {
		R.raw.try_again, R.raw.try_another_one, R.raw.try_once_more };

	private Context m_context;

	public CExamAudioPlayer(Context context) {
		m_context = context;
	}

	public static boolean isSoundOn() {
		return s_soundOn;
	}

	public static void turnSoundOn() {
		s_soundOn = true;
	}

	public static void turnSoundOff() {
		s_soundOn = false;
	}

	/**
	 * Plays the sound unless sounds are off. The player is returned so the caller may replace its
	 * completion listener, and then releases it itself; null when nothing plays.
	 */
	public MediaPlayer playRawAudioFile(int rawResId) {
		return s_soundOn ? play(rawResId) : null;
	}

	private MediaPlayer play(int rawResId) {
		MediaPlayer player = MediaPlayer.create(m_context, rawResId);
		// MediaPlayer.create returns null when the resource cannot be prepared, and the caller
		// then gets null just as when sounds are off.
		if (player == null)
			return null;
		// Releases the player when the sound ends; a caller that sets its own listener replaces
		// this one.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer finished) {
				finished.release();
			}
		});
		player.start();
		return player;
	}

	/**
	 * The sound's length in milliseconds; 0 stands for no sound. A sound is opened once to learn
	 * its length, which is then kept.
	 */
	public long getRawFileLength(int rawResId) {
		if (rawResId == 0)
			return 0;
		Long known = s_lengths.get(rawResId);
		if (known != null)
			return known;
		MediaPlayer player = MediaPlayer.create(m_context, rawResId);
		// A failed open returns 0 and is not cached, so it is tried again on the next call.
		if (player == null)
			return 0;
		long length = player.getDuration();
		// Released at once, since the player was opened only to read the duration.
		player.release();
		s_lengths.put(rawResId, length);
		return length;
	}

	/**
	 * Plays a random praise and returns its id, also when sounds are off.
	 */
	public Integer playCorrectAnswer() {
		return playOneOf(s_praises);
	}

	/**
	 * Plays a random call to try again and returns its id, also when sounds are off.
	 */
	public Integer playIncorrectAnswer() {
		return playOneOf(s_retries);
	}

	private Integer playOneOf(Integer[] sounds) {
		// An index from 0 to length - 1; for the three retry sounds that is 0, 1 or 2.
		Integer sound = sounds[CRandomService.rand(0, sounds.length - 1)];
		// The returned player is dropped, so it releases itself when the sound ends.
		playRawAudioFile(sound);
		return sound;
	}

	public void playCorrectDrop() {
		playRawAudioFile(R.raw.correct_drop);
	}

	public void playIncorrectPeeb() {
		playRawAudioFile(R.raw.beep_03);
	}

	public void playBeep() {
		playRawAudioFile(R.raw.beep_04);
	}

	public void playCardFlip() {
		playRawAudioFile(R.raw.page_flip_05);
	}

	public void playClickExit() {
		playRawAudioFile(R.raw.button_click_1);
	}

	/**
	 * The exit click, played even while sounds are off.
	 */
	public void forcedPlayClickExit() {
		// Calls play directly, so the s_soundOn check is skipped.
		play(R.raw.button_click_1);
	}

	public void playClickQuestionIcon() {
		playRawAudioFile(R.raw.button_click_2);
	}

	public void playClickSectionIcon() {
		playRawAudioFile(R.raw.button_click_3);
	}

	public void playSimpleClickSound() {
		playRawAudioFile(R.raw.button_click_4);
	}

	public void playTimeOutAlarm() {
		playRawAudioFile(R.raw.time_out_alarm);
	}

	public void playFinishSectionApplause() {
		playRawAudioFile(R.raw.applause1);
	}

	public void playCongrats() {
		playRawAudioFile(R.raw.congrats);
	}

	public void playFirstQuestionStart() {
		playRawAudioFile(R.raw.just_like_so);
	}

	public void playVSoundEffect() {
		playRawAudioFile(R.raw.correct_effect);
	}

	public void playXSoundEffect() {
		playRawAudioFile(R.raw.wrong_effect);
	}
}
