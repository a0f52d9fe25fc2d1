/*
 * Image button paired with a text field. When the field has text, it shows a send icon and acts as
 * a normal button. When the field is empty, it shows a microphone and acts as push-to-talk,
 * calling the talk listener on press and release. Each text change resets the icon through
 * showIdle.
 */
package com.misator.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageButton;

import com.valravio.library.impl.TextWatcherImpl;
import com.valravio.library.listener.OnTalkListener;

public class ActionButton extends ImageButton {

	protected EditText editText;
	protected OnTalkListener onTalkListener;
	protected boolean talkTouch = false;

	public ActionButton(Context context) {
		super(context);
		showIdle();
	}

	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		showIdle();
	}

	/**
	 * Each call adds another watcher; hasText always reads the latest bound field.
	 */
	public void setEditTextBinding(EditText editText) {
		this.editText = editText;
		editText.addTextChangedListener(new TextWatcherImpl() {
			@Override
			public void afterTextChanged(Editable s) {
				showIdle();
			}
		});
		showIdle();
	}

	public void setOnTalkListener(OnTalkListener listener) {
		onTalkListener = listener;
	}

	protected boolean hasText() {
		return editText != null && editText.getText().toString().trim().length() > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// The mode is fixed at ACTION_DOWN for the whole gesture, so typing during a hold
			// cannot turn a talk into a click midway.
			talkTouch = !hasText();
		}
		if (!talkTouch) {
			return super.onTouchEvent(event);
		}
		if (onTalkListener != null) {
			if (action == MotionEvent.ACTION_DOWN) {
				onTalkListener.onTalkStart();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				onTalkListener.onTalkEnd();
			}
		}
		// Talk gestures are consumed, so click listeners do not fire for them.
		return true;
	}

	/**
	 * Stays until showIdle restores the icon and clears the red filter.
	 */
	public void showTalking() {
		setImageResource(android.R.drawable.ic_btn_speak_now);
		setColorFilter(Color.RED);
	}

	public void showIdle() {
		setImageResource(hasText() ? android.R.drawable.ic_menu_send : android.R.drawable.ic_btn_speak_now);
		clearColorFilter();
	}
}
