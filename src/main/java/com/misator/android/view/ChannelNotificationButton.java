/*
 * Toggles one channel's notification setting in Conf on each tap and shows a sound-on or silent
 * icon to match.
 */
package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.misator.android.Conf;

public class ChannelNotificationButton extends ImageButton implements View.OnClickListener {

	protected String channelId;

	public ChannelNotificationButton(Context context) {
		super(context);
	}

	public ChannelNotificationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Until this runs there is no click handler and no icon; Conf is read again for the icon after
	 * each change.
	 */
	public void setChannelId(String channelId) {
		this.channelId = channelId;
		setOnClickListener(this);
		showState();
	}

	@Override
	public void onClick(View v) {
		Conf.setNotificationEnabled(channelId, !Conf.isNotificationEnabled(channelId));
		showState();
	}

	protected void showState() {
		setImageResource(Conf.isNotificationEnabled(channelId)
				? android.R.drawable.ic_lock_silent_mode_off : android.R.drawable.ic_lock_silent_mode);
	}
}
