/*
 * Base of a vertical, centred button holding an icon and a label inflated from view_main_button.
 */
package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misator.ict.android.R;

public abstract class MainButton extends LinearLayout {

	protected ImageView icon;
	protected TextView label;

	public MainButton(Context context) {
		super(context);
		init();
	}

	public MainButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * setIconAndLabel runs from the constructor, before subclass field initializers, so subclasses
	 * may use only icon and label there.
	 */
	protected void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(getContext()).inflate(R.layout.view_main_button, this, true);
		icon = (ImageView) findViewById(R.id.main_button_icon);
		label = (TextView) findViewById(R.id.main_button_label);
		setIconAndLabel();
	}

	protected abstract void setIconAndLabel();
}
