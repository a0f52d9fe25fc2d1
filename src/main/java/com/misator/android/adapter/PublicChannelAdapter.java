/*
 * Shows one page of up to six public talk channels as grid cells. The constructor reads all such
 * channels and copies the slice for the given page. getView builds each cell with the channel
 * title and tags the cell with the channel id.
 */
package com.misator.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misator.android.WttApp;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.ict.android.R;

import java.util.ArrayList;
import java.util.List;

public class PublicChannelAdapter extends BaseAdapter {
	private final FragmentActivity activity;
	private List<ChannelItem> channels;

	public PublicChannelAdapter(FragmentActivity activity, int currentPage) {
		this.activity = activity;

		List<ChannelItem> allChannels = new ChannelDbManager(activity).getChannelsByType(ChannelItem.TYPE_TALK_PUBLIC);

		channels = new ArrayList<ChannelItem>();
		// Page 2 covers indices 12 to 17. With 14 channels it holds only 12 and 13, and a page
		// past the end is empty.
		int startIndex = currentPage * 6;
		for (int i = startIndex; i < startIndex + 6 && i < allChannels.size(); i++) {
			channels.add(allChannels.get(i));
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelItem channel = getChannel(position);
		// A fresh cell is inflated on every call, so the default-channel background set below
		// never carries over to another channel's cell.
		convertView = LayoutInflater.from(activity).inflate(R.layout.view_channel_group_grid_item, parent, false);
		((TextView) convertView.findViewById(R.id.channel_title)).setText(channel.title);
		convertView.setTag(channel.id);

		// set default public channel background
		if (((WttApp) WttApp.getInstance()).defaultChannelId.equals(channel.id)) {
            convertView.setBackgroundResource(R.drawable.public_channel_adapter);
        }
		return convertView;
	}
}
