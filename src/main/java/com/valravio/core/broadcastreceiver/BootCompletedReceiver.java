/*
 * Asks the application singleton to start its service if needed whenever any broadcast reaches
 * this receiver, naming the receiver as the requester.
 */
package com.valravio.core.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valravio.core.CoreApp;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CoreApp.getInstance().startServiceIfNeeded("BootCompletedReceiver");
    }
}
