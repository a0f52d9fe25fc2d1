/*
 * Lists a channel's members from the member database, filtered by an optional keyword and capped
 * by a row limit that grows in pages of 24. reloadMembers re-reads the list with the current
 * keyword and limit. setSearchKeyword and loadMore only change those inputs, so they take effect
 * on the next reload. Each row shows a name, position text and a rounded thumbnail. Tapping the
 * thumbnail or the free-call button sends a local broadcast carrying the member's id and name.
 */
package com.misator.android.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valravio.library.util.Utils;
import com.misator.android.db.MemberDbManager;
import com.misator.android.item.MemberItem;
import com.misator.android.page.MemberPage;
import com.misator.android.view.MemberItemView;
import com.misator.ict.android.R;

import java.util.List;

public class PrivateChannelAdapter extends BaseAdapter {
	// fields are filled in by PrivateChannelAdapter$ViewHolder$$ViewInjector
	static class ViewHolder {
		protected TextView nameView;
		protected TextView positionView;
		protected ImageView thumbnailView;
		protected TextView freeCallButton;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	protected FragmentActivity activity;
	private List<MemberItem> members;
	private String channelId;
	private String searchKeyword;
	private final int pageSize = 24;
	private int memberLimit = 0;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	public PrivateChannelAdapter(FragmentActivity activity, String channelId) {
		this.activity = activity;
		this.channelId = channelId;
		this.searchKeyword = null;
		this.memberLimit = pageSize;

		imageLoader = ImageLoader.getInstance();
		displayOptions = Utils.createRoundedImageOptionsFromDimen(R.dimen.member_thumbnail);

		reloadMembers();
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return getMember(position);
	}

	public MemberItem getMember(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSearchKeyword(String keyword) {
		// An empty keyword is stored as null, so "" and null both mean no filter; any other value
		// is kept as given.
		this.searchKeyword = (keyword == null || !keyword.isEmpty()) ? keyword : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberItem member = getMember(position);

		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_member, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}


		// Splits at the first " (": "X (Y)" becomes "X" and "(Y)", and the second part gets its
		// "(" back. Without that marker the position text is cleared, so a recycled row shows no
		// stale text.
		String[] name = member.name.split(" \\(", 2);
		viewHolder.nameView.setText(name[0]);
		if (name.length == 2) {
			viewHolder.positionView.setText("(" + name[1]);
		}
		else {
			viewHolder.positionView.setText("");
		}
		imageLoader.displayImage(member.getThumbnail(), viewHolder.thumbnailView, displayOptions);


		// One bundle serves as the tag of both buttons, so both broadcasts carry the same member
		// id and name.
		Bundle bundle = new Bundle();

		bundle.putString("member_id", member.id);
		bundle.putString("member_name", member.name);
		viewHolder.thumbnailView.setTag(bundle);
		viewHolder.thumbnailView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle bundle = (Bundle) view.getTag();
				Intent intent = new Intent("wt.SHOW_MEMBER_PROFILE_FRAGMENT");
				intent.putExtras(bundle);
				intent.putExtra("no_chat_button", false);
				LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
			}
		});

		viewHolder.freeCallButton.setTag(bundle);
		viewHolder.freeCallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle bundle = (Bundle) view.getTag();
				Intent intent = new Intent("wt.CALLING_NEW_CALL");
				intent.putExtras(bundle);
				// sendBroadcastSync runs the receivers before onClick returns, while the profile
				// broadcast above is queued.
				LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
			}
		});

		// The row layout's root must be a MemberItemView and the activity a MemberPage, or these
		// casts throw.
		MemberItemView memberItem = (MemberItemView) convertView;
		memberItem.bindMember((MemberPage) activity, member.id);
		return convertView;
	}

	public void loadMore() {
		memberLimit += pageSize;
	}

	public void reloadMembers() {
		// The row limit is passed as a string.
		members = new MemberDbManager(activity).getMembersInChannel(channelId, searchKeyword, String.valueOf(memberLimit));
	}
}
