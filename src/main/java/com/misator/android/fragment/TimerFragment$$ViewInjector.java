/*
 * Binds the TimerFragment's elapsed-time TextView by id and nulls it on reset; a missing id fails
 * during injection.
 */
package com.misator.android.fragment;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.ict.android.R;

public class TimerFragment$$ViewInjector<T extends TimerFragment>
  implements Injector<T>
{
  @Override
  public void inject(Finder finder, T target, Object source)
  {
    target.timerText = finder.castView(finder.findRequiredView(source, R.id.timer, "field 'timer'"), R.id.timer, "field 'timer'");
  }

  @Override
  public void reset(T target)
  {
    target.timerText = null;
  }
}
