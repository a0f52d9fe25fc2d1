/*
 * Shows one channel's message history and lets the user send text, stickers and add-on content, or
 * record push-to-talk audio into it. onCreate inflates and binds the views, builds the fragments
 * and calls handleIntent, which reads the channel id, resets the list and starts the first load;
 * onNewIntent repeats this for a new channel. Messages are loaded on a background thread and
 * swapped into the list on the UI thread, and sending a packet stores it and reloads. Receivers
 * are registered only between onResume and onPause, which also keep currentChannelId, unread
 * counts, notifications and audio playback in step with the page being visible.
 */
package com.misator.android.page;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.listener.OnTalkListener;
import com.valravio.library.util.CacheUtils;
import com.valravio.library.util.Utils;
import com.misator.android.Conf;
import com.misator.android.Me;
import com.misator.android.adapter.MessageAdapter;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MemberDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.fragment.FragmentCaller;
import com.misator.android.fragment.MemberProfileFragment;
import com.misator.android.fragment.MessageAddonFragment;
import com.misator.android.fragment.StickerFragment;
import com.misator.android.fragment.TimerFragment;
import com.misator.android.item.ChannelItem;
import com.misator.android.item.MemberItem;
import com.misator.android.media.PcmPlayer;
import com.misator.android.message.Message;
import com.misator.android.message.StreamingAudioMessage;
import com.misator.android.packet.Packet;
import com.misator.android.view.ActionButton;
import com.misator.android.view.BackButton;
import com.misator.android.view.CameraButton;
import com.misator.android.view.ChannelNotificationButton;
import com.misator.android.view.MessageListView;
import com.misator.android.view.StatusBarView;
import com.misator.ict.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPage extends AudioRecorderPage implements FragmentCaller {

	// Views bound by HistoryPage$$ViewInjector; volumeSeekbar is optional
	protected StatusBarView statusBarView;
	protected View inputBar;
	protected ImageButton messageAddonButton;
	protected ImageButton messageStickerButton;
	protected EditText textField;
	protected ActionButton actionButton;
	protected MessageListView messageListView;
	protected SeekBar volumeSeekbar;
	/**
	 * Created lazily on the background thread by loadMessagesThen, and set back to null by
	 * handleIntent when the channel changes.
	 */
	protected MessageAdapter messageAdapter;
	protected ChannelItem channel;
	protected MessageDbManager messageDbManager;
	protected AudioManager audioManager;
	protected FragmentManager fragmentManager;
	protected TimerFragment timerFragment;
	protected MemberProfileFragment memberProfileFragment;
	protected MessageAddonFragment messageAddonFragment;
	protected StickerFragment stickerFragment;
	protected IntentFilter controlFilter;
	protected BroadcastReceiver controlReceiver;

	/**
	 * Set after the first background load; until then onResume skips its reload and the message
	 * receiver does not check whether the list is scrolled to the bottom.
	 */
	protected boolean messagesLoaded = false;
	protected boolean firstResume = true;
	protected boolean showVolumeUi = false;
	protected static String TAG = "HistoryPage";
	/**
	 * Holds the channel id while this page is resumed and is emptied in onPause, so other code can
	 * tell which channel is on screen.
	 */
	public static String currentChannelId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = TAG;

		setContentView(R.layout.page_history);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// setupViews must follow setContentView, because ButterKnife and findViewById look up
		// views in the inflated layout. It must also come before handleIntent, which uses
		// statusBarView and messageListView.
		setupViews();

		fragmentManager = getSupportFragmentManager();
		timerFragment = (TimerFragment) fragmentManager.findFragmentById(R.id.fragment_timer);
		memberProfileFragment = new MemberProfileFragment();
		messageAddonFragment = new MessageAddonFragment();
		stickerFragment = new StickerFragment();

		messageDbManager = new MessageDbManager(this);

		handleIntent(getIntent());
		initReceivers();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The page can be reused for another channel; handleIntent resets the adapter so the old
		// channel's messages are not reloaded.
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Undoes onResume: ends any recording, stops auto-play of the next streaming audio,
		// re-enables the PCM player that onResume may have disabled, and clears currentChannelId.
		stopRecording();
		StreamingAudioMessage.playNext = false;
		PcmPlayer.setEnabled(true);
		currentChannelId = "";

		broadcastManager.unregisterReceiver(messageReceiver);
		broadcastManager.unregisterReceiver(controlReceiver);
		broadcastManager.sendBroadcastSync(new Intent("wt.MESSAGEPAGE_HID"));
		broadcastManager.sendBroadcastSync(new Intent("wt.AUDIO_MESSAGE_STOP_ALL"));
	}

	@Override
	protected void onResume() {
		currentPage = TAG + " " + channelId;

		super.onResume();
		statusBarView.update();

		// The volume may have changed while the page was away, so the optional seek bar is
		// resynced. When the value differs, this also fires the initVolumeBar listener, which
		// writes the same value back to the stream.
		if (volumeSeekbar != null) {
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
		closeTopFragment();
		// Reloads without scrolling, but only after the first load has finished, so a resume right
		// after handleIntent does not repeat the initial load.
		if (messagesLoaded) {
			loadMessages(false);
		}
		currentChannelId = channelId;
		// Cancels this channel's notification, which uses the channel id as its tag and 0 as its
		// id.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(channelId, 0);

		broadcastManager.registerReceiver(messageReceiver, messageFilter);
		broadcastManager.registerReceiver(controlReceiver, controlFilter);

		// Opening the channel marks it read: the stored unread count is reset, and readAllIntent,
		// carrying the channel-id packet built in handleIntent, is broadcast.
		ChannelDbManager channelDbManager = new ChannelDbManager(this);
		channelDbManager.updateUnreadCount(channelId, 0);

		broadcastManager.sendBroadcast(readAllIntent);

		// Streaming audio may auto-play the next message while the page is visible. For channel
		// ids containing "##" the PCM player is also disabled until onPause re-enables it.
		StreamingAudioMessage.playNext = true;
		if (channelId.contains("##")) {
			PcmPlayer.setEnabled(false);
		}
		if (!firstResume) {
			broadcastManager.sendBroadcast(readAllIntent);
		} else {
			firstResume = false;
		}
	}

	/**
	 * Returns insets in left, top, right, bottom order. The bottom keeps fragments above the input
	 * bar plus half an item padding, passed through Utils.dpToPx.
	 */
	@Override
	public int[] getFragmentPadding(Fragment fragment) {
		int[] inset = new int[] { 0, 0, 0, 0 };
		inset[3] = inputBar.getMeasuredHeight() + Utils.dpToPx((int) getResources().getDimension(R.dimen.item_padding_half) - 1);
		// In landscape the input bar may not span the screen, so the side gaps are added. Example:
		// display 1920 wide with a bar 1280 wide at x 320 gives left 320 and right 320.
		if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
			int[] location = { 0, 0 };
			inputBar.getLocationOnScreen(location);
			inset[0] = location[0];
			inset[2] = getWindowManager().getDefaultDisplay().getWidth() - inputBar.getWidth() - location[0];
		}
		return inset;
	}

	@Override
	public String getCallerName() {
		return TAG;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		currentPage = TAG;
		// A successful result is turned by MessageAddonFragment into a packet for this channel;
		// any other result code, or a null packet, sends nothing.
		if (RESULT_OK == resultCode) {
			Packet packet = MessageAddonFragment.buildActivityResultPacket(requestCode, data, channelId);
			if (packet != null) {
				sendPacket(packet);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (isRecording()) {
			toggleRecording();
		} else if (!closeTopFragment()) {
			super.onBackPressed();
		}
	}

	/**
	 * Together with onKeyUp this makes the volume keys hold-to-talk when Conf.isVolumeKeyPtt is
	 * on: key-down starts recording, key-up toggles it off, and repeated key-downs while the key
	 * is held do not toggle again. While recording, every key-down is reported handled, so the
	 * volume does not change.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		boolean handled = true;

		if (!isRecording()) {
			boolean isVolumeKey = KeyEvent.KEYCODE_VOLUME_DOWN == keycode || KeyEvent.KEYCODE_VOLUME_UP == keycode;
			if (Conf.isVolumeKeyPtt() && isVolumeKey) {
				toggleRecording();
				handled = true;
			} else {
				handled = super.onKeyDown(keycode, e);
			}
		} else if (keycode == KeyEvent.KEYCODE_BACK) {
			// Back is tracked, so that its key-up still reaches onBackPressed, which ends the talk.
			e.startTracking();
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		boolean handled = false;

		Log.w(TAG, "onKeyUp code:" + keycode);
		boolean isVolumeKey = KeyEvent.KEYCODE_VOLUME_DOWN == keycode || KeyEvent.KEYCODE_VOLUME_UP == keycode;
		// Releasing the headset hook or play/pause toggles recording on every press, so these keys
		// start and stop a talk by single clicks; volume keys toggle only in PTT mode.
		boolean isMiddleKey = KeyEvent.KEYCODE_HEADSETHOOK == keycode || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keycode;
		if (isMiddleKey || (Conf.isVolumeKeyPtt() && isVolumeKey)) {
			toggleRecording();
			handled = true;
		} else {
			handled = super.onKeyUp(keycode, e);
		}

		return handled;
	}

	/**
	 * Stores the packet in the message database, then reloads the list scrolled to the bottom so
	 * the new message shows.
	 */
	protected void sendPacket(Packet packet) {
		messageDbManager.insertMessage(packet);
		loadMessages(true);
	}

	/**
	 * Pops only the top back-stack entry and returns whether there was one. The pop is
	 * asynchronous, so the fragment may still be attached when this returns.
	 */
	protected boolean closeTopFragment() {
		if (messageAddonFragment.isVisible()) {
			messageAddonButton.setImageResource(R.drawable.inputbar_plus);
		}

		boolean poppped = false;
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
			poppped = true;
		}

		return poppped;
	}

	@Override
	protected void setupViews() {
		ButterKnife.inject(this);
		BackButton backButton = (BackButton) findViewById(R.id.back_btn);
		backButton.setPage(this);
		CameraButton photoButton = (CameraButton) findViewById(R.id.photo_btn);
		photoButton.setPage(this);
		// The add-on and sticker buttons first close any open fragment, then show their own full
		// screen with a back-stack entry that Back or closeTopFragment removes.
		messageAddonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeTopFragment();
				fragmentManager.beginTransaction().replace(R.id.full_fragment_container, messageAddonFragment).addToBackStack(null).commit();
				hideKeyboard(view);
			}
		});

		if (volumeSeekbar != null) {
			initVolumeBar();
		}
		messageStickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeTopFragment();
				fragmentManager.beginTransaction().replace(R.id.full_fragment_container, stickerFragment).addToBackStack(null).commit();
				hideKeyboard(view);
			}
		});
		// A click sends the trimmed field text as a text packet and empties the field; talk start
		// and end begin and stop recording for this channel.
		actionButton.setEditTextBinding(textField);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content = textField.getText().toString().trim();
				Packet p = Packet.packingUp(app, Message.TYPE_TEXT, content, channelId);
				sendPacket(p);
				textField.setText("");
			}
		});
		actionButton.setOnTalkListener(new OnTalkListener() {
			@Override
			public void onTalkStart() {
				startRecording(channelId);
			}

			@Override
			public void onTalkEnd() {
				stopRecording();
			}
		});
	}

	/**
	 * The bar ranges from 0 to the music stream's maximum, so its progress is the volume index
	 * itself: with a maximum of 15, progress 7 sets volume 7.
	 */
	protected void initVolumeBar() {
		volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (showVolumeUi) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
				} else {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Builds the receiver for three page-control actions: show a member's profile, send a selected
	 * sticker, or close the top fragment.
	 */
	protected void initReceivers() {
		controlFilter = new IntentFilterBuilder().addAction("wt.PAGE_HIDE_FRAGMENT").addAction("wt.SHOW_MEMBER_PROFILE_FRAGMENT").addAction("wt.STICKER_SELECT").getFilter();
		controlReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch (action) {
					case "wt.SHOW_MEMBER_PROFILE_FRAGMENT":
						String memberId = intent.getStringExtra("member_id");
						String memberName = intent.getStringExtra("member_name");
						boolean noChat = intent.getBooleanExtra("no_chat_button", false);
						showMemberProfile(memberId, memberName, noChat);
						break;
					case "wt.STICKER_SELECT":
						// The sticker is sent as JSON text such as {"sticker_id":"s1"}, then the
						// picker is closed.
						String stickerId = intent.getStringExtra("sticker_id");
						JSONObject json = new JSONObject();
						try {
							json.put("sticker_id", stickerId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Packet p = Packet.packingUp(app, Message.TYPE_STICKER, json.toString(), channelId);
						sendPacket(p);
						closeTopFragment();
						break;
					case "wt.PAGE_HIDE_FRAGMENT":
						closeTopFragment();
						break;
				}
			}
		};
	}

	/**
	 * Reloads the list on each wt.MESSAGE_UPDATED broadcast, scrolling only if the user was
	 * already at the bottom, then broadcasts read-all again. A newly received streaming-audio
	 * message in a "##" channel is also played after the load, but only if the list was at the
	 * bottom, nothing is playing and the sender is not the current user.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			boolean autoScroll = false;
			if (messagesLoaded) {
				autoScroll = messageListView.isScrolledToBottom();
			}
			Runnable onLoaded = null;
			String receivedEvent = null;
			try {
				receivedEvent = intent.getExtras().getString("event");
			} catch (NullPointerException e) {
			}
			if ("message_receive".equals(receivedEvent)) {
				String messageType = intent.getStringExtra("msg_type");
				if (channelId.contains("##") && autoScroll && messageType.equals(Message.TYPE_STREAMING_AUDIO)
				    && StreamingAudioMessage.currentPlayingId.isEmpty() && !Me.getCurrentUser().equals(intent.getStringExtra("member_id"))) {
					onLoaded = new Runnable() {
						@Override
						public void run() {
							Intent playIntent = new Intent("wt.AUDIO_MESSAGE_PLAY_" + intent.getStringExtra("msg_id"));
							broadcastManager.sendBroadcast(playIntent);
						}
					};
				}
			}
			loadMessagesThen(autoScroll, onLoaded);
			broadcastManager.sendBroadcast(readAllIntent);
		}
	};
	private IntentFilter messageFilter = new IntentFilter("wt.MESSAGE_UPDATED");

	protected void handleIntent(Intent intent) {
		channelId = intent.getStringExtra("channel_id");
		Log.w(TAG, channelId);

		ChannelDbManager channelDbManager = new ChannelDbManager(this);
		channel = channelDbManager.getChannel(channelId);
		setTitle(channel.title);
		Log.w(TAG, channel.toString());

		ChannelNotificationButton notiButton = (ChannelNotificationButton) findViewById(R.id.channel_noti_button);
		notiButton.setChannelId(channelId);

		statusBarView.setTitle("Channel", "#" + channel.title);

		// readAllIntent carries a packet holding only the channel id, and every later read-all
		// broadcast reuses it.
		Packet p = new Packet();
		p.put("channel_id", channelId);
		readAllIntent.putExtra("packet", p);

		// Dropping the adapter makes the next load build a new MessageAdapter for this channel
		// instead of reloading the previous one. Scrolling up loads messages older than the oldest
		// time shown.
		messageAdapter = null;
		messageListView.setAdapter(null);
		messageListView.setOnScrollUpListener(new MessageListView.OnScrollUpListener() {
			@Override
			public void onScrollUp(long oldestTime) {
				loadMessages(oldestTime);
			}
		});

		loadMessages(true);
		loadMessagesNow();

		runInBackground(new Runnable() {
			@Override
			public void run() {
				MemberDbManager memberDbManager = new MemberDbManager(HistoryPage.this);
				for (MemberItem member : memberDbManager.getMembersInChannel(channelId, null, "999")) {
					CacheUtils.clearImageCache(member.getThumbnail(), false);
				}
			}
		});
	}

	protected void showMemberProfile(String memberId, String memberName, boolean noChat) {
		closeTopFragment();
		// A fresh profile: the one shown before may still be active, its pop still animating, and
		// an active fragment takes no new arguments.
		memberProfileFragment = new MemberProfileFragment();

		Bundle arguments = new Bundle();
		arguments.putString("member_id", memberId);
		arguments.putString("member_name", memberName);
		arguments.putBoolean("no_chat", noChat);
		memberProfileFragment.setArguments(arguments);

		fragmentManager.beginTransaction().setCustomAnimations(R.anim.member_profile_zoom_in, R.anim.member_profile_zoom_out, R.anim.member_profile_zoom_in, R.anim.member_profile_zoom_out)
		    .replace(R.id.full_fragment_container, memberProfileFragment).addToBackStack(null).commit();
		hideKeyboard(actionButton);
	}

	protected void loadMessages(final boolean scrollToBottom) {
		loadMessagesThen(scrollToBottom, null);
	}

	/**
	 * Loads on a background thread and posts the list update to the UI thread: the first load
	 * attaches the adapter, and later loads notify it. When asked, the list scrolls to the last
	 * row 150 ms after the update. A given onLoaded runs on another background thread after a
	 * Utils.sleepFor pause of 0.3.
	 */
	protected void loadMessagesThen(final boolean scrollToBottom, final Runnable onLoaded) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "loading message");
				// The adapter's messages are loaded off the UI thread and swapped in on it; the
				// adapter is attached or notified there.
				if (messageAdapter == null) {
					messageAdapter = new MessageAdapter(HistoryPage.this, channelId);
				} else {
					messageAdapter.reloadMessages();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.v(TAG, "message loaded");
						if (messageListView.getAdapter() == null) {
							messageListView.setAdapter(messageAdapter);
						} else {
							messageAdapter.notifyDataSetChanged();
						}

						if (scrollToBottom) {
							messageListView.postDelayed(new Runnable() {
								@Override
								public void run() {
									messageListView.setSelection(messageAdapter.getCount() - 1);
								}
							}, 150);
						}
					}
				});

				if (!messagesLoaded) {
					messagesLoaded = true;
				}
				if (onLoaded != null) {
					Utils.sleepFor(HistoryPage.this, 0.3);
					runInBackground(onLoaded);
				}
			}
		});
	}

	@Override
	protected void onTalkStart() {
		timerFragment.show();
		actionButton.showTalking();
	}

	@Override
	protected void onTalkStop() {
		timerFragment.hide();
		actionButton.showIdle();
	}
}
