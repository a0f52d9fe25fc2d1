/*
 * Wires the setting and call views of SettingButtonList's layout to its onSettingClick and
 * onCallClick methods. No fields are bound, so reset has nothing to clear.
 */
package com.misator.android.view;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

import com.misator.ict.android.R;

public class SettingButtonList$$ViewInjector<T extends SettingButtonList> implements Injector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.zeeya_settings_setting, "method 'onSettingClick'");
    // ButterKnife's debouncing listener ignores clicks that follow too closely on one another, so
    // a quick double tap starts one page.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onSettingClick();
      }
    });
    view = finder.findRequiredView(source, R.id.zeeya_settings_call, "method 'onCallClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onCallClick();
      }
    });
  }

  @Override public void reset(T target) {
  }
}
