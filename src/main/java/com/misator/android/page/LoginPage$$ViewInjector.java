/*
 * Binds the login page's views from its layout and wires its click handling. inject looks up each
 * required view by id and casts it into the matching page field. For the remember-me and login
 * views it also attaches a debounced click listener that calls back into the page. reset clears
 * the same four fields.
 */
package com.misator.android.page;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.misator.ict.android.R;

public class LoginPage$$ViewInjector<T extends LoginPage>
  implements ButterKnife.Injector<T>
{
  @Override
  public void inject(ButterKnife.Finder finder, final T page, Object source)
  {
    page.usernameField = finder.castView(finder.findRequiredView(source, R.id.login_username, "field 'usernameField'"), R.id.login_username, "field 'usernameField'");
    page.passwordField = finder.castView(finder.findRequiredView(source, R.id.login_password, "field 'passwordField'"), R.id.login_password, "field 'passwordField'");
    // One lookup serves both the field and the click listener, so the description names both and
    // appears in the error ButterKnife raises if the id is missing from the layout.
    View view = finder.findRequiredView(source, R.id.login_remember_me, "field 'rememberMeCheckBox' and method 'onRememberMeClick'");
    page.rememberMeCheckBox = finder.castView(view, R.id.login_remember_me, "field 'rememberMeCheckBox'");
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View clickedView)
      {
        page.toggleRememberMe();
      }
    });
    view = finder.findRequiredView(source, R.id.login_button, "field 'loginButton' and method 'onLoginClick'");
    page.loginButton = finder.castView(view, R.id.login_button, "field 'loginButton'");
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View clickedView)
      {
        page.onLoginClick(clickedView);
      }
    });
  }
  
  /**
   * Nulls every view reference that inject set, so the page stops holding views after unbinding.
   */
  public void reset(T page)
  {
    page.usernameField = null;
    page.passwordField = null;
    page.rememberMeCheckBox = null;
    page.loginButton = null;
  }
}
