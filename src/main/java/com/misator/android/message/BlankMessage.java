/*
 * Placeholder row that inflates a fixed blank layout. It parses no data, registers no receivers,
 * never resends and has no copy text.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.misator.ict.android.R;

public class BlankMessage extends BaseMessage {

	public BlankMessage(FragmentActivity activity) {
		super(activity);
	}
	@Override
	public View createView() {
		// Replaces the base view building, so no layout choice, location binding or send step
		// happens here.
		return LayoutInflater.from(activity).inflate(R.layout.inc_message_blank, null, false);
		
	}

	@Override
	public void resend() {
		// Blank Message not resendable
	}
	@Override
	protected String getPreviewText() {
		return null;
	}
	@Override
	protected boolean isCopyable() {
		return false;
	}

}
