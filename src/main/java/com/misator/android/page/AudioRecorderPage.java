/*
 * Base screen for push-to-talk. A background thread starts each talk: it waits a short delay,
 * opens a recorder session, beeps, mutes incoming PCM playback and records for up to 45 seconds.
 * stopRecording can cancel it at any of these steps by clearing the volatile recordRequested flag.
 * onResume creates the recorder and registers for talk broadcasts, and onPause stops any talk,
 * releases the recorder and unregisters, so recording calls belong between the two. Subclasses
 * supply the UI reactions through onTalkStart and onTalkStop, and loadMessages fetches a channel's
 * history into the local database.
 */
package com.misator.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.valravio.core.networking.HttpApiCallback;
import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.media.MyMediaPlayer;
import com.valravio.library.util.Utils;
import com.misator.android.Conf;
import com.misator.android.ServerApi;
import com.misator.android.db.MessageDbManager;
import com.misator.android.media.PcmPlayer;
import com.misator.android.media.StreamAudioRecorder;
import com.misator.ict.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class AudioRecorderPage extends BasePage implements Utils.Caller {

	protected StreamAudioRecorder recorder;
	protected Future<Response<JsonObject>> pendingRequest;
	protected BroadcastReceiver receiver;
	protected String channelId;
	private Thread recordThread;
	/**
	 * Time of the last recording start or stop; startRecording ignores a new start within 750 ms
	 * of it unless base-station mode is on.
	 */
	long recordStartTime = 0;
	/**
	 * Set by startRecording and cleared by stopRecording or a failed session. The record thread
	 * re-checks it after each slow step, so a release during setup aborts the talk; it is volatile
	 * because different threads write and read it.
	 */
	volatile boolean recordRequested = false;

	protected Intent readAllIntent = new Intent("wt.MESSAGE_READ_ALL");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("wt.TALK_BLUETOOTH_START".equals(action)) {
					onTalkStart();
				} else if ("wt.TALK_STOP".equals(action)) {
					onTalkStop();
				}
			}
		};
	}

	public void startRecording(final String path) {
		// Example: a stop at t=1000 ms sets recordStartTime, so a start at t=1500 is dropped
		// (1000+750 > 1500) while a start at t=1800 goes ahead.
		boolean tooQuick = !app.getBaseStationMode() && (recordStartTime + 750) > System.currentTimeMillis();
		if (tooQuick) {
			return;
		}

		if (recorder.isRecording()) {
			return;
		}

		// A start is already pending on the record thread, which has not yet started the recorder.
		if (recordRequested) {
			return;
		}

		if (Utils.isThreadAlive(recordThread)) {
			return;
		}

		recordRequested = true;
		recordThread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean disableDelayBeforeStartRecording = app.getBaseStationMode();
				if (!disableDelayBeforeStartRecording) {
					Utils.sleepForWithTag(AudioRecorderPage.this, 0.1, "delay before start record");
					if (!recordRequested) {
						Log.w(tag, "user stop audio record before complete delay");
						// Ends the talk through the normal path, which also re-enables playback
						// and notifies the UI.
						stopRecording();
						return;
					}
				}


				boolean startSuccess = recorder.startSession(path);
				if (!startSuccess) {
					recordRequested = false;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onTalkStop();
							Toast.makeText(AudioRecorderPage.this, R.string.cannot_record_audio, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}

				if (!recordRequested) {
					Log.w(tag, "user stop audio record before complete prepare");
					stopRecording();
					return;
				}

				if (!app.getBaseStationMode()) {
					MyMediaPlayer.playBeep(app);
				}

				// Incoming streamed audio is suppressed while this device talks; stopRecording
				// enables it again.
				PcmPlayer.setEnabled(false);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onTalkStart();
						broadcastManager.sendBroadcast(new Intent("wt.AUDIO_MESSAGE_STOP_ALL"));
					}
				});

				if (!recordRequested) {
					Log.w(tag, "user stop audio record before complete beep");
					stopRecording();
					return;
				}

				recordStartTime = System.currentTimeMillis();
				recorder.startRecording();

				// stop automatically after 45 seconds of recording
				float recordTime = 0;
				// Polls every 0.1 s and ends early once the recorder stops for any other reason;
				// otherwise it stops after about 45 s.
				do {
					Utils.sleepFor(AudioRecorderPage.this, 0.1);
					recordTime += 0.1;
				} while (recordTime < 45 && recorder.isRecording());

				// If the loop ended because the recorder had already stopped, nothing is stopped
				// from here.
				if (recordTime >= 45) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							stopRecording();
						}
					});
				}
			}
		});
		recordThread.start();
	}

	public void stopRecording() {
		recordRequested = false;

		if (recorder.isRecording()) {
			// Restarts the 750 ms guard from the moment of stopping, so an immediate restart is
			// ignored.
			recordStartTime = System.currentTimeMillis();
			recorder.stopRecording();
		}

		PcmPlayer.setEnabled(true);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				onTalkStop();
			}
		});
	}

	public void toggleRecording() {
		if (isRecording()) {
			stopRecording();
		} else {
			// channelId is passed as the recorder session path.
			startRecording(channelId);
		}
	}

	public boolean isRecording() {
		// A pending start counts as recording, so toggleRecording during the setup delay stops it
		// instead of starting a second one.
		return recorder.isRecording() || recordRequested;
	}

	protected abstract void onTalkStart();

	protected abstract void onTalkStop();

	@Override
	protected void onPause() {
		super.onPause();
		// onResume builds a new recorder, so the old one is released on every pause, once a talk
		// in progress has ended.
		if (isRecording()) {
			stopRecording();
		}
		recorder.release();

		boolean canTurnOffScreen = app.getBaseStationMode() || Conf.getPrefBoolean("always_on_screen", true);
		if (canTurnOffScreen) {
			// disable always on screen when pause
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		broadcastManager.unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A preference value that is not a number makes parseFloat throw NumberFormatException
		// here.
		float amplifier = Float.parseFloat(Conf.getPrefString("recording_amplifier", "1"));
		recorder = new StreamAudioRecorder();
		recorder.gain = amplifier;
		boolean canTurnOnScreen = app.getBaseStationMode() || Conf.getPrefBoolean("always_on_screen", true);
		if (canTurnOnScreen) {
			// enable always on
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		IntentFilter filter = new IntentFilterBuilder().addAction("wt.TALK_BLUETOOTH_START").addAction("wt.TALK_STOP").getFilter();
		broadcastManager.registerReceiver(receiver, filter);
	}

	protected void loadMessagesNow() {
		long before = System.currentTimeMillis();
		loadMessages(before);
	}

	protected void loadMessages(long before) {
		if (pendingRequest != null && !pendingRequest.isCancelled()) {
			pendingRequest.cancel();
		}
		// load next data
		String url;
		try {
			// channelId is URL-encoded as one path segment; UTF-8 is always supported by Java, so
			// the catch branch only logs and sends no request.
			url = ServerApi.getApiUrl() + "/v1/channels/" + URLEncoder.encode(channelId, "UTF-8") + "/messages";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		// before is the millisecond cutoff for the history; loadMessagesNow passes the current
		// time.
		Ion.with(this).load(url).addQuery("pass_key", app.getPassKey()).addQuery("before", "" + before)
				.asJsonObject().withResponse().setCallback(new HttpApiCallback() {

					@Override
					public void onResultOK(JsonObject result) {
						// store to database
						new MessageDbManager(AudioRecorderPage.this).insertBatch(result.getAsJsonArray("data"));
						// Tells listeners that the stored messages changed so they can reload from
						// the database.
						broadcastManager.sendBroadcast(new Intent("wt.MESSAGE_UPDATED"));
					}

				});
	}
}
