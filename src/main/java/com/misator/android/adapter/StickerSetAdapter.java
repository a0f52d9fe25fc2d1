/*
 * Lists sticker sets, each row showing a name, a publisher and a thumbnail loaded by the shared
 * image loader. The adapter starts empty and grows only through addStickerSets, which appends the
 * items parsed from a JSON object's data array.
 */
package com.misator.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.misator.android.item.StickerSetItem;
import com.misator.ict.android.R;

import java.util.ArrayList;

public class StickerSetAdapter extends BaseAdapter {
	// fields are filled in by StickerSetAdapter$ViewHolder$$ViewInjector
	static class ViewHolder {
		protected ImageView thumbnail;
		protected TextView name;
		protected TextView publisher;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	private static final ImageLoader imageLoader = ImageLoader.getInstance();

	protected Context context;
	private ArrayList<StickerSetItem> stickerSets;

	public StickerSetAdapter(Context context) {
		this.context = context;
		this.stickerSets = new ArrayList<StickerSetItem>();
	}

	@Override
	public int getCount() {
		return stickerSets.size();
	}

	@Override
	public Object getItem(int position) {
		return getStickerSet(position);
	}

	public StickerSetItem getStickerSet(int position) {
		return stickerSets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_stickerset, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}

		StickerSetItem stickerSet = getStickerSet(position);

		viewHolder.name.setText(stickerSet.name);
		viewHolder.publisher.setText(stickerSet.publisher);
		// No display options are passed, so the loader's defaults apply.
		imageLoader.displayImage(stickerSet.getThumbnailUrl(), viewHolder.thumbnail);

		return convertView;
	}

	/**
	 * Appends and never replaces, so calling twice with the same JSON duplicates rows. Errors,
	 * including a missing data array, are printed and swallowed, and items parsed before the error
	 * stay. The list view is not notified here and updates only after notifyDataSetChanged.
	 */
	public void addStickerSets(JsonObject json) {
		try {
			for (JsonElement data : json.getAsJsonArray("data")) {
				stickerSets.add(StickerSetItem.fromJson(data));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
