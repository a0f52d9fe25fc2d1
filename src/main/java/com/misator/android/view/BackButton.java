/*
 * Image button that finishes its page when tapped; setPage must be called first, as it also
 * installs the click handler.
 */
package com.misator.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class BackButton extends ImageButton implements View.OnClickListener {

	protected Activity page;

	public BackButton(Context context) {
		super(context);
		setImageResource(android.R.drawable.ic_menu_revert);
	}

	public BackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// From XML the default icon is set only when the layout gave none.
		if (getDrawable() == null) {
			setImageResource(android.R.drawable.ic_menu_revert);
		}
	}

	public void setPage(Activity page) {
		this.page = page;
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		page.finish();
	}
}
