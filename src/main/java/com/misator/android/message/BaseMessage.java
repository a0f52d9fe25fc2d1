/*
 * Builds the view for one chat message and keeps it in step with sending, status and read-count
 * changes. createView() first reads a location out of extraJson, then inflates the left layout for
 * other members or the right layout for the user's own messages. The right layout registers a
 * local broadcast receiver keyed by messageId and channelId, so broadcasts from setStatus(),
 * setData() and read-count updates redraw the row. resend() runs the send on a background thread:
 * it broadcasts a packet and waits for a per-message result that onSendResult() turns into
 * STATE_SENT. Subclasses supply the copy text and whether copying is offered.
 */
package com.misator.android.message;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valravio.library.fragment.ListDialogFragment;
import com.valravio.library.impl.SimpleOnClickListener;
import com.valravio.library.util.Utils;
import com.misator.android.Me;
import com.misator.android.db.MessageDbManager;
import com.misator.android.item.LocationItem;
import com.misator.android.item.MemberItem;
import com.misator.android.packet.Packet;
import com.misator.android.page.LocationViewerPage;
import com.misator.android.page.MessageReaderPage;
import com.misator.ict.android.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class BaseMessage extends Message {
	protected static String TAG = "BaseMessage";
	/**
	 * Shared by all rows. The thumbnail options are rounded and sized from a dimen resource, and
	 * are used for the sender picture on the left layout.
	 */
	protected static ImageLoader imageLoader = ImageLoader.getInstance();
	protected static DisplayImageOptions thumbnailOptions = Utils.createRoundedImageOptionsFromDimen(R.dimen.item_message_user_thumbnail);
	/**
	 * Keyed by messageId. An entry means a send loop is running for that message: resend() skips
	 * starting a second one, and inflateRightLayout() treats a missing entry as a stalled send.
	 * Send threads remove their entries, so every access is synchronized.
	 */
	protected static Map<String, Thread> sendingThreads = Collections.synchronizedMap(new WeakHashMap<String, Thread>());
	
	/**
	 * Holds whichever layout was inflated last. bindLocation() looks its icon up inside this view,
	 * so it must run after inflation.
	 */
	protected View itemView;
	TextView timeView;
	ImageView locationView;
	/**
	 * Set by parseData() only when the extra JSON has a "location" object that contains a "loc"
	 * object. Otherwise it stays null and the location icon is hidden.
	 */
	public LocationItem location = null;
	
	ViewStub dataStub;
	TextView readCountView;
	ImageView exclamationView;
	
	protected IntentFilter filter;
	protected BroadcastReceiver receiver;
	/**
	 * When false, no thumbnail click or long-click listeners are attached. disableInteraction()
	 * therefore has to be called before createView() or bindLongClick().
	 */
	protected boolean interactive = true;
	protected LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BaseMessage.app);
	protected MessageDbManager dbManager;
	/**
	 * Shared static format: hours without a leading zero, 24-hour clock. For example, 9:05 and
	 * 14:30.
	 */
	static protected SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
	/**
	 * Holds the message only weakly, so a registered receiver does not keep the row alive; once
	 * the message is collected, broadcasts are ignored. It matches actions by prefix because they
	 * carry a messageId or channelId suffix.
	 */
	public static class BaseMessageBroadcastReceiver extends BroadcastReceiver {
		WeakReference<BaseMessage> messageRef;
		public BaseMessageBroadcastReceiver(BaseMessage message) {
			messageRef = new WeakReference<>(message);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BaseMessage message = messageRef.get();
			if (message != null) {
				if (action.startsWith("wt.MESSAGEPAGE_HID")) {
					message.onHide(intent);	
				}else if (action.startsWith("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_")) {
					message.refreshReadCount();
				}else if (action.startsWith("wt.INTER_MESSAGE_UPDATE_STATUS_")) {
				    // for sending status
					message.onStatusUpdate(intent);
				}else if (action.startsWith("wt.INTER_MESSAGE_UPDATE_DATA_")) {
					message.updateData(intent);
				}
			}
		}
	}
	protected abstract boolean isCopyable();
	/**
	 * get readable text on message to copy when menu item "copy" is clicked
	 */
	protected abstract String getPreviewText();
	/**
	 * Each message gets its own database manager for its status, time, data and read-count reads
	 * and writes.
	 */
	public BaseMessage(FragmentActivity activity) {
		super(activity);
		dbManager = new MessageDbManager(activity);
	}
	
	public void disableInteraction() {
		interactive = false;
	}
	@Override
	public View createView() {
		// Must run before inflation, because bindLocation() in both layouts reads the location it
		// sets.
		parseData();
		return isSelf() ? inflateRightLayout() : inflateLeftLayout();
	}
	
	/**
	 * A null or empty memberId counts as the user's own message, so it goes on the right.
	 */
	public boolean isSelf() {
		return memberId == null || memberId.equals("") || memberId.equals(Me.getCurrentUser());
	}

	/**
	 * Does nothing while a send thread for this messageId is in the map. STATE_SENDING is set before
	 * the thread starts, and getTimeText() shows that state as "sending".
	 */
	public void resend() {
		Thread ongoingThread = sendingThreads.get(messageId);
		if (ongoingThread ==  null) {
			// Writes the status to the database and broadcasts it before the thread exists, so the
			// row already shows "sending" while the send starts.
			setStatus(STATE_SENDING);
			final Packet packet = buildPacket();
			final Intent intent = new Intent("wt.MESSAGE_SEND");
			intent.putExtra("packet", packet);
			final Runnable run = new Runnable() {
				// Counter lives in the Runnable, so each resend() starts again from zero.
				int attempts = 0;
				@Override
				public void run() {
					// wait for message id-specific action
					String action = "wt.INTER_MESSAGE_SEND_RESULT_" + messageId;
					IntentFilter filter = new IntentFilter(action);
					BroadcastReceiver sendResultReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive (Context context, Intent intent) {
							BaseMessage.this.onSendResult(intent);
						}
					};
					// Registered before the first broadcast, so a reply that arrives during the
					// first 4 s wait is still caught.
					broadcastManager.registerReceiver(sendResultReceiver, filter);
					while (status != STATE_SENDING) {
						// busy wait
					}
					Log.w(TAG, "sending message");
					// Retries every 4 s until onSendResult() switches the status to STATE_SENT.
					while (attempts < 10 && status != STATE_SENT) {
						Log.w(TAG, "try to send message #" + attempts);
						// attempts runs from 0 to 9, so at most ten packet broadcasts go out per
						// resend().
						broadcastManager.sendBroadcast(intent);	
						attempts++;
						Utils.sleepWithTag(4.0, "from send message waiting for message_send_rpl");
					}
					
					// Ten attempts with no result, about 10 × 4 s = 40 s, mark the message
					// STATE_SEND_FAILED. It then shows "sending failed" with the resend button.
					if (attempts == 10 && status == STATE_SENDING) {
						setStatus(STATE_SEND_FAILED);
					}
					// The result receiver goes with its send, so a resend's own is the only one.
					broadcastManager.unregisterReceiver(sendResultReceiver);
					sendingThreads.remove(messageId);
				}
			};
			// The thread is named with the messageId and added to the map after it starts; the
			// thread removes its own entry when it finishes.
			ongoingThread = new Thread(run, "sending " + messageId);
			ongoingThread.start();
			sendingThreads.put(messageId, ongoingThread);
			
		}
	}
	@SuppressLint("NewApi")
	protected void copyToClipboard(String text) {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
		// ClipData needs API 11. Older devices use the plain-text setter, on the older clipboard
		// class that both levels give. The clip label is memberName.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			clipboard.setText(text);
		}else {
			// A Toast confirms the copy on both API paths.
			android.content.ClipData clip = android.content.ClipData.newPlainText(memberName, text);
			((ClipboardManager) clipboard).setPrimaryClip(clip);
		}
		Toast.makeText(activity, Utils.getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
	}
	protected View inflateLeftLayout() {
		// Inflated without a parent. The list that shows the row attaches it.
		itemView = LayoutInflater.from(activity).inflate(R.layout.item_message_left, null, false);
		dataStub = (ViewStub) itemView.findViewById(R.id.stub_data);
		timeView = (TextView) itemView.findViewById(R.id.message_time);
		timeView.setText(getTimeText());
		bindLocation();
		ImageView thumbnailView = (ImageView) itemView.findViewById(R.id.message_thumbnail);
		TextView senderView = (TextView) itemView.findViewById(R.id.message_sender);
		imageLoader.displayImage(MemberItem.getThumbnail(memberId), thumbnailView, thumbnailOptions);
		senderView.setText(memberName);
		if (interactive) {
			thumbnailView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("wt.SHOW_MEMBER_PROFILE_FRAGMENT");
					intent.putExtra("member_id", memberId);
				    intent.putExtra("member_name", memberName);
				    // A channelId containing "##" tells the profile page to hide its chat button.
				    // getReadText() uses the same test.
				    if (channelId.contains("##")) {
				    	intent.putExtra("no_chat_button", true);
				    }else {
				    	intent.putExtra("no_chat_button", false);
				    }
					broadcastManager.sendBroadcast(intent);
				}
			});
		}
		return itemView;
	}
	
	// return list of strings shown on menu when message is long-clicked
	protected String[] getMenuItems() {
		// The order is fixed: the readers entry comes first and copy second. onMenuItemSelected()
		// maps positions 0 and 1 to these, so reordering here means changing it there too.
		List<String> result = new ArrayList<>();
		result.add(Utils.getString(R.string.who_read_this_message));
		if (isCopyable()) {
			result.add(Utils.getString(R.string.copy));
		}
		return result.toArray(new String[result.size()]);
	}
	
	protected String getReadText() {
		// readCount is set by refreshReadCount. Zero or less gives "". For
		// example, 3 formats read_d with 3, while a "##" channel shows the plain read text.
		return readCount > 0 ? channelId.contains("##") ? Utils.getString(R.string.read)
					: String.format(Locale.getDefault(), Utils.getString(R.string.read_d), readCount)
				: "";
	}

	// location
	protected void bindLocation() {
		locationView = (ImageView) itemView.findViewById(R.id.message_location);
		// The location icon appears only on delivered messages (sent or received) that carry a
		// location. Its click opens the viewer with the stored latitude and longitude.
		if ((status == STATE_RECEIVED || status == STATE_SENT) && location != null) {
			locationView.setVisibility(View.VISIBLE);	
			locationView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, LocationViewerPage.class);
					intent.putExtra("lat", location.getLat());
					intent.putExtra("lng", location.getLng());
					activity.startActivity(intent);
				}
			});
		}else {
			locationView.setVisibility(View.GONE);
		}
	}
	protected View inflateRightLayout() {
		itemView = LayoutInflater.from(activity).inflate(R.layout.item_message_right, null, false);
		dataStub = (ViewStub) itemView.findViewById(R.id.stub_data);
		timeView = (TextView) itemView.findViewById(R.id.message_time);
		timeView.setText(getTimeText());
		bindLocation();
		
		exclamationView = (ImageView) itemView.findViewById(R.id.message_exclamation_btn);
		readCountView = (TextView) itemView.findViewById(R.id.message_read_count);
		// Registered before the stalled-send check, so the status broadcast that setStatus() sends
		// below comes back to this row and refreshes its time text and resend button.
		registerReceiver();
		
		// STATE_SENDING with no live send thread means the loop is gone. The message is marked failed
		// so the user can resend.
		if (status == STATE_SENDING && sendingThreads.get(messageId) == null) {
			// sending thread stopped running
			setStatus(STATE_SEND_FAILED);
		}
		
		bindResendButton();			
		// The read count shows only for delivered messages with at least one reader.
		// refreshReadCount() updates it later when the channel's read-count broadcast arrives.
		if (readCount > 0 && (status == STATE_SENT || status == STATE_RECEIVED)) {
			showReadCount();
		}
		// A STATE_NEW message starts sending the first time it is displayed.
		if (status == STATE_NEW) {
			resend();
		}
		return itemView;
	}
	
	/**
	 * Maps the status to the label shown under the message. Sent and received messages show the
	 * timestamp, read as milliseconds, through timeFormat. Any other status, such as STATE_NEW,
	 * gives "".
	 */
	protected String getTimeText() {
		String text = "";
		if (STATE_UPLOADING == status) {
			text = Utils.getString(R.string.uploading);
			
		}else if (STATE_SENDING == status){
			text = Utils.getString(R.string.sending);
			
		}else if (STATE_SEND_FAILED == status) {
			text = Utils.getString(R.string.sending_failed);
			
		}else if (STATE_SENT == status || STATE_RECEIVED == status) {
			Date date = new Date(timestamp);
			text = timeFormat.format(date);
		}else if (STATE_FAILED == status) {
			text = Utils.getString(R.string.uploading_failed);
		}
		return text;
	}
	
	// internal broadcast action
	protected void updateData(Intent intent) {
		// A broadcast without a "data" extra leaves content unchanged. Only the field is updated
		// here, not the view.
		String data = intent.getStringExtra("data");
		if (data != null) {
			content = data;
		}
	}
	
	/**
	 * Positions follow getMenuItems(): 0 opens the readers page and 1 copies. Position 1 only
	 * exists when isCopyable() is true.
	 */
	protected void onMenuItemSelected(int position) {
		if (position == 0) {
			openReadersPage();
		}else if (position == 1) {
			// copy
			copyToClipboard(getPreviewText());
		}
	}
	
	protected void showReadCount() {
		readCountView.setVisibility(View.VISIBLE);
		readCountView.setText(getReadText());
	}
	// internal broadcast action
	protected void onSendResult(Intent intent) {
		// Setting the status first ends the send loop on its next check, after the current 4 s
		// sleep.
		setStatus(STATE_SENT);
		
		Packet packet = Packet.fromIntent(intent);
		// The time from the reply replaces the local estimate that buildPacket() made, and is
		// stored so ordering follows it.
		timestamp = packet.getLong("time");
		dbManager.updateTime(messageId, timestamp);
	}	
	// internal broadcast action
	protected void onStatusUpdate(Intent intent) {
		// A missing extra counts as STATE_SENT. Only the in-memory status changes here, because
		// setStatus() already wrote the database.
		status = intent.getIntExtra("status", STATE_SENT);
		timeView.setText(getTimeText());
		bindLocation();
		bindResendButton();		
	}

	public void onHide(Intent intent){
		// After this the row gets no more data, status or read-count broadcasts.
		broadcastManager.unregisterReceiver(receiver);
	}
	protected void openReadersPage() {
		Intent intent = new Intent(activity, MessageReaderPage.class);
		intent.putExtra("msg_id", messageId);
		activity.startActivity(intent);
	}
	
	
	/**
	 * Stores the data, updates this row, then broadcasts it so any other row showing the same
	 * messageId picks it up through updateData().
	 */
	protected void setData(String data) {
		dbManager.updateData(messageId, data);
		content = data;
		Intent intent = new Intent("wt.INTER_MESSAGE_UPDATE_DATA_" + messageId);
		intent.putExtra("data", data);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	protected Packet buildPacket() {
		Packet packet = new Packet();
		packet.put("channel_id", channelId);
		packet.put("msg_id", messageId);
		packet.put("status", STATE_SENDING);
		packet.put("type", type);
		packet.put("data", content);
		// One past the newest stored time orders the new message after existing ones; for example,
		// a latest time of 1000 gives 1001. onSendResult() then replaces it with the reply's time.
		packet.put("time", dbManager.getLatestMessageTime() + 1L);
		packet.put("extra", extraJson);
		return packet;
	}
	
	protected void parseData() {
		JSONObject jsonExtra;
		try {
			// Any parse failure is caught and logged, and location stays null.
			jsonExtra = new JSONObject(extraJson);
			JSONObject locJson = jsonExtra.optJSONObject("location");
			if (locJson != null) {
				JSONObject loc = locJson.optJSONObject("loc");
				if (loc != null) {
					// The whole "location" object is passed on, not just its inner "loc".
					location = LocationItem.fromString(locJson.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void registerReceiver() {
		filter = new IntentFilter();
		// Data and status actions are only needed while a message is not yet delivered. Every row
		// still listens for read counts on its channel and for the page being hidden.
		if (status != STATE_RECEIVED && status != STATE_SENT) {
			filter.addAction("wt.INTER_MESSAGE_UPDATE_DATA_" + messageId);
			filter.addAction("wt.INTER_MESSAGE_UPDATE_STATUS_" + messageId);
		}
		filter.addAction("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_" + channelId);
		filter.addAction("wt.MESSAGEPAGE_HID");
		
		receiver = new BaseMessageBroadcastReceiver(this);
		broadcastManager.registerReceiver(receiver, filter);
	}
	
	protected void bindResendButton() {
		// The exclamation button appears only for STATE_SEND_FAILED. Its dialog items are resend,
		// delete and cancel, matched by index 0 to 2 in the listener below.
		if (status != STATE_SEND_FAILED) {
			exclamationView.setVisibility(View.GONE);
		}else {
			exclamationView.setVisibility(View.VISIBLE);
			exclamationView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					ListDialogFragment fragment = new ListDialogFragment();
					bundle.putString("title", Utils.getString(R.string.select_one));
					bundle.putStringArray("items", new String[]{
							Utils.getString(R.string.resend),
							Utils.getString(R.string.delete),
							Utils.getString(R.string.cancel),
							}
					);
					bundle.putSerializable("listener", new SimpleOnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// resend
								resend();
								// Rebinding after resend hides the button, because the status is
								// now STATE_SENDING.
								bindResendButton();
								break;
							case 1:
								// delete
								dbManager.deleteMessage(messageId);
								Intent intent = new Intent("wt.MESSAGE_UPDATED");
								broadcastManager.sendBroadcast(intent);
								break;
							case 2:
								// cancel
								
								break;
							default:
								break;
							}
							
						}
					});
					fragment.setArguments(bundle);
					fragment.show(activity.getSupportFragmentManager(), "list_dialog");
				}	
			});
		}
	}
	/**
	 * The caller picks which view gets the listener. The menu opens only for sent or received
	 * messages.
	 */
	protected void bindLongClick(View view) {
	
		if (interactive) {
			view.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (STATE_RECEIVED == status || STATE_SENT == status) {
						ListDialogFragment fragment = new ListDialogFragment();
						Bundle bundle = new Bundle();
						bundle.putString("title", Utils.getString(R.string.select_one));
						bundle.putStringArray("items", getMenuItems());
						bundle.putSerializable("listener", new SimpleOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onMenuItemSelected(which);
							}
						});
						fragment.setRetainInstance(true);
						fragment.setArguments(bundle);
						fragment.show(activity.getSupportFragmentManager(), "list_dialog");
					}
					// Returning false leaves the long-click event unconsumed.
					return false;
				}
			});
		}
	}
	
	protected void refreshReadCount() {
		// Reads the count from the database. It is only reached through the receiver, which only
		// the right layout registers, so readCountView is set by then.
		readCount = dbManager.getMessageReadCount(messageId);
		showReadCount();
	}
	
	/**
	 * Changes the status in memory and in the database, then broadcasts it. This row and any other
	 * row with the same messageId handle that broadcast in onStatusUpdate().
	 */
	protected void setStatus(int newStatus) {
		status = newStatus;
		dbManager.updateStatus(messageId, newStatus);
		Intent intent = new Intent("wt.INTER_MESSAGE_UPDATE_STATUS_" + messageId);
		intent.putExtra("status", newStatus);
		broadcastManager.sendBroadcast(intent);
	}

}
