/*
 * Shows sticker thumbnails stored under the app's files directory. The caller supplies sticker
 * ids, and getView turns each id into a local file URL. The shared image loader then displays it,
 * caching in memory and on disk and leaving the image unscaled.
 */
package com.misator.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.misator.android.WttApp;
import com.misator.ict.android.R;

import java.util.ArrayList;

public class StickerAdapter extends BaseAdapter {
	// fields are filled in by StickerAdapter$ViewHolder$$ViewInjector
	static class ViewHolder {
		protected ImageView stickerThumbnail;

		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	private static final ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.NONE)
			.build();

	protected FragmentActivity activity;
	private ArrayList<String> stickerIds;

	public StickerAdapter(FragmentActivity activity, ArrayList<String> stickerIds) {
		this.activity = activity;
		// The caller's list is kept as given, so changes the caller makes to it show after
		// notifyDataSetChanged.
		this.stickerIds = stickerIds;
	}

	@Override
	public int getCount() {
		return stickerIds.size();
	}

	@Override
	public Object getItem(int position) {
		return getStickerId(position);
	}

	public String getStickerId(int position) {
		return stickerIds.get(position);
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
			convertView = LayoutInflater.from(activity).inflate(R.layout.sticker_thumbnail, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}

		String stickerId = getStickerId(position);
		// The id is split on "_": "12_3" maps to .../sticker/12/thumbnail/3.png and "12_3_x" to
		// .../sticker/12/thumbnail/3_x.png. An id without "_" has no second part, so reading index
		// 1 throws. Parts after the third are ignored.
		String[] stickerInfo = stickerId.split("_");

		String stickerPath = "file://" + WttApp.getInstance().getFilesDir();

		stickerPath += "/sticker/"
				+ stickerInfo[0]
				+ "/thumbnail/"
				+ stickerInfo[1];
		if(stickerInfo.length == 3)
			stickerPath += "_" + stickerInfo[2];
		stickerPath += ".png";
		imageLoader.displayImage(stickerPath, viewHolder.stickerThumbnail, displayOptions);

		return convertView;
	}
}
