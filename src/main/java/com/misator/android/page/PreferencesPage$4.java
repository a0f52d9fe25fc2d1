package com.misator.android.page;

import android.content.DialogInterface;
import android.content.Intent;

import com.misator.android.Conf;

class PreferencesPage$4 implements DialogInterface.OnClickListener{
  final PreferencesPage page;

  PreferencesPage$4(PreferencesPage page){
    this.page = page;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // go back to login page
    page.app.initSubsystems();
    Conf.setPrefBoolean("goto_loginpage", true);

    page.setResult(PreferencesPage.RESULT_OK, new Intent());

    page.finishAllPages();

    page.startNewPage(LoginPage.class);
  }
}
