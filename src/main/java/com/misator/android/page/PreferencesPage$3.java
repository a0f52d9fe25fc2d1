package com.misator.android.page;

import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;

import com.valravio.library.util.NetworkUtils;

class PreferencesPage$3 implements Preference.OnPreferenceChangeListener{
  final PreferencesPage page;

  PreferencesPage$3(PreferencesPage page){
    this.page = page;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // The new value is compared as text, so only a value whose string form is "true" opens
    // location settings. Returning true keeps the change even when location is off.
    if(newValue.toString().equals("true")){
      if(!NetworkUtils.isLocationEnabled()){
        page.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      }
    }
    return true;
  }
}
