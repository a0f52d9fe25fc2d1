/*
 * Reacts to any broadcast by checking the application's socket. Only when it is not connected does
 * it send a wt.TRY_TO_CONNECT broadcast asking for a connection attempt, with the delay reset and
 * this receiver named as origin. A connected socket means nothing is sent.
 */
package com.valravio.core.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valravio.core.CoreApp;
import com.valravio.library.util.MyBroadcastManager;
import com.valravio.library.util.Utils;

public class ConnectivityReceiver extends BroadcastReceiver implements Utils.Caller {

    /**
     * Returned by getCallerName, so the tag goes with this receiver wherever it is passed as the
     * Utils.Caller.
     */
    protected static String logTag = "ConnectivityReceiver";

    @Override
    public String getCallerName() {
        return logTag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(logTag, "ConnectivityReceiver onReceive");
        if (!CoreApp.getInstance().isSocketConnected()) {
            Intent i = new Intent("wt.TRY_TO_CONNECT");
            i.putExtra("reset_delay", true);
            i.putExtra("origin", "ConnectivityReceiver");
            // This receiver is passed as the Utils.Caller for the broadcast.
            MyBroadcastManager.sendBroadcast(this, i);
        }
    }
}
