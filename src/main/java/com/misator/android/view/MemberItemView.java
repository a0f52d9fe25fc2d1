/*
 * Row that records to a member's channel while pressed. Once bound to a MemberPage, a press starts
 * recording on the channel derived from the member id, and lifting or cancelling stops it.
 */
package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.misator.android.item.MemberItem;
import com.misator.android.page.MemberPage;

public class MemberItemView extends LinearLayout {

	protected MemberPage page;
	protected String memberId;

	public MemberItemView(Context context) {
		super(context);
	}

	public MemberItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bindMember(MemberPage page, String memberId) {
		this.page = page;
		this.memberId = memberId;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unbound rows behave as plain layouts.
		if (page == null) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			setPressed(true);
			page.startRecording(MemberItem.getChannelId(memberId));
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setPressed(false);
			page.stopRecording();
		}
		// Once bound, every event is consumed, so the row receives the whole gesture through UP.
		return true;
	}
}
