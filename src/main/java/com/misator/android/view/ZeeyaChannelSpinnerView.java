/*
 * Shows the public talk channels in a spinner that starts on the app's default channel. Choosing
 * an item makes it the talk channel, calls PcmPlayer.reset and sends local broadcasts for joining
 * the channel, the changed public channel and location sharing. All setup happens in the
 * two-argument constructor; the one-argument form inflates nothing.
 */
package com.misator.android.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.misator.android.Conf;
import com.misator.android.WttApp;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.media.PcmPlayer;
import com.misator.ict.android.R;

import java.util.List;

public class ZeeyaChannelSpinnerView extends LinearLayout {
	
	protected Spinner channelSpinner;
	
	public ZeeyaChannelSpinnerView(Context context) {
		super(context);
	}

	public ZeeyaChannelSpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_zeeya_channels, this, true);
		if(!isInEditMode()) {
			ButterKnife.inject(this);
			ChannelDbManager db = new ChannelDbManager(getContext());
			List<ChannelItem> channels = db.getChannelsByType(ChannelItem.TYPE_TALK_PUBLIC);
			// ArrayAdapter shows each channel by its toString text.
			channelSpinner.setAdapter(new ArrayAdapter<ChannelItem>(getContext(),
	                  android.R.layout.simple_list_item_1, channels));
			// Counts positions alongside the channels; if the default channel is null or absent,
			// no selection is set and the spinner stays on its first item.
			int index = 0;
			String channelId = ((WttApp) WttApp.getInstance()).defaultChannelId;
			for(ChannelItem channel : channels) {
				if(channel.id.equals(channelId)) {
					channelSpinner.setSelection(index);
					break;
				}
				index ++;
			}
			channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					ChannelItem channel = (ChannelItem)
							parent.getItemAtPosition(position);
					// The channel is stored before the join broadcast goes out, in the same order
					// as a long press in the channel grid, without the page rebuild or beep.
					Conf.setTalkChannel(channel.id);
					LocalBroadcastManager local = LocalBroadcastManager
							.getInstance(getContext());
					local.sendBroadcast(new Intent("wt.JOIN_TALK_CHANNEL"));
					PcmPlayer.reset();
					local.sendBroadcast(new Intent("wt.PUBLIC_CHANNEL_CHANGED"));
			        local.sendBroadcast(new Intent("wt.SHARE_LOCATION_CHANGE"));
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}
}
