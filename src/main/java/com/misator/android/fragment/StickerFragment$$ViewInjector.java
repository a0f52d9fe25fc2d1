/*
 * Binds a StickerFragment's sticker grid and its sticker-set tab bar to views found by id in the
 * inflated layout, and nulls both again on reset. findRequiredView makes a layout without either
 * id fail during injection.
 */
package com.misator.android.fragment;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.ict.android.R;

public class StickerFragment$$ViewInjector<T extends StickerFragment>
  implements Injector<T>
{
  @Override
  public void inject(Finder finder, T target, Object source)
  {
    target.stickerGrid = finder.castView(finder.findRequiredView(source, R.id.sticker_grid, "field 'stickerGrid'"), R.id.sticker_grid, "field 'stickerGrid'");
    target.stickerSetBar = finder.castView(finder.findRequiredView(source, R.id.stickerset_bar, "field 'stickerSetBar'"), R.id.stickerset_bar, "field 'stickerSetBar'");
  }

  @Override
  public void reset(T target)
  {
    target.stickerGrid = null;
    target.stickerSetBar = null;
  }
}
