package com.misator.android.page;

import android.content.DialogInterface;

import com.misator.android.Conf;

class PreferencesPage$2 implements DialogInterface.OnClickListener{
  final PreferencesPage page;

  PreferencesPage$2(PreferencesPage page){
    this.page = page;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Logout is confirmed. Setting goto_loginpage makes onResume close the page instead of
    // warning.
    page.app.initSubsystems();
    Conf.setPrefBoolean("goto_loginpage", true);
    page.finishAllPages();
  }
}
