/*
 * Shows a channel's messages as list rows, read from the message database up to a limit that grows
 * in steps of 25. reloadMessages fetches the current batch. On the UI thread it hides the old
 * messages, swaps in the new list and notifies the view. loadMore widens the limit and reloads.
 * Each message builds its own row view.
 */
package com.misator.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.misator.android.db.MessageDbManager;
import com.misator.android.message.BaseMessage;
import com.misator.android.message.BlankMessage;
import com.misator.android.message.DateSeparatorMessage;
import com.misator.android.message.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
	protected FragmentActivity activity;
	private List<Message> messages;
	private int messageLimit;
	private String channelId;

	public MessageAdapter(FragmentActivity activity, String channelId) {
		this.activity = activity;
		this.channelId = channelId;
		this.messages = new ArrayList<Message>();
		this.messageLimit = 25;
		reloadMessages();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	public Message getMessage(int position) {
		return messages.get(position);
	}

	/**
	 * Ids are chosen in this order: the message id parsed as hex from index 24 on (a tail of "1f"
	 * gives 31), a date separator's timestamp, 0 for a blank message, and otherwise the position.
	 * Parsing throws if the id is shorter than 24 characters or its tail is not hex of at most 16
	 * digits.
	 */
	@Override
	public long getItemId(int position) {
		final Message message = messages.get(position);
		if (message.messageId != null) {
			return Long.parseLong(message.messageId.substring(24), 16);
		}
		else if (message instanceof DateSeparatorMessage) {
			return message.timestamp;
		}
		else if (message instanceof BlankMessage) {
			return 0;
		}
		else {
			return position;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// return new view
		return position > messages.size() - 1
			? new BlankMessage(activity).createView()
			: getMessage(position).createView();
	}

	public void loadMore() {
		messageLimit += 25;
		reloadMessages();
	}

	/**
	 * Only BaseMessage instances receive onHide, and it is called with null.
	 */
	protected void releaseMessages() {
		for (final Message message : messages) {
			if (message instanceof BaseMessage) {
				((BaseMessage) message).onHide(null);
			}
		}
	}

	public void reloadMessages() {
		// Loads on the calling thread; the list view reads the list on the UI thread, so there the
		// old messages get onHide and the list is swapped right before it is notified. On the UI
		// thread runOnUiThread runs at once.
		final List<Message> loaded = new MessageDbManager(activity).getMessagesInChannel(channelId, messageLimit);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				releaseMessages();
				messages = loaded;
				notifyDataSetChanged();
			}
		});
	}
}
