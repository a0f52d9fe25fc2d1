package com.misator.android.page;

import android.view.View;

import com.misator.android.view.SimpleAlertDialog;
import com.misator.ict.android.R;

class PreferencesPage$ChangePasswordDialog$2 implements View.OnClickListener{
  final PreferencesPage$ChangePasswordDialog dialog;
  final PreferencesPage page;


  PreferencesPage$ChangePasswordDialog$2(PreferencesPage$ChangePasswordDialog dialog, PreferencesPage page){
    this.dialog = dialog;
    this.page = page;
  }

  @Override
  public void onClick(View view) {
    // Checks run in order and stop at the first failure: any blank field, then new and repeat
    // differing, then new too short. Only when all pass is the request sent.
    if (dialog.currentPassword.toString().length() == 0 || dialog.newPassword.length() == 0 || dialog.repeatPassword.toString().length() == 0) {
      new SimpleAlertDialog(dialog.page, R.string.error, R.string.field_cannot_be_blank);
    } else if (!dialog.newPassword.toString().equals(dialog.repeatPassword.toString())) {
      new SimpleAlertDialog(dialog.page, R.string.error, R.string.same_new_confirm_password);
    } else if (dialog.newPassword.toString().length() < 6) {
      // A length of 6 passes, while 5 shows this error.
      new SimpleAlertDialog(dialog.page, R.string.error, R.string.password_must_longerthan_6);
    } else {
      dialog.changePassword();
    }
  }
}
