/*
 * Binds the left arrow, right arrow and pager of a PublicChannelGridView from its inflated layout
 * into the target's fields, and clears them on reset. Each lookup is required, so inject must run
 * after the layout holding those ids is inflated.
 */
package com.misator.android.view;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.ict.android.R;

public class PublicChannelGridView$$ViewInjector<T extends PublicChannelGridView> implements Injector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.arrow_left, "field 'leftArrow'");
    target.leftArrow = finder.castView(view, R.id.arrow_left, "field 'leftArrow'");
    view = finder.findRequiredView(source, R.id.arrow_right, "field 'rightArrow'");
    target.rightArrow = finder.castView(view, R.id.arrow_right, "field 'rightArrow'");
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
  }

  /**
   * Nulls the same three fields inject set, so the target keeps no views afterwards.
   */
  @Override public void reset(T target) {
    target.leftArrow = null;
    target.rightArrow = null;
    target.pager = null;
  }
}
