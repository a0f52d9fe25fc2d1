/*
 * Status bar with a label, a title and a connection line. refresh writes CoreApp's socket state
 * into the info view: an online count if one was set, otherwise connected, connecting or
 * disconnected. start runs refresh every second until the view is detached.
 */
package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravio.core.CoreApp;
import com.misator.ict.android.R;

public class StatusBarView extends LinearLayout {

	protected TextView labelView;
	protected TextView titleView;
	protected TextView infoView;
	/**
	 * -1 means no count is known, and plain connected text is shown.
	 */
	protected int onlineCount = -1;

	protected Runnable ticker = new Runnable() {
		@Override
		public void run() {
			refresh();
			// Reposts itself on the view, so the loop stops only through removeCallbacks.
			postDelayed(this, 1000);
		}
	};

	public StatusBarView(Context context) {
		super(context);
		init();
	}

	public StatusBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.view_status_bar, this, true);
		labelView = (TextView) findViewById(R.id.statusbar_label);
		titleView = (TextView) findViewById(R.id.statusbar_title);
		infoView = (TextView) findViewById(R.id.statusbar_info);
	}

	public void setTitle(String label, String title) {
		labelView.setText(label);
		titleView.setText(title);
	}

	/**
	 * Writes the same two views as setTitle.
	 */
	public void setInfo(String label, String title) {
		setTitle(label, title);
	}

	public void setOnlineCount(int count) {
		onlineCount = count;
		refresh();
	}

	public void refresh() {
		// Skipped in the layout editor, where CoreApp is not read.
		if (isInEditMode()) {
			return;
		}
		CoreApp app = CoreApp.getInstance();
		if (app.isSocketConnected()) {
			infoView.setText(onlineCount < 0 ? getContext().getString(R.string.statusbar_connected)
					: getContext().getString(R.string.statusbar_online_count, onlineCount));
		} else {
			infoView.setText(app.connecting ? R.string.statusbar_connecting : R.string.statusbar_disconnected);
		}
	}

	public void update() {
		refresh();
	}

	public void start() {
		// Removing first keeps repeated start calls from running two loops.
		removeCallbacks(ticker);
		post(ticker);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(ticker);
		super.onDetachedFromWindow();
	}
}
