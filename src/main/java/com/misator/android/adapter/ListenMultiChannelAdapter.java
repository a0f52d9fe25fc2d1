/*
 * Lists public talk channels from the channel database, with a follow toggle on each row. The
 * constructor loads and sorts the list at once. getView inflates or recycles a row and fills it
 * from the channel at that position. It also wires a click that flips the channel's follow flag,
 * writes the flag to the database and swaps the icon. The list is re-read only by loadChannels,
 * and a toggle leaves the row order as it is.
 */
package com.misator.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.ict.android.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListenMultiChannelAdapter extends BaseAdapter {
	// fields are filled in by ListenMultiChannelAdapter$ViewHolder$$ViewInjector
	static class ViewHolder {
		protected TextView channelName;
		protected ImageView followImage;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	protected Context context;
	protected List<ChannelItem> channels;
	protected ChannelDbManager channelDbManager;

	public ListenMultiChannelAdapter(Context context) {
		this.context = context;
		channelDbManager = new ChannelDbManager(context);
		loadChannels();
	}

	/**
	 * Replaces and re-sorts the list but does not notify the list view, so rows change only after
	 * notifyDataSetChanged is called.
	 */
	public void loadChannels() {
		channels = channelDbManager.getChannelsByType(ChannelItem.TYPE_TALK_PUBLIC);
		Collections.sort(channels, new SortByListenComparator());
	}

	class SortByListenComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((ChannelItem) lhs, (ChannelItem) rhs);
		}

		/**
		 * Followed channels come before unfollowed ones, and lower numbers come first within each
		 * group. For example, a followed channel 7 sorts before an unfollowed channel 2, and a
		 * followed 3 sorts before a followed 7.
		 */
		public int compareItems(final ChannelItem a, final ChannelItem b) {
			// sort by following channels firstly
			if (a.follow && !b.follow) return -1;
			else if (!a.follow && b.follow) return 1;
			else return a.getNumber() - b.getNumber();
		}
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	public ChannelItem getChannel(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The channel number serves as the row id.
		return getChannel(position).getNumber();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_listen_multi_channel, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}

		ChannelItem channel = getChannel(position);
		viewHolder.channelName.setText(channel.title);
		updateFollowIcon(viewHolder.followImage, channel.follow);
		// The channel rides on the button's tag, so the listener reads whichever channel the
		// recycled row shows now.
		viewHolder.followImage.setTag(channel);
		viewHolder.followImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChannelItem channel = (ChannelItem) view.getTag();
				// Flips the flag on the item held in the list, so later binds show the new state
				// without a reload.
				channel.follow = !channel.follow;
				channelDbManager.updateFollow(channel.id, channel.follow);
				updateFollowIcon((ImageView) view, channel.follow);
			}
		});

		return convertView;
	}

	protected void updateFollowIcon(ImageView v, boolean follow) {
		if (follow) v.setImageResource(R.drawable.ic_follow_on);
		else v.setImageResource(R.drawable.ic_follow_off);
	}
}
