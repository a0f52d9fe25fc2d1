package com.misator.android.page;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Response;
import com.valravio.core.networking.HttpApiCallback;
import com.misator.android.view.SimpleAlertDialog;
import com.misator.ict.android.R;

class PreferencesPage$ChangePasswordDialog$3 extends HttpApiCallback{
  final PreferencesPage$ChangePasswordDialog dialog;


  PreferencesPage$ChangePasswordDialog$3(PreferencesPage$ChangePasswordDialog dialog){
    this.dialog = dialog;
  }

  @Override
  public void onResultOK(JsonObject result) {
    // Success shows a confirmation and closes the dialog.
    new SimpleAlertDialog(dialog.page, R.string.change_password_success);
    dialog.dialog.dismiss();
  }

  @Override
  public void onCompleted(Exception error, Response<JsonObject> result) {
    // These are set before super.onCompleted so they are in place when it runs. An invalid
    // parameter result is reported as a wrong current password, and the dialog stays open for a
    // retry.
    setActivity(dialog.page);
    setIgnoreFinishActivity(true);
    super.onCompleted(error, result);
    if (getProcessResult() == HttpApiCallback.RESULT_INVALID_PARAMETER) {
      new SimpleAlertDialog(dialog.page, R.string.error, R.string.wrong_current_password_try_again);
    }
  }
}
