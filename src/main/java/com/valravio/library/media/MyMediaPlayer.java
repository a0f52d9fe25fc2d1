/*
 * Static helpers that play a short beep or double beep on the music stream at a fixed volume.
 */
package com.valravio.library.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;

public class MyMediaPlayer extends MediaPlayer {
	/**
	 * ToneGenerator volume on its 0 to 100 scale.
	 */
	private static final int BEEP_VOLUME = 80;

	public static void playBeep(Context context) {
		playTone(context, ToneGenerator.TONE_PROP_BEEP, 200);
	}

	public static void playDoubleBeep(Context context) {
		playTone(context, ToneGenerator.TONE_PROP_BEEP2, 400);
	}

	/**
	 * Plays the tone on the music stream and releases the generator on the main thread afterwards.
	 */
	private static void playTone(Context context, int toneType, int durationMs) {
		final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, BEEP_VOLUME);
		toneGenerator.startTone(toneType, durationMs);
		new Handler(context.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toneGenerator.release();
			}
		}, durationMs + 100);
	}
}
