package com.misator.android.page;

import android.view.View;

class PreferencesPage$ChangePasswordDialog$1 implements View.OnClickListener{
  final PreferencesPage$ChangePasswordDialog dialog;
  final PreferencesPage page;


  PreferencesPage$ChangePasswordDialog$1(PreferencesPage$ChangePasswordDialog dialog, PreferencesPage page){
    this.dialog = dialog;
    this.page = page;
  }

  /**
   * The cancel button closes the dialog without sending anything; typed text is not cleared.
   */
  @Override
  public void onClick(View view) {
    dialog.dialog.dismiss();
  }
}
