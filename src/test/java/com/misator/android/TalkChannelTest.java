/*
 * Checks talk channels through the main page's grid, the follow page, a spinner view and the chat
 * page, with bob as a SecondMember posting over the socket. lists searches a ListView's adapter
 * for a message whose content equals the given text. Joins show up in the status bar count, in
 * Conf.getTalkChannel and in host.app.stateFlags. Chat notifications are counted on the
 * NotificationManager shadow after the chat is muted and then unmuted.
 */
package com.misator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.message.Message;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.ListenMultiChannelPage;
import com.misator.android.page.MainPage;
import com.misator.android.view.ZeeyaChannelSpinnerView;
import com.misator.ict.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Talk channels (grid, spinner, status bar, followed channels, chat notifications), against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class TalkChannelTest extends LiveTest {

	static boolean lists(ListView list, String text) {
		// A null adapter counts as not listed; the cast in getItem expects Message items.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (text.equals(((Message) list.getAdapter().getItem(i)).content)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void switchingTalkChannelJoinsItAndListsItsMessages() throws Exception {
		SecondMember bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		try {
			// Bob posts to channel 102 and waits for the server's reply, so the message exists
			// before alice switches; he then joins 102 himself, which makes two online there.
			bob.emit("talk_message_send", new JSONObject().put("channel_id", "102").put("msg_id", "m-bravo-1").put("type", "text")
					.put("data", "hello bravo").put("status", 1).put("time", 1));
			bob.await("message_send_rpl", 5000);
			bob.emit("join_talk_channel", new JSONObject().put("channel_ids", new JSONArray().put("102")));
			MainPage main = SessionTest.loginAlice(host);
			// The pager's first page is the grid of talk channels, which holds two tiles.
			GridView grid = (GridView) ((ViewGroup) main.findViewById(R.id.pager)).getChildAt(0);
			assertEquals(2, grid.getAdapter().getCount());
			View tile = grid.getAdapter().getView(1, null, grid);
			// Long-clicking the second tile switches the talk channel to 102, where bob makes the
			// count reach 2 online.
			grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 1, 1);
			TextView info = (TextView) main.findViewById(R.id.statusbar_info);
			host.waitFor("joined 102", 20000, () -> info.getText().toString().equals("2 online"));
			assertEquals("102", Conf.getTalkChannel());
			ListView list = (ListView) main.findViewById(R.id.last_message_listview);
			// The message bob posted before the switch must appear once 102's messages load.
			host.waitFor("bravo message listed", 20000, () -> lists(list, "hello bravo"));
		} finally {
			bob.close();
		}
	}

	@Test
	public void followedChannelIsJoinedNextTime() {
		MainPage main = SessionTest.loginAlice(host);
		// 102 has no entry in stateFlags before following, so its key appearing later marks the
		// join.
		assertFalse(host.app.stateFlags.containsKey("102"));
		((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
		// Selecting the spinner's second item opens the follow page.
		host.waitFor("follow page", 5000, () -> host.top() instanceof ListenMultiChannelPage);
		ListView list = (ListView) host.top().findViewById(R.id.listen_multi_channel_list_view);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Team Bravo", ((TextView) row.findViewById(R.id.channel_title)).getText().toString());
		// Following the second row, Team Bravo, and closing the page joins 102 as well, while the
		// talk channel stays 101.
		row.findViewById(R.id.channel_follow).performClick();
		host.top().finish();
		host.waitFor("102 joined", 30000, () -> host.app.stateFlags.containsKey("102"));
		assertEquals("101", Conf.getTalkChannel());
	}

	/** The spinner view sits in no layout of the app, so the test places it on the main page. */
	@Test
	public void spinnerSwitchesTalkChannel() {
		MainPage main = SessionTest.loginAlice(host);
		// Built from an empty attribute set and inserted first in the status bar's parent, so it
		// is attached to the page.
		ZeeyaChannelSpinnerView view = new ZeeyaChannelSpinnerView(main, Robolectric.buildAttributeSet().build());
		((ViewGroup) main.findViewById(R.id.statusbar).getParent()).addView(view, 0);
		((Spinner) view.findViewById(R.id.channel_spinner)).setSelection(1);
		host.waitFor("joined 102", 20000, () -> "102".equals(Conf.getTalkChannel()) && host.app.stateFlags.containsKey("102"));
	}

	@Test
	public void mutedChatPostsNoNotification() throws Exception {
		SessionTest.loginAlice(host);
		// Stores the chat channel locally so that HistoryPage can open it.
		new ChannelDbManager(host.app).insertOrUpdateMemberChannel("#1##2#", "Bob");
		host.open(HistoryPage.class, new Intent().putExtra("channel_id", "#1##2#"));
		// The button mutes this chat; finishing the page and pumping leaves its notifications
		// disabled.
		host.top().findViewById(R.id.channel_noti_button).performClick();
		host.top().finish();
		host.pump();
		assertFalse(Conf.isNotificationEnabled("#1##2#"));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		SecondMember bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		try {
			// Two messages are sent while the chat is muted, and neither may raise a notification.
			for (String id : new String[] {"m1", "m1b"}) {
				bob.emit("talk_message_send", new JSONObject().put("channel_id", "#1##2#").put("msg_id", id).put("type", "text").put("data", "psst"));
			}
			// Messages are handled in order, so m1 is done with once m1b is stored.
			host.waitFor("stored", 10000, () -> new MessageDbManager(host.app).getItem("m1b") != null);
			// No notification was posted for either muted message.
			assertEquals(0, shadowOf(nm).size());
			host.open(HistoryPage.class, new Intent().putExtra("channel_id", "#1##2#"));
			// A second press unmutes the chat, and one new message must then raise exactly one
			// notification.
			host.top().findViewById(R.id.channel_noti_button).performClick();
			host.top().finish();
			host.pump();
			bob.emit("talk_message_send", new JSONObject().put("channel_id", "#1##2#").put("msg_id", "m2").put("type", "text").put("data", "psst"));
			host.waitFor("notified", 10000, () -> shadowOf(nm).size() == 1);
		} finally {
			bob.close();
		}
	}
}
