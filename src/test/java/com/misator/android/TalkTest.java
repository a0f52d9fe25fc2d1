/*
 * Tests the push-to-talk audio path end to end under Robolectric, with shadows for the microphone,
 * speaker, tone generator, media player and Bluetooth. setUp installs a microphone source that
 * yields a 440 Hz sine in real time and counts samples in micSamples. Speaker collects whatever
 * the app writes to AudioTrack in played. Bob, a SecondMember, either listens on channel 101 and
 * decodes alice's Speex frames with receiveTalk, or talks by sending encoded frames with bobTalks.
 * micSamples and played are static, so setUp resets them and tearDown closes bob.
 */
package com.misator.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelia.speexjni.FrequencyBand;
import com.gardelia.speexjni.SpeexDecoder;
import com.gardelia.speexjni.SpeexEncoder;
import com.misator.android.db.MessageDbManager;
import com.misator.android.message.Message;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.MainPage;
import com.misator.android.page.PreferencesPage;
import com.misator.ict.android.R;
import com.valravio.library.Base91;
import com.valravio.library.util.CacheUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Talk from the app, hear others, audio messages, Bluetooth PTT; a sine stands for the microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkTest.Speaker.class)
public class TalkTest extends LiveTest {
	SecondMember bob;
	/**
	 * volatile, so the test thread sees the recording thread's updates; counted as if recorded at
	 * 16000 Hz, whatever rate the app uses.
	 */
	static volatile int micSamples;
	/**
	 * Robolectric creates the shadow instances itself, so the samples are shared through this
	 * static list; Speaker appends to it under its monitor.
	 */
	static final List<Short> played = new ArrayList<>();

	/** The speaker: keeps what the app writes to its AudioTrack. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			synchronized (played) {
				for (int i = 0; i < size; i++) {
					played.add(data[offset + i]);
				}
			}
			return size;
		}
	}

	@Before
	public void setUp() throws Exception {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			// The sample index carries over between reads, so the sine continues without a phase
			// jump from one buffer to the next.
			long t;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				int rate = record.getSampleRate();
				for (int i = 0; i < size; i++) {
					// Amplitude 8000 gives an RMS of about 5657 (8000/√2), well above the tests'
					// threshold of 1000.
					buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / rate));
				}
				try {
					// Sleeping for the buffer's duration paces reads like a real microphone: 320
					// samples at 16000 Hz sleep 20 ms.
					Thread.sleep(size * 1000L / rate);
				} catch (InterruptedException e) {
					return 0;
				}
				// Scaled to 16 kHz to match the decoded wideband length: at 8000 Hz, 160 samples
				// count as 320.
				micSamples += size * 16000 / rate;
				return size;
			}
		});
		// Reset after the source is installed, because static fields outlive each test.
		micSamples = 0;
		played.clear();
	}

	@After
	public void tearDown() throws Exception {
		if (bob != null) {
			bob.close();
		}
	}

	static void touch(View view, int action) {
		// One event at (1,1) with no meta state, stamped with the current uptime.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	SecondMember bobListening() throws Exception {
		bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		// Bob joins 101, alice's talk channel, and the reply confirms the join before anyone
		// talks.
		bob.emit("join_talk_channel", new JSONObject().put("channel_ids", new JSONArray().put("101")));
		bob.await("join_talk_channel_rpl", 5000);
		return bob;
	}

	/** Collects a talk's packets up to the final one and decodes its frames as a player would. */
	static short[] receiveTalk(SecondMember member, JSONObject first) throws Exception {
		// Wideband, like bobTalks' encoder; decoded frames are appended in order.
		SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.WIDE_BAND);
		List<Short> samples = new ArrayList<>();
		// The caller has already awaited the first packet; each later one gets 10 s, so a talk
		// that never sends a final packet ends in an AssertionError.
		for (JSONObject packet = first; ; packet = member.await("streaming_audio_v1_receive", 10000)) {
			byte[] bytes = Base91.decode(packet.getString("data").getBytes());
			int frame = packet.getInt("frame_length");
			// Only whole frames are decoded: 130 bytes with frame_length 42 give three frames, and
			// the last 4 bytes are dropped.
			for (int i = 0; i + frame <= bytes.length; i += frame) {
				for (short s : decoder.decodeFrame(Arrays.copyOfRange(bytes, i, i + frame))) {
					samples.add(s);
				}
			}
			if (packet.optInt("is_final") == 1) {
				short[] out = new short[samples.size()];
				for (int i = 0; i < out.length; i++) {
					out[i] = samples.get(i);
				}
				return out;
			}
		}
	}

	/**
	 * Math.max keeps an empty array from dividing by zero, so its result is 0.
	 */
	static double rms(short[] samples) {
		double sum = 0;
		for (short s : samples) {
			sum += s * (double) s;
		}
		return Math.sqrt(sum / Math.max(1, samples.length));
	}

	@Test
	public void mainPagePttSendsTalkThatOtherMemberDecodes() throws Exception {
		MainPage main = SessionTest.loginAlice(host);
		bobListening();
		View ptt = main.findViewById(R.id.ptt);
		// Bob's first streaming packet shows that recording has begun; the tone and the timer are
		// checked after pump.
		touch(ptt, MotionEvent.ACTION_DOWN);
		JSONObject first = bob.await("streaming_audio_v1_receive", 10000);
		host.pump();
		// Exactly one tone plays when talking starts.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		View timer = (View) main.findViewById(R.id.timer).getParent();
		assertEquals(View.VISIBLE, timer.getVisibility());
		assertEquals("101", first.getString("channel_id"));
		assertEquals("1", first.getString("member_id"));
		touch(ptt, MotionEvent.ACTION_UP);
		short[] talk = receiveTalk(bob, first);
		// Every recorded sample arrives decoded, none lost or padded, and the audio is loud enough
		// to be the sine.
		assertEquals(micSamples, talk.length);
		assertTrue(rms(talk) > 1000);
		host.pump();
		assertEquals(View.INVISIBLE, timer.getVisibility());
	}

	/** Bob talks on channel 101: the given count of sine frames, in two packets; returns the talk's audio id. */
	String bobTalks(int frames) throws Exception {
		// Wideband frames of 320 samples each, which is 20 ms at 16 kHz.
		SpeexEncoder encoder = new SpeexEncoder(FrequencyBand.WIDE_BAND, 8);
		String audioId = UUID.randomUUID().toString();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int frameLength = 0;
		for (int f = 1; f <= frames; f++) {
			// Each frame restarts the sine at phase 0, so every frame encodes the same 440 Hz
			// samples.
			short[] pcm = new short[320];
			for (int i = 0; i < pcm.length; i++) {
				pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
			}
			byte[] frame = encoder.encodeFrame(pcm);
			frameLength = frame.length;
			bytes.write(frame);
			// Packets go out at the middle and at the end: 10 frames send frames 1–5, then 6–10
			// with is_final, and 5 frames split 2 and 3. With 1 frame, frames/2 is 0, so only the
			// final packet goes out.
			if (f == frames / 2 || f == frames) {
				JSONObject packet = new JSONObject().put("audio_id", audioId).put("channel_id", "101").put("member_id", bob.memberId)
						.put("data", new String(Base91.encode(bytes.toByteArray()))).put("frame_length", frameLength);
				bob.emit("streaming_audio_v1_send", f == frames ? packet.put("is_final", 1) : packet);
				bytes.reset();
			}
		}
		return audioId;
	}

	List<Message> audioMessagesOf(String memberId) {
		List<Message> audio = new ArrayList<>();
		// Reads up to 20 messages of channel 101 through the top page and keeps the
		// streaming-audio ones of that member.
		for (Message m : new MessageDbManager((FragmentActivity) host.top()).getMessagesInChannel("101", 20)) {
			if (Message.TYPE_STREAMING_AUDIO.equals(m.type) && memberId.equals(m.memberId)) {
				audio.add(m);
			}
		}
		return audio;
	}

	@Test
	public void otherMembersTalkIsDecodedAndPlayed() throws Exception {
		SessionTest.loginAlice(host);
		bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		bobTalks(50);
		// 50 frames of 320 samples make 16000 samples, and played must hold exactly that many.
		host.waitFor("talk played", 10000, () -> played.size() >= 50 * 320);
		short[] samples = new short[played.size()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = played.get(i);
		}
		assertEquals(50 * 320, samples.length);
		assertTrue(rms(samples) > 1000);
	}

	@Test
	public void finishedTalksBecomeAudioMessagesThatPlayInTurnAndFromCache() throws Exception {
		MainPage main = SessionTest.loginAlice(host);
		// the page then leaves the screen to the playing message
		Conf.setPrefBoolean("always_on_screen", false);
		bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		String first = bobTalks(10);
		bob.emit("talk_message_send", new JSONObject().put("channel_id", "101").put("msg_id", UUID.randomUUID().toString())
				.put("type", "text").put("data", "between").put("extra", "{}"));
		String second = bobTalks(10);
		// "2" is the member id expected for bob.
		host.waitFor("two audio messages", 10000, () -> audioMessagesOf("2").size() == 2);
		host.waitFor("both talks cached", 10000, () -> CacheUtils.getCachedFilePath(first + ".mp3") != null
				&& CacheUtils.getCachedFilePath(second + ".mp3") != null);
		// With the second talk's cached file deleted, it must stream from the server while the
		// first plays from the cache.
		assertTrue(new File(CacheUtils.getCachedFilePath(second + ".mp3")).delete());
		DataSource cached = DataSource.toDataSource(CacheUtils.getCachedFilePath(first + ".mp3"));
		DataSource streamed = DataSource.toDataSource(server.url() + "/streaming_audio/" + second);
		// Both sources last 400 ms with no preparation delay, so the first has ended within the
		// 500 ms idle below.
		ShadowMediaPlayer.addMediaInfo(cached, new ShadowMediaPlayer.MediaInfo(400, 0));
		ShadowMediaPlayer.addMediaInfo(streamed, new ShadowMediaPlayer.MediaInfo(400, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Records each MediaPlayer the app creates, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Opening the chat page loads its list more than once, the last time after the page's own fetch of the
		// channel's history (its wt.MESSAGE_UPDATED), and each load gives the messages it replaces onHide, which stops
		// a playing one. So the click waits until the list holds other messages than it held once the work queued
		// before that broadcast had run, and shows them.
		List<Object> replaced = new ArrayList<>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Samples the list's first item at that point; the wait below then needs a
				// different first item.
				new Handler(Looper.getMainLooper()).post(() -> replaced.add(((ListView) host.top().findViewById(R.id.message_list)).getItemAtPosition(0)));
			}
		}, new IntentFilter("wt.MESSAGE_UPDATED"));
		main.openHistoryPage();
		host.pump();
		ListView list = (ListView) host.top().findViewById(R.id.message_list);
		List<View> buttons = new ArrayList<>();
		host.waitFor("audio bubbles of the messages loaded after the history fetch", 10000, () -> {
			// == compares the item objects themselves, so only a list rebuilt after the last
			// recorded load passes; while a layout is pending, the rows may still be stale.
			if (replaced.isEmpty() || list.getCount() == 0 || list.getItemAtPosition(0) == replaced.get(replaced.size() - 1) || list.isLayoutRequested()) {
				return false;
			}
			buttons.clear();
			for (int i = 0; i < list.getChildCount(); i++) {
				View button = list.getChildAt(i).findViewById(R.id.audio_action_btn);
				if (button != null) {
					buttons.add(button);
				}
			}
			// Ready once the laid-out rows hold exactly two audio buttons, one for each talk.
			return buttons.size() == 2;
		});
		// Plays the first talk; the second starts by itself once the first ends.
		buttons.get(0).performClick();
		host.pump();
		assertEquals(cached, shadowOf(players.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		// Advancing the main looper 500 ms runs past the first talk's 400 ms, which creates the
		// player for the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		host.pump();
		assertEquals(2, players.size());
		assertEquals(streamed, shadowOf(players.get(1)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
		int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// While a message plays with always_on_screen off, the window keeps the screen on;
		// stopping playback clears the flag.
		assertEquals(keepScreenOn, host.top().getWindow().getAttributes().flags & keepScreenOn);
		buttons.get(1).performClick();
		// Clicking the playing bubble stops it and ends its player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		assertEquals(0, host.top().getWindow().getAttributes().flags & keepScreenOn);
	}

	@Test
	public void leavingTheChatPageMidTalkEndsTheTalk() throws Exception {
		// This talk starts from the chat page, and bob begins listening once that page is open.
		SessionTest.loginAlice(host).findViewById(R.id.main_history_btn).performClick();
		host.pump();
		HistoryPage chat = (HistoryPage) host.top();
		bobListening();
		touch(chat.findViewById(R.id.action_btn), MotionEvent.ACTION_DOWN);
		JSONObject first = bob.await("streaming_audio_v1_receive", 10000);
		// Opening and finishing another page takes the chat page off the screen, which must end
		// the talk, so receiveTalk still gets a final packet.
		host.open(PreferencesPage.class, new Intent()).finish();
		host.pump();
		receiveTalk(bob, first);
		assertFalse(chat.isRecording());
	}

	/** Logs alice in with a paired PTT button and the Bluetooth microphone turned on; returns it once connected. */
	PttBluetooth pttButtonConnected() throws Exception {
		// A bonded device named PTT Button on an enabled adapter exists before the login.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("PTT Button");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		SessionTest.loginAlice(host);
		bobListening();
		// Finishing the preferences page applies the Bluetooth microphone setting, which leads to
		// the device connection awaited below.
		Conf.setPrefBoolean("use_bluetooth_mic", true);
		host.open(PreferencesPage.class, new Intent()).finish();
		host.pump();
		PttBluetooth ptt = PttBluetooth.getInstance();
		// Connected once both the input stream and the recorder exist.
		host.waitFor("device connected", 10000, () -> ptt.inputStream != null && ptt.recorder != null);
		return ptt;
	}

	static void send(OutputStream button, String message) throws Exception {
		button.write(message.getBytes());
		button.flush();
	}

	@Test
	public void bluetoothPressAndReleaseTalk() throws Exception {
		PttBluetooth ptt = pttButtonConnected();
		MainPage main = (MainPage) host.top();
		// Bytes written here are what the app reads from the device socket.
		OutputStream button = shadowOf(ptt.socket).getInputStreamFeeder();
		// the press reaches the app in two reads
		send(button, "+PT");
		host.waitFor("first part read", 10000, () -> {
			try {
				// available() reaching 0 means the app has consumed the first part, so the rest
				// arrives in a separate read.
				return ptt.inputStream.available() == 0;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		send(button, "T=P");
		Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		// The app registers for SCO state changes once the press asks for Bluetooth audio; the
		// test then reports SCO as connected.
		host.waitFor("sco requested", 10000, () -> shadowOf(host.app).hasReceiverForIntent(sco));
		host.app.sendBroadcast(sco.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		host.pump();
		JSONObject first = bob.await("streaming_audio_v1_receive", 10000);
		host.pump();
		// The label shows the talking text once the first packet has gone out.
		assertEquals(host.app.getString(R.string.ptt_talking), ((TextView) main.findViewById(R.id.ptt).findViewById(R.id.main_button_label)).getText().toString());
		// A release message ends the talk, which must still deliver every recorded sample.
		send(button, "+PTT=R");
		short[] talk = receiveTalk(bob, first);
		assertEquals(micSamples, talk.length);
		assertTrue(rms(talk) > 1000);
	}

	@Test
	public void bluetoothReleaseBeforeScoDropsItsRequestAndALostLinkEndsTheTalk() throws Exception {
		PttBluetooth ptt = pttButtonConnected();
		MainPage main = (MainPage) host.top();
		OutputStream button = shadowOf(ptt.socket).getInputStreamFeeder();
		Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		send(button, "+PTT=P");
		host.waitFor("sco requested", 10000, () -> shadowOf(host.app).hasReceiverForIntent(sco));
		send(button, "+PTT=R");
		// A release before SCO connects removes the receiver, so no talk starts; the next press
		// registers it again.
		host.waitFor("sco request dropped", 10000, () -> !shadowOf(host.app).hasReceiverForIntent(sco));
		send(button, "+PTT=P");
		host.waitFor("sco requested again", 10000, () -> shadowOf(host.app).hasReceiverForIntent(sco));
		host.app.sendBroadcast(sco.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		host.pump();
		JSONObject first = bob.await("streaming_audio_v1_receive", 10000);
		TextView label = (TextView) main.findViewById(R.id.ptt).findViewById(R.id.main_button_label);
		String talking = host.app.getString(R.string.ptt_talking);
		host.waitFor("talking", 10000, () -> label.getText().toString().equals(talking));
		// Closing the feeder ends the socket's input, and the talk must then end as if the link
		// were lost.
		button.close();
		host.waitFor("talk ended", 10000, () -> !label.getText().toString().equals(talking));
		receiveTalk(bob, first);
		// With a default of true, the wait passes only once the flag is stored as false.
		host.waitFor("listening ended", 10000, () -> !Conf.getDbBoolean("is_bluetooth_connected", true));
	}

	@Test
	public void base91RoundTripsAllByteValues() {
		// All 256 byte values, cut to every prefix length from 0 to 256, so empty input and every
		// tail length are encoded.
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		for (int n = 0; n <= all.length; n++) {
			byte[] bytes = Arrays.copyOf(all, n);
			assertArrayEquals(bytes, Base91.decode(Base91.encode(bytes)));
		}
		// characters outside the alphabet, a byte with its high bit set among them, are skipped
		assertArrayEquals(Base91.decode("AB".getBytes()), Base91.decode("A\u00e9 B".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void startWithin750msOfStopIsIgnored() throws Exception {
		MainPage main = SessionTest.loginAlice(host);
		View ptt = main.findViewById(R.id.ptt);
		touch(ptt, MotionEvent.ACTION_DOWN);
		// Waits until the microphone has been read, so a recording is really under way.
		host.waitFor("talking", 10000, () -> micSamples > 0);
		touch(ptt, MotionEvent.ACTION_UP);
		long stop = System.currentTimeMillis();
		// A press right after the release starts no recording.
		touch(ptt, MotionEvent.ACTION_DOWN);
		assertFalse(main.isRecording());
		touch(ptt, MotionEvent.ACTION_UP);
		// Polls until 750 ms have passed since the release, giving up after 2 s.
		host.waitFor("750 ms", 2000, () -> System.currentTimeMillis() > stop + 750);
		touch(ptt, MotionEvent.ACTION_DOWN);
		assertTrue(main.isRecording());
		touch(ptt, MotionEvent.ACTION_UP);
	}

	@Test
	public void incomingTalkIsMutedWhileTalking() throws Exception {
		MainPage main = SessionTest.loginAlice(host);
		bobListening();
		View ptt = main.findViewById(R.id.ptt);
		touch(ptt, MotionEvent.ACTION_DOWN);
		JSONObject first = bob.await("streaming_audio_v1_receive", 10000);
		// Bob's 20 frames arrive while alice talks; they are stored as an audio message but must
		// not reach the speaker.
		bobTalks(20);
		host.waitFor("bob's talk stored", 10000, () -> audioMessagesOf("2").size() == 1);
		touch(ptt, MotionEvent.ACTION_UP);
		receiveTalk(bob, first);
		bobTalks(30);
		// Only bob's second talk is played: 30 frames of 320 samples make exactly 9600 samples,
		// none from the first.
		host.waitFor("second talk played", 10000, () -> played.size() >= 30 * 320);
		assertEquals(30 * 320, played.size());
	}
}
