/*
 * Binds the two row views of a ListenMultiChannelAdapter.ViewHolder: inject finds each view by
 * resource id in the source, casts it to the field's type and stores it, and reset nulls both
 * fields so the holder no longer points at the views.
 */
package com.misator.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.android.adapter.ListenMultiChannelAdapter.ViewHolder;
import com.misator.ict.android.R;

public class ListenMultiChannelAdapter$ViewHolder$$ViewInjector<T extends ViewHolder> implements Injector<T> {
    @Override
    public void reset(T target) {
        target.channelName = null;
        target.followImage = null;
    }


  @Override
  public void inject(Finder finder, final T target, Object source) {
    // findRequiredView fails when the layout lacks the id, and the quoted field name labels that
    // failure.
    target.channelName = finder.<TextView>castView(finder.findRequiredView(source, R.id.channel_title, "field 'channelName'"), R.id.channel_title, "field 'channelName'");
    target.followImage = finder.<ImageView>castView(finder.findRequiredView(source, R.id.channel_follow, "field 'followImage'"), R.id.channel_follow, "field 'followImage'");
  }
}
