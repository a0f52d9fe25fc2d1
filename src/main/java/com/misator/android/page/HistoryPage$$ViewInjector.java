/*
 * Binds views from a HistoryPage layout to the page's fields by layout id and clears them again.
 * inject finds each view through the Finder and casts it to its field's type, and reset nulls all
 * eight fields. It runs when the page calls ButterKnife.inject, so the fields are set before other
 * page code reads them.
 */
package com.misator.android.page;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.ict.android.R;

public class HistoryPage$$ViewInjector<T extends HistoryPage> implements Injector<T> {
	@Override
	public void inject(Finder finder, T target, Object source) {
		View view;
		// The description string names the field in the error raised when a required id is missing
		// from the layout.
		view = finder.findRequiredView(source, R.id.statusbar, "field 'statusBarView'");
		target.statusBarView = finder.castView(view, R.id.statusbar, "field 'statusBarView'");
		view = finder.findRequiredView(source, R.id.inputbar, "field 'inputBar'");
		target.inputBar = view;
		view = finder.findRequiredView(source, R.id.message_addon_btn, "field 'messageAddonButton'");
		target.messageAddonButton = finder.castView(view, R.id.message_addon_btn, "field 'messageAddonButton'");
		view = finder.findRequiredView(source, R.id.message_sticker_btn, "field 'messageStickerButton'");
		target.messageStickerButton = finder.castView(view, R.id.message_sticker_btn, "field 'messageStickerButton'");
		view = finder.findRequiredView(source, R.id.textfield, "field 'textField'");
		target.textField = finder.castView(view, R.id.textfield, "field 'textField'");
		view = finder.findRequiredView(source, R.id.action_btn, "field 'actionButton'");
		target.actionButton = finder.castView(view, R.id.action_btn, "field 'actionButton'");
		view = finder.findRequiredView(source, R.id.message_list, "field 'messageListView'");
		target.messageListView = finder.castView(view, R.id.message_list, "field 'messageListView'");
		// Only the volume seek bar is looked up as optional, so a layout without volume_seekbar
		// leaves the field null, and the page checks for null before using it.
		view = finder.findOptionalView(source, R.id.volume_seekbar, null);
		target.volumeSeekbar = finder.castView(view, R.id.volume_seekbar, "field 'volumeSeekbar'");
	}

	@Override
	public void reset(T target) {
		target.statusBarView = null;
		target.inputBar = null;
		target.messageAddonButton = null;
		target.messageStickerButton = null;
		target.textField = null;
		target.actionButton = null;
		target.messageListView = null;
		target.volumeSeekbar = null;
	}
}
