/*
 * Binds the thumbnail, name and publisher views of a StickerSetAdapter.ViewHolder: inject finds
 * each by id in the source, casts it and stores it, and reset nulls all three.
 */
package com.misator.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.android.adapter.StickerSetAdapter.ViewHolder;
import com.misator.ict.android.R;

public class StickerSetAdapter$ViewHolder$$ViewInjector<T extends ViewHolder> implements Injector<T> {
    @Override
    public void reset(T target) {
        target.thumbnail = null;
        target.name = null;
        target.publisher = null;
    }


  @Override
  public void inject(Finder finder, final T target, Object source) {
    // Each lookup fails when the id is missing from the layout, and the quoted field name labels
    // that failure.
    target.thumbnail = finder.<ImageView>castView(finder.findRequiredView(source, R.id.stickerset_thumbnail, "field 'thumbnail'"), R.id.stickerset_thumbnail, "field 'thumbnail'");
    target.name = finder.<TextView>castView(finder.findRequiredView(source, R.id.stickerset_name, "field 'name'"), R.id.stickerset_name, "field 'name'");
    target.publisher = finder.<TextView>castView(finder.findRequiredView(source, R.id.stickerset_publisher, "field 'publisher'"), R.id.stickerset_publisher, "field 'publisher'");
  }
}
