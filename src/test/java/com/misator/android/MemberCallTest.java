/*
 * Exercises the member page, the profile overlay and free calls against the stub server, with
 * other members played by the test through SecondMember connections that await and emit the
 * server's events. A shadow AudioTrack counts the samples the app plays, and a shadow AudioRecord
 * source feeds a sine tone, so call audio can be checked in both directions. Tests log Alice in
 * through SessionTest, move through pages with host, and drive the call handshake from the other
 * side: calling_hs1, calling_hs2 and their calling_hs1_rpl answers, whose result codes set
 * CallingService.status. tearDown closes every other member, ends any running call and resets the
 * static status so no call state reaches the next test.
 */
package com.misator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.misator.android.calling.CallingService;
import com.misator.android.calling.InCallPage;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.MainPage;
import com.misator.android.page.MemberPage;
import com.misator.ict.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The member page, the profile overlay, and calls, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemberCallTest.Speaker.class)
public class MemberCallTest extends LiveTest {
	/**
	 * Samples written to the speaker so far; volatile because the app writes audio on its own
	 * thread while the test polls the count in waitFor, and reset to 0 just before the audio it
	 * checks.
	 */
	static volatile int played;

	/** The speaker: counts the samples the app writes to its AudioTrack. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Stands in for the native write, so no sound reaches a device, and reports every sample
		 * of the request as written.
		 */
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			played += size;
			return size;
		}
	}


	@Before
	public void setUp() throws Exception {
		// The microphone gives a tone at its own pace, 20 ms a read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try {
					// Sleeps one millisecond per 16 samples, so a read of 320 samples takes 20 ms
					// and the app records at a real-time pace rather than as fast as it can loop.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					// An interrupted read gives zero samples instead of throwing out of the app's
					// recording thread.
					return 0;
				}
				for (int i = 0; i < size; i++) {
					// Amplitude 8000 stays inside the short range; i starts at 0, so the tone's
					// phase restarts with each read.
					buffer[offset + i] = (short) (8000 * Math.sin(i * 0.3));
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Each member logged in through other() is closed here, also when the test failed midway,
		// so its connection does not outlive the test.
		for (SecondMember member : others) {
			member.close();
		}
		// The service instance may be gone or never made; a running call is ended so its threads
		// and status stop with this test.
		if (CallingService.getInstance() != null) {
			CallingService.getInstance().endCall();
		}
		// status is static and the page shows text by it, so a value left from a call would be
		// read by the next test.
		CallingService.status = 0;
	}

	final List<SecondMember> others = new ArrayList<>();

	/**
	 * Logs a second member into the same stub server and registers it for closing in tearDown.
	 */
	SecondMember other(String email, String password) throws Exception {
		SecondMember member = SecondMember.login(server.url(), email, password);
		others.add(member);
		return member;
	}

	static String text(InCallPage page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static boolean shown(InCallPage page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Logs Alice in, opens the member page from the main page's free-call button and waits until
	 * the grid's adapter holds exactly two entries, the members the tests look up by name.
	 */
	MemberPage openMembers() {
		MainPage main = SessionTest.loginAlice(host);
		main.findViewById(R.id.main_freecall_btn).performClick();
		host.pump();
		MemberPage page = (MemberPage) host.top();
		GridView grid = (GridView) page.findViewById(R.id.member_grid);
		host.waitFor("member list", 20000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		return page;
	}

	/** The item of the grid that shows this member's name, laid out. */
	static View item(GridView grid, String name) {
		// Asks the adapter for a new view at each position instead of reading the grid's children,
		// so a member is found even when its tile is not on screen.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View view = grid.getAdapter().getView(i, null, grid);
			if (((TextView) view.findViewById(R.id.member_name)).getText().toString().equals(name)) {
				return view;
			}
		}
		// A missing member fails the test here with its name, rather than as a null pointer later.
		throw new AssertionError("no member " + name);
	}

	/** Alice calls Bob from the member page; Bob, played by the test, answers. */
	InCallPage callBobAndAnswer(SecondMember bob) throws Exception {
		// Trace of the handshake: Alice taps Bob's call button, the page shows only the end
		// button; Bob receives calling_hs1 and answers result 0, turning the status text to
		// "calling"; calling_hs2 then names caller 1, Alice; Bob answers again with result 6 and
		// the same calling id, status becomes 6 and the text turns into an mm:ss timer.
		MemberPage page = openMembers();
		item((GridView) page.findViewById(R.id.member_grid), "Bob").findViewById(R.id.member_freecall).performClick();
		host.pump();
		InCallPage call = (InCallPage) host.top();
		assertTrue(shown(call, R.id.end_button) && !shown(call, R.id.answer_button));
		// The request itself, with result added, serves as the reply, so the reply carries all of
		// the request's fields.
		JSONObject hs1 = bob.await("calling_hs1", 10000);
		bob.emit("calling_hs1_rpl", hs1.put("result", 0));
		host.waitFor("calling", 10000, () -> text(call, R.id.call_status).equals("calling"));
		JSONObject hs2 = bob.await("calling_hs2", 10000);
		assertEquals("1", hs2.getString("caller_id"));
		assertEquals("Alice", hs2.getString("caller_name"));
		// Acceptance goes as a second calling_hs1_rpl, not a separate event, tied to the call by
		// the calling_id that calling_hs2 gave.
		bob.emit("calling_hs1_rpl", new JSONObject().put("calling_id", hs2.getString("calling_id")).put("result", 6));
		host.waitFor("timer", 10000, () -> CallingService.status == 6 && text(call, R.id.call_status).matches("\\d\\d:\\d\\d"));
		return call;
	}

	@Test
	public void memberListArrivesAndSearchNarrowsIt() {
		MemberPage page = openMembers();
		GridView grid = (GridView) page.findViewById(R.id.member_grid);
		((EditText) page.findViewById(R.id.member_searchquery)).setText("car");
		host.waitFor("search", 10000, () -> grid.getAdapter().getCount() == 1);
		item(grid, "Carol");
	}

	@Test
	public void heldTileShowsTimerCountingUntilRelease() {
		MemberPage page = openMembers();
		View tile = item((GridView) page.findViewById(R.id.member_grid), "Bob");
		TalkTest.touch(tile, MotionEvent.ACTION_DOWN);
		host.waitFor("timer counting", 10000, () -> page.findViewById(R.id.timer) != null
				&& ((View) page.findViewById(R.id.timer).getParent()).getVisibility() == View.VISIBLE
				&& Float.parseFloat(((TextView) page.findViewById(R.id.timer)).getText().toString().replace(',', '.')) >= 0.5f);
		TalkTest.touch(tile, MotionEvent.ACTION_UP);
		// Release removes the timer view entirely, so the wait is for null, not for hidden.
		host.waitFor("timer gone", 10000, () -> page.findViewById(R.id.timer) == null);
	}

	@Test
	public void profileShowsServerDetailsAndOpensPairChat() {
		MemberPage page = openMembers();
		GridView grid = (GridView) page.findViewById(R.id.member_grid);
		item(grid, "Carol").findViewById(R.id.member_thumbnail).performClick();
		host.waitFor("profile", 20000, () -> page.findViewById(R.id.member_container) != null
				&& page.findViewById(R.id.member_container).getVisibility() == View.VISIBLE);
		// asked for while Carol's shows
		item(grid, "Bob").findViewById(R.id.member_thumbnail).performClick();
		host.waitFor("Bob's profile", 20000, () -> page.findViewById(R.id.member_position) != null
				&& "Driver".equals(((TextView) page.findViewById(R.id.full_fragment_container).findViewById(R.id.member_position)).getText().toString()));
		page.findViewById(R.id.member_tel_btn).performClick();
		// The phone button starts a dial intent with Bob's number and does not place a call
		// itself.
		Intent dial = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0911000002", dial.getDataString());
		host.pump();
		item(grid, "Bob").findViewById(R.id.member_thumbnail).performClick();
		host.waitFor("profile again", 20000, () -> page.findViewById(R.id.member_container) != null
				&& page.findViewById(R.id.member_container).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.member_chat_btn).performClick();
		host.pump();
		assertTrue(host.top() instanceof HistoryPage);
		// The chat button opens the pair channel of members 1 and 2, named "#1##2#".
		assertEquals("#1##2#", host.top().getIntent().getStringExtra("channel_id"));
	}

	@Test
	public void outgoingCallIsAnsweredTalksBothWaysAndEnds() throws Exception {
		SecondMember bob = other("bob@example.com", "bob12345");
		InCallPage call = callBobAndAnswer(bob);
		JSONObject audio = bob.await("streaming_audio_v1_receive", 10000);
		assertEquals("1", audio.getString("member_id"));
		played = 0;
		bob.emit("sa_s_v1", audio);
		host.waitFor("call audio played", 10000, () -> played >= 320);
		// Result 99 with the call's channel id ends the call: the text shows "end", the page
		// closes back to the member page and the service stops.
		bob.emit("calling_hs1_rpl", new JSONObject().put("calling_id", audio.getString("channel_id")).put("result", 99));
		host.waitFor("end", 10000, () -> text(call, R.id.call_status).equals("end"));
		host.waitFor("page closed", 10000, () -> host.top() instanceof MemberPage);
		assertFalse(CallingService.running);
	}

	@Test
	public void incomingCallIsRejected() throws Exception {
		SessionTest.loginAlice(host);
		SecondMember bob = other("bob@example.com", "bob12345");
		bob.emit("calling_hs1", new JSONObject().put("calling_id", "c1").put("member_id", "1"));
		assertEquals(0, bob.await("calling_hs1_rpl", 10000).getInt("result"));
		bob.emit("calling_hs2", new JSONObject().put("calling_id", "c1").put("member_id", "1").put("calling_server", server.url()));
		host.waitFor("incoming call", 10000, () -> host.top() instanceof InCallPage);
		InCallPage call = (InCallPage) host.top();
		assertEquals("Bob", text(call, R.id.member_name));
		assertEquals("incoming call", text(call, R.id.call_status));
		assertTrue(shown(call, R.id.answer_button) && shown(call, R.id.reject_button) && !shown(call, R.id.end_button));
		call.findViewById(R.id.reject_button).performClick();
		// Rejecting answers Bob with result 7, the page then closes and no call service runs.
		assertEquals(7, bob.await("calling_hs1_rpl", 10000).getInt("result"));
		host.waitFor("page closed", 10000, () -> host.top() instanceof MainPage);
		assertFalse(CallingService.running);
	}

	@Test
	public void callToMemberNotConnectedShowsNotOnline() {
		MemberPage page = openMembers();
		item((GridView) page.findViewById(R.id.member_grid), "Carol").findViewById(R.id.member_thumbnail).performClick();
		host.waitFor("profile", 20000, () -> page.findViewById(R.id.member_container) != null
				&& page.findViewById(R.id.member_container).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.member_freecall_btn).performClick();
		host.pump();
		InCallPage call = (InCallPage) host.top();
		host.waitFor("not online", 10000, () -> text(call, R.id.call_status).equals("not online"));
		assertFalse(CallingService.running);
		call.onBackPressed();
		host.pump();
		// Leaving the page must unregister it from the SensorManager; a listener left behind would
		// keep the page reachable after it closed.
		assertFalse(shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE)).hasListener(call));
	}

	@Test
	public void busyAnswerWhileCallRunsAndBusyCalleeShowsRejected() throws Exception {
		SecondMember bob = other("bob@example.com", "bob12345");
		SecondMember carol = other("carol@example.com", "carol123");
		InCallPage call = callBobAndAnswer(bob);
		carol.emit("calling_hs1", new JSONObject().put("calling_id", "c2").put("member_id", "1"));
		assertEquals(2, carol.await("calling_hs1_rpl", 10000).getInt("result"));
		// sendBroadcastSync runs the receivers before the next line, so the toast can be checked
		// right after a pump.
		LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(new Intent("wt.CALLING_NEW_CALL").putExtra("member_id", "3"));
		host.pump();
		assertEquals(host.app.getString(R.string.app_name) + " in calling", ShadowToast.getTextOfLatestToast());
		assertSame(call, host.top());
		assertEquals(6, CallingService.status);
		call.findViewById(R.id.end_button).performClick();
		assertEquals(99, bob.await("calling_hs1_rpl", 10000).getInt("result"));
		host.waitFor("page closed", 10000, () -> host.top() instanceof MemberPage);
		LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(new Intent("wt.CALLING_NEW_CALL").putExtra("member_id", "3"));
		host.pump();
		InCallPage second = (InCallPage) host.top();
		carol.emit("calling_hs1_rpl", carol.await("calling_hs1", 10000).put("result", 2));
		host.waitFor("rejected", 10000, () -> text(second, R.id.call_status).equals("rejected"));
		host.waitFor("page closed", 10000, () -> host.top() instanceof MemberPage);
	}

	/**
	 * Sets the static status and announces it with UPDATE_STATUS; the broadcast is delivered
	 * asynchronously, so the pump is needed before the page shows the new status.
	 */
	void status(int status) {
		CallingService.status = status;
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("UPDATE_STATUS"));
		host.pump();
	}

	@Test
	public void inCallPageShowsStatusAndButtonsByStatusAndDirection() {
		InCallPage answering = host.open(InCallPage.class, new Intent().putExtra("action", 2).putExtra("member_name", "Bob"));
		status(5);
		assertEquals("incoming call", text(answering, R.id.call_status));
		assertTrue(shown(answering, R.id.answer_button) && shown(answering, R.id.reject_button) && !shown(answering, R.id.end_button));
		status(3);
		assertEquals("incoming call", text(answering, R.id.call_status));
		// Creating the service gives the page an instance to read callStartTime from.
		Robolectric.buildService(CallingService.class).create().get().callStartTime = System.currentTimeMillis() - 125000;
		status(6);
		host.waitFor("timer", 5000, () -> text(answering, R.id.call_status).matches("02:0[5-9]"));
		assertTrue(!shown(answering, R.id.answer_button) && !shown(answering, R.id.reject_button) && shown(answering, R.id.end_button));
		status(99);
		assertEquals("end", text(answering, R.id.call_status));
		host.waitFor("page closed", 5000, () -> host.pages.isEmpty());

		InCallPage calling = host.open(InCallPage.class, new Intent().putExtra("action", 1));
		// On the calling side status 1 reads "handshaking" with only the end button, and 7 reads
		// "rejected" and closes the page.
		status(1);
		assertEquals("handshaking", text(calling, R.id.call_status));
		assertTrue(!shown(calling, R.id.answer_button) && !shown(calling, R.id.reject_button) && shown(calling, R.id.end_button));
		status(7);
		assertEquals("rejected", text(calling, R.id.call_status));
		host.waitFor("page closed", 5000, () -> host.pages.isEmpty());
	}
}
