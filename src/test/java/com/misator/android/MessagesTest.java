/*
 * Drives messaging on the main and chat pages against the stub server, with Bob logged in as a
 * second member whose events the test awaits and whose messages it emits. Helpers open Alice's
 * chat, poll Bob's next event while the app's main looper keeps running, hand activity results
 * back as Android would, and find rows and bubbles in the message list. What the app did is then
 * checked from Bob's side, from the app's database through MessageDbManager and ChannelDbManager,
 * and from the notifications, clipboard, toasts and started intents Robolectric records. The
 * wtt.api_url system property is switched to make uploads fail and then restored.
 */
package com.misator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valravio.core.db.StickerDbManager;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.message.BaseMessage;
import com.misator.android.message.Message;
import com.misator.android.packet.Packet;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.ImageSelectorPage;
import com.misator.android.page.ImageViewerPage;
import com.misator.android.page.MainPage;
import com.misator.android.page.StickerSetListPage;
import com.misator.android.view.MessageListView;
import com.misator.ict.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Messages on the main and chat pages, text, stickers, images, video and files, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends LiveTest {
	/**
	 * Logged in by openChat or by a test itself; stays null in tests that never log him in, which
	 * tearDown checks.
	 */
	SecondMember bob;

	@After
	public void tearDown() throws Exception {
		if (bob != null) {
			bob.close();
		}
	}

	/**
	 * Logs Alice and Bob in and opens the chat page from the main page's history button; the tests
	 * then find its messages in channel "101".
	 */
	HistoryPage openChat() throws Exception {
		MainPage main = SessionTest.loginAlice(host);
		bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		main.findViewById(R.id.main_history_btn).performClick();
		host.pump();
		return (HistoryPage) host.top();
	}

	/** The other member's next event of that name, while the app's main looper runs. */
	JSONObject next(String event) {
		// A one-element array lets the lambda hand the event out, since it cannot assign a local.
		JSONObject[] got = {null};
		host.waitFor(event, 20000, () -> {
			try {
				// A 1 ms wait fails fast with AssertionError while the event has not come; waitFor
				// keeps retrying and running the looper in between, so the app can go on handling
				// while the test waits, which one long await would block.
				got[0] = bob.await(event, 1);
				return true;
			} catch (AssertionError | InterruptedException e) {
				return false;
			}
		});
		return got[0];
	}

	/** Bob sends a text to the channel, as another member's app does. */
	String bobSends(String channelId, String text) throws Exception {
		// A new random id per message, so each send stays a separate message in the app's
		// database.
		String id = UUID.randomUUID().toString();
		bob.emit("talk_message_send", new JSONObject().put("channel_id", channelId).put("msg_id", id).put("type", "text").put("data", text).put("extra", "{}"));
		return id;
	}

	/** The page the app just started for a result, opened as the host does; the request comes back in request[0]. */
	<T extends Activity> T openForResult(Class<T> page, Intent[] request) {
		// Idling the main looper first lets the click's queued start of the page run, so the next
		// started activity is the one just requested.
		shadowOf(Looper.getMainLooper()).idle();
		request[0] = shadowOf(host.app).getNextStartedActivity();
		return host.open(page, request[0]);
	}

	/** Hands a finished page's result back to the page that asked for it, as Android does. */
	void answer(Activity asker, Intent request, int code, Intent result) {
		// Runs the asker's result handling and then pumps the work it queued.
		shadowOf(asker).receiveResult(request, code, result);
		host.pump();
	}

	/** A JPEG 200 x 100 whose EXIF says it must be turned a quarter to stand upright. */
	static File photo(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// The bitmap is wider than high; with the quarter-turn tag an upright result is 100 wide
		// and 200 high, which the image test checks on the uploaded file.
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return file;
	}

	static ViewGroup row(ListView list, int position) {
		// getChildAt counts only the views on screen, so the list position is shifted by the first
		// visible position.
		return (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The tappable content of the file, image or video bubble at that position of the list. */
	static View bubble(ListView list, int position) {
		// The thumbnail's parent is the part that reacts to taps.
		return (View) row(list, position).findViewById(R.id.message_filethumbnail).getParent();
	}

	/** Picks the file in the add-on panel's file picker, answered as the device's picker does. */
	void pickFile(HistoryPage chat, File file) {
		chat.findViewById(R.id.message_addon_btn).performClick();
		host.pump();
		chat.findViewById(R.id.addon_file).performClick();
		Intent picker = shadowOf(host.app).getNextStartedActivity();
		// The result goes straight to the chat page with the file's URI as data, as a system
		// picker returns it.
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	static String newest(HistoryPage chat) {
		// Reads the entry at index 1 of what getMessagesInChannel returns for channel "101" with
		// argument 1, and the tests take its id as that of the message just queued.
		return new MessageDbManager(chat).getMessagesInChannel("101", 1).get(1).messageId;
	}

	/**
	 * Bob sends the text; returns once the app has handled it whole, that is once his next message is stored. That one
	 * goes to the talk channel, so that its own handling, still going on, notifies nothing in the text's channel.
	 */
	void handled(String channelId, String text) throws Exception {
		bobSends(channelId, text);
		String after = bobSends("101", ".");
		// A notification that does not appear cannot be waited for, so the stored marker message
		// stands as the sign that the text's own handling has finished before the caller checks
		// for absence.
		host.waitFor("handled", 20000, () -> stored(after) != null);
	}

	BaseMessage stored(String msgId) {
		// Null when no row has that id, which the delete check relies on.
		return new MessageDbManager(host.app).getItem(msgId);
	}

	@Test
	public void textSentFromChatPageReachesOtherMemberAndTurnsSent() throws Exception {
		HistoryPage chat = openChat();
		((EditText) chat.findViewById(R.id.textfield)).setText("hello bob");
		chat.findViewById(R.id.action_btn).performClick();
		JSONObject got = next("message_receive");
		assertEquals("hello bob", got.getString("data"));
		assertEquals("101", got.getString("channel_id"));
		String id = got.getString("msg_id");
		host.waitFor("sent", 10000, () -> stored(id).status == Message.STATE_SENT);
		host.waitFor("send result receiver gone", 10000, () -> host.receivers("wt.INTER_MESSAGE_SEND_RESULT_" + id) == 0);
		ListView list = (ListView) chat.findViewById(R.id.message_list);
		host.waitFor("bubble", 10000, () -> list.getCount() == 3);

		// Bob's receipt makes the row show "read 1" by the read_d format and stores a read count
		// of 1.
		bob.emit("message_receive_rpl", new JSONObject().put("channel_id", "101").put("msg_id", id));
		String readOne = String.format(host.app.getString(R.string.read_d), 1);
		host.waitFor("read count", 10000, () -> readOne.equals(((TextView) list.findViewById(R.id.message_read_count)).getText().toString()));
		assertEquals(1, new MessageDbManager(host.app).getMessageReadCount(id));

		ViewGroup row = row(list, 1);
		// The row's last child is the bubble; its long-press menu copies the text with item 1 and,
		// with item 0, opens a page listing the readers, here Bob.
		row.getChildAt(row.getChildCount() - 1).performLongClick();
		host.pump();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		row.getChildAt(row.getChildCount() - 1).performLongClick();
		host.pump();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		host.pump();
		TextView readers = (TextView) host.top().findViewById(R.id.message_readers);
		host.waitFor("readers", 10000, () -> readers.getText().toString().contains("Bob "));
	}

	@Test
	public void packetKeepsItsContentInAParceledIntent() {
		Packet packet = new Packet();
		packet.put("msg_id", "m1");
		packet.put("time", 1234L);
		Parcel parcel = Parcel.obtain();
		new Intent("wt.MESSAGE_SEND").putExtra("packet", packet).writeToParcel(parcel, 0);
		// Rewinds the parcel; reading would otherwise start after the written data.
		parcel.setDataPosition(0);
		Packet back = Packet.fromIntent(Intent.CREATOR.createFromParcel(parcel));
		assertEquals("m1", back.getString("msg_id"));
		assertEquals(1234L, back.getLong("time"));
	}

	@Test
	public void messageFromOtherMemberLandsUnreadWithNotificationAndChatPageReadsIt() throws Exception {
		MainPage main = SessionTest.loginAlice(host);
		bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		String id = bobSends("101", "hi alice");
		ShadowNotificationManager manager = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
		host.waitFor("notified", 20000, () -> manager.getNotification("101", 0) != null);
		assertEquals("Bob : hi alice", shadowOf(manager.getNotification("101", 0)).getContentText().toString());
		assertEquals(Message.STATE_RECEIVED, stored(id).status);
		assertEquals(1, new ChannelDbManager(host.app).getChannel("101").unreadCount);
		ListView last = (ListView) main.findViewById(R.id.last_message_listview);
		host.waitFor("listed", 10000, () -> last.getAdapter() != null && last.getAdapter().getCount() > 1
				&& id.equals(((Message) last.getAdapter().getItem(last.getAdapter().getCount() - 2)).messageId));
		// Bob's picture, tapped again while his profile shows, shows it anew
		View picture = last.getAdapter().getView(last.getAdapter().getCount() - 2, null, last).findViewById(R.id.message_thumbnail);
		// Tapping Bob's picture twice must leave one back-stack entry: a second tap while his
		// profile shows replaces it rather than stacking another.
		for (int tap = 0; tap < 2; tap++) {
			picture.performClick();
			host.pump();
		}
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

		// Opening the chat page resets the channel's unread count to 0 and cancels its
		// notification.
		main.findViewById(R.id.main_history_btn).performClick();
		host.pump();
		assertEquals(0, new ChannelDbManager(host.app).getChannel("101").unreadCount);
		assertNull(manager.getNotification("101", 0));
		ListView list = (ListView) host.top().findViewById(R.id.message_list);
		host.waitFor("chat list", 10000, () -> list.getCount() == 3);
	}

	@Test
	public void olderHistoryLoadsWhenTheListIsScrolledUp() throws Exception {
		bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		// Each send waits for the server's message_send_rpl, so all 30 messages are stored in
		// order before Alice logs in.
		for (int i = 0; i < 30; i++) {
			bobSends("101", "m" + i);
			bob.await("message_send_rpl", 5000);
		}
		SessionTest.loginAlice(host).findViewById(R.id.main_history_btn).performClick();
		host.pump();
		MessageListView list = (MessageListView) host.top().findViewById(R.id.message_list);
		// The first page holds 22 entries with "m10" at position 1, the 20 newest messages m10 to
		// m29 plus two more entries.
		host.waitFor("newest page", 20000, () -> list.getCount() == 22);
		assertEquals("m10", ((Message) list.getItemAtPosition(1)).content);
		// A touch scroll whose first visible item is 0 loads the older page: 10 more messages make
		// 32 entries and "m0" moves to position 1.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScroll(list, 0, 5, list.getCount());
		host.waitFor("older page", 20000, () -> list.getCount() == 32);
		assertEquals("m0", ((Message) list.getItemAtPosition(1)).content);
	}

	@Test
	public void stickerSetIsAddedThenAStickerIsSentAndKeptAsRecent() throws Exception {
		HistoryPage chat = openChat();
		chat.findViewById(R.id.message_sticker_btn).performClick();
		host.pump();
		chat.findViewById(R.id.stickerset_bar).findViewWithTag("addmore").performClick();
		host.pump();
		StickerSetListPage sets = (StickerSetListPage) host.top();
		ListView setList = (ListView) sets.findViewById(R.id.stickerset_list);
		host.waitFor("sets", 20000, () -> setList.getCount() == 2);
		setList.performItemClick(null, 0, 0);
		host.waitFor("added", 20000, () -> host.app.getString(R.string.stickerset_added).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(host.app.getFilesDir(), "sticker/cats/image/3_4.png").isFile());
		sets.onBackPressed();
		host.pump();

		// mkdir returns false for an existing folder, so this also proves "bare" was not there
		// before.
		assertTrue(new File(host.app.getFilesDir(), "sticker/bare").mkdir());
		chat.findViewById(R.id.message_sticker_btn).performClick();
		host.pump();
		GridView grid = (GridView) chat.findViewById(R.id.sticker_grid);
		// a set folder with no thumbnails shows no stickers
		chat.findViewById(R.id.stickerset_bar).findViewWithTag("bare").performClick();
		assertEquals(0, grid.getCount());
		chat.findViewById(R.id.stickerset_bar).findViewWithTag("cats").performClick();
		assertEquals(3, grid.getCount());
		grid.performItemClick(null, 2, 2);
		JSONObject got = next("message_receive");
		assertEquals("sticker", got.getString("type"));
		assertEquals("cats_3_4", new JSONObject(got.getString("data")).getString("sticker_id"));
		assertEquals("[cats_3_4]", new StickerDbManager(host.app).getStickerIds().toString());
		host.waitFor("animation", 10000, () -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("animateSticker-" + got.optString("msg_id"))));
	}

	@Test
	public void imagesWithCaptionAreUploadedAndSentAndTheViewerShowsThem() throws Exception {
		HistoryPage chat = openChat();
		Intent[] request = new Intent[1];
		chat.findViewById(R.id.message_addon_btn).performClick();
		host.pump();
		chat.findViewById(R.id.addon_image).performClick();
		ImageSelectorPage selector = openForResult(ImageSelectorPage.class, request);
		Intent picker = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(selector).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo(new File(host.app.getFilesDir(), "picked.jpg")))));
		// turned, the page is made again: it keeps the picked image and opens no picker
		selector = (ImageSelectorPage) host.recreateTop();
		// The recreated page starts no second picker, so no started activity is left to read.
		assertNull(shadowOf(host.app).getNextStartedActivity());
		((EditText) selector.findViewById(R.id.image_selector_caption)).setText("look");
		selector.findViewById(R.id.image_selector_select).performClick();
		answer(chat, request[0], Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		JSONObject got = next("message_receive");
		assertEquals("image", got.getString("type"));
		assertEquals("look", new JSONObject(got.getString("extra")).getString("caption"));
		String fileId = new JSONObject(got.getString("data")).getString("id");
		Bitmap uploaded = BitmapFactory.decodeStream(new URL(server.url() + "/download/" + fileId).openStream());
		assertEquals(100, uploaded.getWidth());
		assertEquals(200, uploaded.getHeight());

		chat.findViewById(R.id.message_addon_btn).performClick();
		host.pump();
		chat.findViewById(R.id.addon_camera).performClick();
		selector = openForResult(ImageSelectorPage.class, request);
		Intent camera = shadowOf(host.app).getNextStartedActivity();
		// The camera writes the photo to the path the app named in EXTRA_OUTPUT and returns no
		// data, as camera apps do.
		photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(selector).receiveResult(camera, Activity.RESULT_OK, null);
		selector.findViewById(R.id.image_selector_select).performClick();
		answer(chat, request[0], Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		assertEquals("image", next("message_receive").getString("type"));

		ListView list = (ListView) chat.findViewById(R.id.message_list);
		// Waits for two image URLs in the channel and 4 list entries, so both bubbles exist before
		// the first is tapped.
		host.waitFor("both sent", 10000, () -> new MessageDbManager(host.app).getImagesUrlInChannel("101").length == 2 && list.getCount() == 4);
		bubble(list, 1).performClick();
		host.pump();
		ImageViewerPage viewer = (ImageViewerPage) host.top();
		// The viewer's subtitle counts the channel's images: "1/2" for the first, "2/2" after
		// paging.
		assertEquals("1/2", viewer.getSupportActionBar().getSubtitle());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		assertEquals("2/2", viewer.getSupportActionBar().getSubtitle());
		View save = pager.getChildAt(0).findViewById(R.id.imageviewer_saveimage);
		// Save is enabled only once the image has loaded; saving adds one file to the upload
		// folder and asks the media scanner to scan it.
		host.waitFor("image shown", 20000, save::isEnabled);
		int saved = new File(host.app.getUploadDir()).list().length;
		save.performClick();
		assertEquals(host.app.getString(R.string.save_image_success), ShadowToast.getTextOfLatestToast());
		assertEquals(saved + 1, new File(host.app.getUploadDir()).list().length);
		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertTrue(new File(scan.getData().getPath()).isFile());
	}

	@Test
	public void fileAndVideoUploadReportProgressAreSentAndOpenInViewers() throws Exception {
		HistoryPage chat = openChat();
		File report = new File(host.app.getFilesDir(), "report.pdf");
		Files.write(report.toPath(), new byte[100000]);
		pickFile(chat, report);
		List<long[]> progress = new ArrayList<>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(new long[] {intent.getLongExtra("position", 0), intent.getLongExtra("length", 0)});
			}
		}, new IntentFilter("wt.INTER_FILE_MESSAGE_UPDATE_UPLOAD_" + newest(chat)));
		JSONObject got = next("message_receive");
		assertEquals("file", got.getString("type"));
		JSONObject data = new JSONObject(got.getString("data"));
		assertEquals("report.pdf", data.getString("name"));
		// Progress must show a partial step and a final one where position equals length; the
		// length reported exceeds the 100000 bytes of the file.
		assertTrue(progress.stream().anyMatch(p -> p[0] > 0 && p[0] < p[1] && p[1] > 100000));
		assertTrue(progress.stream().anyMatch(p -> p[0] == p[1] && p[1] > 100000));
		ListView list = (ListView) chat.findViewById(R.id.message_list);
		host.waitFor("sent", 10000, () -> stored(got.optString("msg_id")).status == Message.STATE_SENT && list.getCount() == 3);
		bubble(list, 1).performClick();
		Intent view = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.url() + "/download/" + data.getString("id"), view.getDataString());

		chat.findViewById(R.id.message_addon_btn).performClick();
		host.pump();
		chat.findViewById(R.id.addon_video).performClick();
		Intent recorder = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
		File clip = new File(host.app.getFilesDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[5000]);
		shadowOf(chat).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		JSONObject video = next("message_receive");
		assertEquals("video", video.getString("type"));
		host.waitFor("video sent", 10000, () -> stored(video.optString("msg_id")).status == Message.STATE_SENT && list.getCount() == 4);
		bubble(list, 2).performClick();
		view = shadowOf(host.app).getNextStartedActivity();
		assertEquals("video/mp4", view.getType());
		assertEquals(server.url() + "/download/" + new JSONObject(video.getString("data")).getString("id") + "/video.mp4", view.getDataString());
	}

	@Test
	public void failedUploadCanBeSentAgainOrDeletedFromItsMenu() throws Exception {
		HistoryPage chat = openChat();
		ListView list = (ListView) chat.findViewById(R.id.message_list);
		File notes = new File(host.app.getFilesDir(), "notes.txt");
		Files.write(notes.toPath(), "notes".getBytes());
		for (int choice = 0; choice < 2; choice++) {
			// The message resent in round 0 stays in the list, so round 1's failed message sits
			// one row lower, at position 2.
			int position = choice + 1;
			System.setProperty("wtt.api_url", server.url() + "/down");
			pickFile(chat, notes);
			String id = newest(chat);
			host.waitFor("upload failed", 10000, () -> stored(id).status == Message.STATE_FAILED && list.getCount() == position + 2
					&& row(list, position).findViewById(R.id.message_exclamation_btn).getVisibility() == View.VISIBLE);
			System.setProperty("wtt.api_url", server.url());
			row(list, position).findViewById(R.id.message_exclamation_btn).performClick();
			host.pump();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
			if (choice == 0) {
				assertEquals(id, next("message_receive").getString("msg_id"));
				host.waitFor("sent", 10000, () -> stored(id).status == Message.STATE_SENT);
			} else {
				host.waitFor("deleted", 10000, () -> stored(id) == null && list.getCount() == 3);
			}
		}
	}

	@Test
	public void memberChatNotificationsFollowSettingsAndTheChannelSwitch() throws Exception {
		SessionTest.loginAlice(host);
		bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		String pair = "#1##2#";
		// a member chat's id names the other member, also where that id holds mine
		assertEquals("11", ChannelItem.getMemberIdFromChannelId("#1##11#"));
		ShadowNotificationManager manager = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
		Conf.setPrefBoolean("noti_enable", false);
		// handled waits until the app has finished this text, so the absent notification is not
		// checked too early.
		handled(pair, "muted");
		assertNull(manager.getNotification(pair, 0));

		Conf.setPrefBoolean("noti_enable", true);
		Conf.setPrefBoolean("noti_vibrate", false);
		bobSends(pair, "hello");
		host.waitFor("notified", 20000, () -> manager.getNotification(pair, 0) != null);
		Notification notification = manager.getNotification(pair, 0);
		assertEquals("Bob", shadowOf(notification).getContentTitle().toString());
		assertNull(notification.vibrate);
		assertEquals(Uri.parse("content://settings/system/notification_sound"), notification.sound);
		assertEquals(0xff00ff00, notification.ledARGB);

		notification.contentIntent.send();
		host.pump();
		HistoryPage chat = (HistoryPage) host.top();
		assertNull(manager.getNotification(pair, 0));
		chat.findViewById(R.id.channel_noti_button).performClick();
		chat.onBackPressed();
		host.pump();
		handled(pair, "switched off");
		assertNull(manager.getNotification(pair, 0));
	}
}
