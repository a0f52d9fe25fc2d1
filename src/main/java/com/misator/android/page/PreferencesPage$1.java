package com.misator.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PreferencesPage$1 extends BroadcastReceiver {
  final PreferencesPage page;

  PreferencesPage$1(PreferencesPage page){
    this.page = page;
  }

  /**
   * Shows the discarded pass key warning each time the broadcast arrives while registered.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    page.showPasskeyDiscardedWarning();
  }
}
