/*
 * Binds the four row views of a PrivateChannelAdapter.ViewHolder: inject finds each one by id in
 * the source, casts it to its field's type and stores it, and reset sets all four back to null.
 */
package com.misator.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.android.adapter.PrivateChannelAdapter.ViewHolder;
import com.misator.ict.android.R;

public class PrivateChannelAdapter$ViewHolder$$ViewInjector<T extends ViewHolder> implements Injector<T> {
    @Override
    public void reset(T target) {
        target.nameView = null;
        target.positionView = null;
        target.thumbnailView = null;
        target.freeCallButton = null;
    }


  @Override
  public void inject(Finder finder, final T target, Object source) {
    // Each lookup fails if the id is missing from the inflated layout, and the quoted field name
    // labels that failure. The free-call button is cast to TextView, so its view in the layout
    // must be a TextView or a subclass of it.
    target.nameView = finder.<TextView>castView(finder.findRequiredView(source, R.id.member_name, "field 'nameView'"), R.id.member_name, "field 'nameView'");
    target.positionView = finder.<TextView>castView(finder.findRequiredView(source, R.id.member_position, "field 'positionView'"), R.id.member_position, "field 'positionView'");
    target.thumbnailView = finder.<ImageView>castView(finder.findRequiredView(source, R.id.member_thumbnail, "field 'thumbnailView'"), R.id.member_thumbnail, "field 'thumbnailView'");
    target.freeCallButton = finder.<TextView>castView(finder.findRequiredView(source, R.id.member_freecall, "field 'freeCallButton'"), R.id.member_freecall, "field 'freeCallButton'");
  }
}
