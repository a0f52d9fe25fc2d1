package com.misator.android.page;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.misator.android.Conf;
import com.misator.android.PttBluetooth;
import com.misator.android.WttApp;
import com.misator.ict.android.R;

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
   * Shared by every instance; it matches the local broadcast that the receiver turns into the
   * discarded pass key warning.
   */
  protected static final IntentFilter passKeyDiscardedFilter = new IntentFilter("wt.PASS_KEY_DISCARDED");

  public PreferencesPage() {
    app = (WttApp)WttApp.getInstance();
    passKeyDiscardedReceiver = new PreferencesPage$1(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    addPreferencesFromResource(R.xml.prefs);

    Preference editProfilePreference = findPreference("edit_profile");
    editProfilePreference.setOnPreferenceClickListener(this);

    // If the prefs resource has no "logout" or "help" key, findPreference gives null and the
    // listener is skipped instead of stopping onCreate.
    try{ findPreference("logout").setOnPreferenceClickListener(this); } catch(NullPointerException e){}
    try{ findPreference("help").setOnPreferenceClickListener(this); } catch(Exception e){}

    // The summary shows this package's versionName; NameNotFoundException is only printed.
    try{findPreference("version").setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName); } catch (PackageManager.NameNotFoundException e){e.printStackTrace();}
    findPreference("change_password").setOnPreferenceClickListener(this);
    try {findPreference("report_location").setOnPreferenceChangeListener(new PreferencesPage$3(this));}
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
    // Home finishes the page and still passes the item on to the superclass handler.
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
        new PreferencesPage$ChangePasswordDialog(this);
        break;
      case "logout":
        new AlertDialog.Builder(this)
          .setMessage(R.string.confirm_logout)
          .setPositiveButton(android.R.string.yes, new PreferencesPage$2(this))
          .setNegativeButton(android.R.string.no, null)
          .show();
        break;
    }
    // Returns false for every key, so each click is reported as not handled.
    return false;
  }

  protected void finishAllPages() {
    // The flag is stored in Conf for other pages to read; this method only finishes this page.
    Conf.setPrefBoolean("finish_all_page", true);
    finish();
  }

  // Shows a warning that pass key has been discarded.
  protected void showPasskeyDiscardedWarning() {
    Log.w(tag, "onPasskeyDiscarded trigged");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Warning");
    builder.setCancelable(false);
    builder.setMessage("Loged in from other device");
    builder.setNeutralButton("Ok", new PreferencesPage$4(this));
    builder.show();
  }

  protected void startNewPage(Class<?> page) {
    Log.w(tag, "startNewPage " + page.getSimpleName());
    startActivity(new Intent(this, page));
  }

  @Override
  protected void onPause() {
    // Cleared on pause and set to tag on resume, so it names this page only while it is in the
    // foreground.
    BasePage.currentPage = "";
    super.onPause();
    // The receiver is registered in onResume and removed here, so the warning only shows while the
    // page is visible.
    localBroadcastManager.unregisterReceiver(passKeyDiscardedReceiver);
    // Edited settings are applied to the app, the location share change is broadcast, and
    // Bluetooth connects again each time the page leaves the foreground.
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
    // A null pass key means the session ended while the page was away. If logout already set
    // goto_loginpage, the page just closes; otherwise the warning is shown.
    if (app.getPassKey() == null) {
      if (!Conf.getPrefBoolean("goto_loginpage", false)) {
        showPasskeyDiscardedWarning();

      } else {
        finish();
      }
    }
  }
}
