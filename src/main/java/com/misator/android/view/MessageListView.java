/*
 * List that loads older messages when the user scrolls to the top. On reaching row 0 during a
 * scroll, it has a MessageAdapter load more rows and keeps the same row in view. It then gives the
 * listener the oldest message timestamp.
 */
package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.misator.android.adapter.MessageAdapter;
import com.misator.android.message.Message;

public class MessageListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnScrollUpListener {
		void onScrollUp(long oldestTime);
	}

	protected OnScrollUpListener onScrollUpListener;
	/**
	 * Starts idle, so scroll callbacks from layout or setSelection before the user scrolls are
	 * ignored.
	 */
	protected int scrollState = SCROLL_STATE_IDLE;
	/**
	 * Item count at the last top load; a load is not repeated until the count changes, e.g.
	 * reaching the top with 20 items fires once and again only after the count moves.
	 */
	protected int lastTopCount = 0;

	public MessageListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnScrollUpListener(OnScrollUpListener listener) {
		onScrollUpListener = listener;
		// Reset so a new listener can fire even with an unchanged count.
		lastTopCount = 0;
	}

	public boolean isScrolledToBottom() {
		// An empty list counts as scrolled to the bottom.
		return getCount() == 0 || getLastVisiblePosition() >= getCount() - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onScrollUpListener == null || scrollState == SCROLL_STATE_IDLE || firstVisibleItem != 0
				|| totalItemCount == lastTopCount) {
			return;
		}
		lastTopCount = totalItemCount;
		ListAdapter adapter = getAdapter();
		if (adapter instanceof MessageAdapter) {
			((MessageAdapter) adapter).loadMore();
			((MessageAdapter) adapter).notifyDataSetChanged();
			// Rows added above shift positions: with 20 rows before and 35 after, selecting 15
			// keeps the old top row in view.
			setSelection(adapter.getCount() - totalItemCount);
		}
		onScrollUpListener.onScrollUp(getOldestTime());
	}

	/**
	 * First message in adapter order with a positive timestamp; with none, the current time.
	 */
	protected long getOldestTime() {
		ListAdapter adapter = getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Message && ((Message) item).timestamp > 0) {
				return ((Message) item).timestamp;
			}
		}
		return System.currentTimeMillis();
	}
}
