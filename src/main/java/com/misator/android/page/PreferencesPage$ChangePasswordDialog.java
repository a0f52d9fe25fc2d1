package com.misator.android.page;

import android.app.Dialog;
import android.text.Editable;
import android.widget.EditText;

import com.koushikdutta.ion.Ion;
import com.misator.android.ServerApi;
import com.misator.ict.android.R;

/**
 * A dialog with three password fields that its constructor builds and shows, so callers need not
 * keep the instance.
 */
class PreferencesPage$ChangePasswordDialog {
  final PreferencesPage page;

  Dialog dialog;
  Editable currentPassword;
  Editable newPassword;
  Editable repeatPassword;

  public PreferencesPage$ChangePasswordDialog(final PreferencesPage page) {
    this.page = page;

    dialog = new Dialog(page);
    dialog.setContentView(R.layout.dialog_change_password);
    dialog.setTitle(R.string.change_password);

    // These are the live Editable contents of the fields, so validation and changePassword read
    // what is typed at click time.
    currentPassword = ((EditText)dialog.findViewById(R.id.changepassword_current)).getText();
    newPassword = ((EditText)dialog.findViewById(R.id.changepassword_new)).getText();
    repeatPassword = ((EditText)dialog.findViewById(R.id.changepassword_repeat)).getText();

    (dialog.findViewById(R.id.changepassword_cancel)).setOnClickListener(new PreferencesPage$ChangePasswordDialog$1(this,page));

    (dialog.findViewById(R.id.changepassword_ok)).setOnClickListener(new PreferencesPage$ChangePasswordDialog$2(this,page));

    dialog.show();
  }

  /**
   * Posts the pass key and both passwords as text to the change_password endpoint. The callback
   * shows success or an error.
   */
  final void changePassword() {
    Ion.with(page)
      .load(ServerApi.getApiUrl() + "/v1/me/change_password")
      .addQuery("pass_key", page.app.getPassKey())
      .setBodyParameter("current_password", currentPassword.toString())
      .setBodyParameter("new_password", newPassword.toString())
      .asJsonObject()
      .withResponse()
      .setCallback(new PreferencesPage$ChangePasswordDialog$3(this));
  }
}
