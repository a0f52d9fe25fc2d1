/*
 * Binds the one sticker thumbnail view of a StickerAdapter.ViewHolder by id, cast to ImageView;
 * reset clears it.
 */
package com.misator.android.adapter;

import android.widget.ImageView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.android.adapter.StickerAdapter.ViewHolder;
import com.misator.ict.android.R;

public class StickerAdapter$ViewHolder$$ViewInjector<T extends ViewHolder> implements Injector<T> {
    @Override
    public void reset(T target) {
        target.stickerThumbnail = null;
    }


  @Override
  public void inject(Finder finder, final T target, Object source) {
    // Fails if the layout lacks the id, and the quoted text names the field in that failure.
    target.stickerThumbnail = finder.<ImageView>castView(finder.findRequiredView(source, R.id.sticker_thumbnail, "field 'stickerThumbnail'"), R.id.sticker_thumbnail, "field 'stickerThumbnail'");
  }
}
