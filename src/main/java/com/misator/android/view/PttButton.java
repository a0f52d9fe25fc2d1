/*
 * Main button for push-to-talk. With a talk listener set, a press calls onTalkStart, and a release
 * or cancel calls onTalkEnd. activate and deactivate switch the background and label between the
 * talking and hold-to-talk looks.
 */
package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valravio.library.listener.OnTalkListener;
import com.misator.ict.android.R;

public class PttButton extends MainButton {

	protected OnTalkListener onTalkListener;

	public PttButton(Context context) {
		super(context);
	}

	public PttButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTalkListener(OnTalkListener listener) {
		onTalkListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (onTalkListener == null) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			onTalkListener.onTalkStart();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			onTalkListener.onTalkEnd();
		}
		// Consuming the press keeps the UP or CANCEL coming to this view.
		return true;
	}

	public void activate() {
		setBackgroundResource(android.R.color.holo_red_light);
		label.setText(R.string.ptt_talking);
	}

	public void deactivate() {
		setBackgroundResource(android.R.color.holo_blue_dark);
		label.setText(R.string.ptt_hold_to_talk);
	}

	@Override
	protected void setIconAndLabel() {
		icon.setImageResource(android.R.drawable.ic_btn_speak_now);
		deactivate();
	}
}
