/*
 * Shows the settings screen built from an XML preference resource and sends clicks on its entries
 * to help, profile editing, password change and logout. While resumed it listens for the local
 * "wt.PASS_KEY_DISCARDED" broadcast. On that broadcast, or on resume with no pass key, it shows a
 * warning whose Ok button resets the app's subsystems, sets "goto_loginpage", finishes and opens
 * LoginPage. On pause it applies the saved audio and base-station preferences to the app object,
 * broadcasts a location-sharing change and asks the Bluetooth PTT device to connect. Password
 * change checks three fields locally, then posts them with the pass key through Ion, and a
 * callback reports the outcome.
 */
package com.misator.android.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.misator.android.Conf;
import com.misator.android.PttBluetooth;
import com.misator.android.ServerApi;
import com.misator.android.WttApp;
import com.misator.android.view.SimpleAlertDialog;
import com.misator.ict.android.R;
import com.valravio.core.networking.HttpApiCallback;
import com.valravio.library.util.NetworkUtils;

/**
 * Activity for setting preferences.
 */
@SuppressWarnings("deprecation")
public class PreferencesPage extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {
  private final String tag = "PreferencesPage";

  protected WttApp app;
  protected LocalBroadcastManager localBroadcastManager;
  protected BroadcastReceiver passKeyDiscardedReceiver;
  /**
   * Static and shared by every instance; a local broadcast with this action makes the registered
   * receiver show the pass-key warning.
   */
  protected static final IntentFilter passKeyDiscardedFilter = new IntentFilter("wt.PASS_KEY_DISCARDED");

  /**
   * The app and the receiver are created here, before onCreate runs; the receiver keeps a
   * reference to this page.
   */
  public PreferencesPage() {
    app = (WttApp)WttApp.getInstance();
    passKeyDiscardedReceiver = new PassKeyDiscardedReceiver(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set here and needed by onResume and onPause, which register, unregister and send through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    addPreferencesFromResource(R.xml.prefs);

    // The edit_profile and change_password lookups are unguarded, so the resource must declare
    // them. The logout, help and report_location calls below are wrapped so the resource may leave
    // those out.
    Preference editProfilePreference = findPreference("edit_profile");
    editProfilePreference.setOnPreferenceClickListener(this);

    try{ findPreference("logout").setOnPreferenceClickListener(this); } catch(NullPointerException e){}
    try{ findPreference("help").setOnPreferenceClickListener(this); } catch(Exception e){}

    // The version entry's summary shows the installed package's versionName.
    try{findPreference("version").setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName); } catch (PackageManager.NameNotFoundException e){e.printStackTrace();}
    findPreference("change_password").setOnPreferenceClickListener(this);
    try {findPreference("report_location").setOnPreferenceChangeListener(new ReportLocationChangeListener(this));}
    catch(NullPointerException e){}
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch(itemId) {
      case android.R.id.home:
        finish();
        break;
      default:
    }
    // Home finishes the page but the item is still passed on to the superclass.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    String key = preference.getKey();
    switch(key) {
      case "help":
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(R.string.help_msg_title);
        builder.setMessage(Html.fromHtml(getResources().getString(R.string.help_msg)));
        builder.setPositiveButton("Ok", null);
        builder.show();
        break;
      case "edit_profile":
        startActivity(new Intent(this, EditPartialProfilePage.class));
        break;
      case "change_password":
        // The constructor builds and shows the dialog itself, so no reference is kept here.
        new ChangePasswordDialog(this);
        break;
      case "logout":
        new AlertDialog.Builder(this)
          .setMessage(R.string.confirm_logout)
          .setPositiveButton(android.R.string.yes, new LogoutConfirmListener(this))
          .setNegativeButton(android.R.string.no, null)
          .show();
        break;
    }
    // Returns false for every key, so no click is reported to the preference framework as handled.
    return false;
  }

  /**
   * Stores the finish_all_page flag through Conf before finishing, so the flag is still there
   * after this activity is gone; only this activity is finished here.
   */
  protected void finishAllPages() {
    Conf.setPrefBoolean("finish_all_page", true);
    finish();
  }

  // Shows a warning that pass key has been discarded.
  protected void showPasskeyDiscardedWarning() {
    Log.w(tag, "onPasskeyDiscarded trigged");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Warning");
    // Not cancelable, so pressing Ok is the only way to close it, and Ok always leads to the login
    // page.
    builder.setCancelable(false);
    builder.setMessage("Loged in from other device");
    builder.setNeutralButton("Ok", new PassKeyDiscardedOkListener(this));
    builder.show();
  }

  protected void startNewPage(Class<?> page) {
    Log.w(tag, "startNewPage " + page.getSimpleName());
    startActivity(new Intent(this, page));
  }

  @Override
  protected void onPause() {
    // Cleared before super.onPause so the name no longer shows this page once it is leaving the
    // foreground.
    BasePage.currentPage = "";
    super.onPause();
    // Pairs with the register call in onResume, so the discarded-key warning can only appear while
    // this page is resumed.
    localBroadcastManager.unregisterReceiver(passKeyDiscardedReceiver);
    // Settings changed on this screen reach the app here; both default to false when never saved.
    app.setPlayAudioOutsideApp(Conf.getPrefBoolean("play_audio_outside_app", false));
    app.setBaseStationMode(Conf.getPrefBoolean("base_station_mode", false));
    Intent intent = new Intent("wt.SHARE_LOCATION_CHANGE");
    localBroadcastManager.sendBroadcast(intent);
    PttBluetooth.getInstance().connect();
  }

  @Override
  protected void onResume() {
    BasePage.currentPage = tag;
    super.onResume();
    localBroadcastManager.registerReceiver(passKeyDiscardedReceiver, passKeyDiscardedFilter);
    // With no pass key, the warning is shown unless goto_loginpage is already set. The logout and
    // warning Ok handlers set that flag, so in that case the page only finishes instead of warning
    // again.
    if (app.getPassKey() == null) {
      if (!Conf.getPrefBoolean("goto_loginpage", false)) {
        showPasskeyDiscardedWarning();

      } else {
        finish();
      }
    }
  }

  /**
   * Static nested listeners hold the page in an explicit field instead of being inner classes.
   */
  static class PassKeyDiscardedReceiver extends BroadcastReceiver {
    final PreferencesPage page;

    PassKeyDiscardedReceiver(PreferencesPage page){
      this.page = page;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      page.showPasskeyDiscardedWarning();
    }
  }

  static class LogoutConfirmListener implements DialogInterface.OnClickListener{
    final PreferencesPage page;

    LogoutConfirmListener(PreferencesPage page){
      this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      page.app.initSubsystems();
      // Logout sets the same flag as the discarded-key path but does not start LoginPage itself.
      Conf.setPrefBoolean("goto_loginpage", true);
      page.finishAllPages();
    }
  }

  static class ReportLocationChangeListener implements Preference.OnPreferenceChangeListener{
    final PreferencesPage page;

    ReportLocationChangeListener(PreferencesPage page){
      this.page = page;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Compared by string, so either Boolean true or "true" counts as enabling. If location is
      // off, the system location settings open. The method returns true either way, so the new
      // value is saved.
      if(newValue.toString().equals("true")){
        if(!NetworkUtils.isLocationEnabled()){
          page.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
      }
      return true;
    }
  }

  static class PassKeyDiscardedOkListener implements DialogInterface.OnClickListener{
    final PreferencesPage page;

    PassKeyDiscardedOkListener(PreferencesPage page){
      this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // go back to login page
      page.app.initSubsystems();
      Conf.setPrefBoolean("goto_loginpage", true);

      // The result is set before finishing so it is delivered to the caller.
      page.setResult(PreferencesPage.RESULT_OK, new Intent());

      page.finishAllPages();

      // Started after finishAllPages; startActivity still works from an activity that is
      // finishing.
      page.startNewPage(LoginPage.class);
    }
  }

  static class ChangePasswordDialog {
    final PreferencesPage page;

    Dialog dialog;
    Editable currentPassword;
    Editable newPassword;
    Editable repeatPassword;

    public ChangePasswordDialog(final PreferencesPage page) {
      this.page = page;

      dialog = new Dialog(page);
      dialog.setContentView(R.layout.dialog_change_password);
      dialog.setTitle(R.string.change_password);

      // The Editable objects are the fields' live text, so reading them on Ok gets whatever the
      // user has typed by then.
      currentPassword = ((EditText)dialog.findViewById(R.id.changepassword_current)).getText();
      newPassword = ((EditText)dialog.findViewById(R.id.changepassword_new)).getText();
      repeatPassword = ((EditText)dialog.findViewById(R.id.changepassword_repeat)).getText();

      dialog.findViewById(R.id.changepassword_cancel).setOnClickListener(new CancelClickListener(this,page));

      dialog.findViewById(R.id.changepassword_ok).setOnClickListener(new OkClickListener(this,page));

      dialog.show();
    }

    /**
     * Sends the pass key as a query parameter and both passwords as body parameters. The response
     * is parsed as JSON and passed, with the response, to ChangePasswordCallback.
     */
    final void changePassword() {
      Ion.with(page)
        .load(ServerApi.getApiUrl() + "/v1/me/change_password")
        .addQuery("pass_key", page.app.getPassKey())
        .setBodyParameter("current_password", currentPassword.toString())
        .setBodyParameter("new_password", newPassword.toString())
        .asJsonObject()
        .withResponse()
        .setCallback(new ChangePasswordCallback(this));
    }

    static class CancelClickListener implements View.OnClickListener{
      final ChangePasswordDialog dialog;
      final PreferencesPage page;


      CancelClickListener(ChangePasswordDialog dialog, PreferencesPage page){
        this.dialog = dialog;
        this.page = page;
      }

      @Override
      public void onClick(View view) {
        // Closes without sending anything.
        dialog.dialog.dismiss();
      }
    }

    static class OkClickListener implements View.OnClickListener{
      final ChangePasswordDialog dialog;
      final PreferencesPage page;


      OkClickListener(ChangePasswordDialog dialog, PreferencesPage page){
        this.dialog = dialog;
        this.page = page;
      }

      @Override
      public void onClick(View view) {
        // Checks run in order: any field blank, new and repeat differ, then new shorter than 6.
        // The first failure shows an error and leaves the dialog open. For example "abc12" typed
        // twice passes the first two checks and fails on length 5.
        if (dialog.currentPassword.toString().length() == 0 || dialog.newPassword.length() == 0 || dialog.repeatPassword.toString().length() == 0) {
          new SimpleAlertDialog(dialog.page, R.string.error, R.string.field_cannot_be_blank);
        } else if (!dialog.newPassword.toString().equals(dialog.repeatPassword.toString())) {
          new SimpleAlertDialog(dialog.page, R.string.error, R.string.same_new_confirm_password);
        } else if (dialog.newPassword.toString().length() < 6) {
          new SimpleAlertDialog(dialog.page, R.string.error, R.string.password_must_longerthan_6);
        } else {
          dialog.changePassword();
        }
      }
    }

    static class ChangePasswordCallback extends HttpApiCallback{
      final ChangePasswordDialog dialog;


      ChangePasswordCallback(ChangePasswordDialog dialog){
        this.dialog = dialog;
      }

      @Override
      public void onResultOK(JsonObject result) {
        // On success a confirmation is shown and the dialog closes.
        new SimpleAlertDialog(dialog.page, R.string.change_password_success);
        dialog.dialog.dismiss();
      }

      @Override
      public void onCompleted(Exception error, Response<JsonObject> result) {
        // The activity and ignore-finish setting are applied before super.onCompleted processes
        // the response. getProcessResult is read afterwards so it reflects this response. An
        // invalid-parameter result is reported as a wrong current password, and the dialog stays
        // open.
        setActivity(dialog.page);
        setIgnoreFinishActivity(true);
        super.onCompleted(error, result);
        if (getProcessResult() == HttpApiCallback.RESULT_INVALID_PARAMETER) {
          new SimpleAlertDialog(dialog.page, R.string.error, R.string.wrong_current_password_try_again);
        }
      }
    }
  }
}
