/*
 * Runs one call at a time as an Android service. onStartCommand reads the call's ids from the
 * intent and opens InCallPage. For action 1 it emits the first handshake packet; for any other
 * action it plays the default ringtone. Server replies arrive as local broadcasts, are moved to
 * the main thread, and move a status number along in handleCallingUpdate, while the page acts
 * through startCallAfterAccept and endCall. Status, call id and the running flag are static and
 * readable without the instance, and each status change is broadcast as UPDATE_STATUS. Only
 * finishCall stops the service.
 */
package com.misator.android.calling;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.misator.android.WttApp;
import com.misator.android.media.StreamAudioRecorder;
import com.misator.android.packet.Packet;

public class CallingService extends Service {

	protected static final String TAG = "CallingService";

	/**
	 * Static, so a second start can see a call is in progress; cleared by finishCall and by
	 * onDestroy of the current instance.
	 */
	public static boolean running = false;
	public static String callingId;
	public static int status;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this service, so the
	 * destroy of another instance cannot clear it.
	 */
	protected static CallingService instance;

	public long callStartTime;
	protected String memberId;
	protected String memberName;
	protected String callingServer;
	/**
	 * Set by finishCall; after that, replies, accept and end requests are ignored.
	 */
	protected boolean ended;
	/**
	 * Kept for stopSelf(startId), which stops the service only if this is still its latest start
	 * request.
	 */
	protected int startId;
	protected Ringtone ringtone;
	protected StreamAudioRecorder recorder;
	protected WttApp app;
	protected LocalBroadcastManager broadcastManager;
	protected Handler handler = new Handler(Looper.getMainLooper());

	protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Sent from the socket's thread: handled on the main thread, since an emit there waits
			// for the socket's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					handleCallingUpdate(intent.getIntExtra("result", -1), intent.getStringExtra("calling_server"));
				}
			});
		}
	};

	public static CallingService getInstance() {
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		app = (WttApp) WttApp.getInstance();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(updateReceiver, new IntentFilter("wt.INTER_CALLING_UPDATE"));
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a call already running is refused; START_NOT_STICKY keeps the system
		// from restarting the service with no call.
		if (running || intent == null) {
			Log.w(TAG, "call already running, start ignored");
			return START_NOT_STICKY;
		}
		this.startId = startId;
		running = true;
		ended = false;
		callStartTime = 0;
		callingId = intent.getStringExtra("calling_id");
		memberId = intent.getStringExtra("member_id");
		memberName = intent.getStringExtra("member_name");
		callingServer = intent.getStringExtra("calling_server");
		int action = intent.getIntExtra("action", 1);

		// Action 1 starts at status 1 and waits for a reply; any other action starts at 5, the
		// only status startCallAfterAccept accepts.
		setStatus(action == 1 ? 1 : 5);
		Intent page = new Intent(this, InCallPage.class);
		page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		page.putExtra("action", action);
		page.putExtra("member_id", memberId);
		page.putExtra("member_name", memberName);
		startActivity(page);

		if (action == 1) {
			Packet packet = new Packet();
			packet.put("calling_id", callingId);
			packet.put("member_id", memberId);
			app.emit(Packet.CALLING_HS1, packet);
		} else {
			// The ringtone can be null when none resolves; stopRinging clears it on accept, finish
			// or destroy.
			ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		broadcastManager.unregisterReceiver(updateReceiver);
		stopRinging();
		if (instance == this) {
			instance = null;
			running = false;
		}
		super.onDestroy();
	}

	/**
	 * Synchronized with the page's calls so replies and user actions do not interleave. At status
	 * 1, result 0 stores the reply's server, emits the second handshake and moves through status 2
	 * to 4; result 2 finishes with 7, any other with 22, e.g. result 3 gives 22. In other statuses
	 * 6 starts the clock and audio, 7 or 99 finish with that status, and anything else is dropped.
	 */
	protected synchronized void handleCallingUpdate(int result, String server) {
		Log.w(TAG, "calling update " + result + " at status " + status);
		if (ended) {
			return;
		}
		if (status == 1) {
			if (result == 0) {
				callingServer = server;
				setStatus(2);
				Packet packet = new Packet();
				packet.put("calling_id", callingId);
				packet.put("calling_server", callingServer);
				packet.put("member_id", memberId);
				app.emit(Packet.CALLING_HS2, packet);
				setStatus(4);
			} else {
				finishCall(result == 2 ? 7 : 22);
			}
		} else if (result == 6) {
			callStartTime = System.currentTimeMillis();
			setStatus(6);
			startAudio();
		} else if (result == 7 || result == 99) {
			finishCall(result);
		}
	}

	/**
	 * Valid only while status is 5 and the call is live; tells the peer 6 and starts audio, the
	 * same step handleCallingUpdate takes on receiving 6.
	 */
	public synchronized void startCallAfterAccept() {
		if (ended || status != 5) {
			return;
		}
		stopRinging();
		callStartTime = System.currentTimeMillis();
		sendUpdate(6);
		setStatus(6);
		startAudio();
	}

	public synchronized void endCall() {
		if (ended) {
			return;
		}
		// At status 5 the peer is sent 7, otherwise 99; the local status becomes 99 either way.
		sendUpdate(status == 5 ? 7 : 99);
		finishCall(99);
	}

	/**
	 * The code is only logged; the call ends exactly as in endCall.
	 */
	public void endCallWithError(int code) {
		Log.w(TAG, "end call with code " + code);
		endCall();
	}

	protected void sendUpdate(int result) {
		Packet packet = new Packet();
		packet.put("calling_id", callingId);
		packet.put("member_id", memberId);
		packet.put("result", result);
		app.emit(Packet.CALLING_HS1_RPL, packet);
	}

	/**
	 * running and callingId are cleared before stopSelf, so a new start is accepted at once.
	 */
	protected void finishCall(int finalStatus) {
		ended = true;
		running = false;
		callingId = null;
		stopRinging();
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		setStatus(finalStatus);
		stopSelf(startId);
	}

	/**
	 * Call audio goes out in short frames as "sa_s_v1" on the call's id; the peer's frames come
	 * back as streaming_audio_v1_receive and play through PcmPlayer.
	 */
	protected void startAudio() {
		// The instance initializer sets the packet target and short frames before startSession
		// runs.
		recorder = new StreamAudioRecorder() {
			{
				packetTarget = "sa_s_v1";
				useShortFrames();
			}
		};
		recorder.startSession(callingId);
		recorder.startRecording();
	}

	protected void stopRinging() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

	/**
	 * Each change, including the passing step to 2, is broadcast without extras; receivers read
	 * the static status.
	 */
	protected void setStatus(int newStatus) {
		status = newStatus;
		broadcastManager.sendBroadcast(new Intent("UPDATE_STATUS"));
	}
}
