/*
 * Binds the channel spinner of ZeeyaChannelSpinnerView from its inflated layout into the target's
 * field and clears it on reset; the lookup is required, so a layout without that id fails at
 * injection.
 */
package com.misator.android.view;

import android.view.View;
import android.widget.Spinner;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.ict.android.R;

public class ZeeyaChannelSpinnerView$$ViewInjector<T extends ZeeyaChannelSpinnerView> implements Injector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.channel_spinner, "field 'channelSpinner'");
    target.channelSpinner = finder.castView(view, R.id.channel_spinner, "field 'channelSpinner'");
  }

  @Override public void reset(T target) {
    target.channelSpinner = null;
  }
}
