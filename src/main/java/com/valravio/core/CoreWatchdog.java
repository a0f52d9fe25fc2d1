/*
 * Background loop that, every interval, calls the subclass's onTick when a pass key exists and the
 * network is up. It then cancels any connect attempt that has run past 15 seconds.
 */
package com.valravio.core;

import android.util.Log;

import com.valravio.library.util.NetworkUtils;
import com.valravio.library.util.Utils;
import com.valravio.library.util.Utils.Caller;

public abstract class CoreWatchdog implements Caller, Runnable {
    protected CoreApp app;

    public CoreWatchdog() {
        // CoreApp.onCreate must already have set the instance, or app is null.
        app = CoreApp.getInstance();
    }

    @Override
    public void run() {
        // Never returns, so it must run on its own thread, as CoreApp.startWatchdog arranges.
        while (true) {
            Utils.sleepFor(this, getIntervalSeconds());
            checkConnection();
        }
    }

    protected int getIntervalSeconds() {
        return 10;
    }

    protected void checkConnection() {
        if (CoreApp.getInstance().getPassKey() != null && NetworkUtils.isNetworkConnected()) {
            onTick();
        }

        checkTimeout();
    }

    protected void checkTimeout() {
        // Example: a connect started at 100000 ms is dropped on a check at 115001 ms or later,
        // since the comparison is strict.
        if (app.connecting && (app.connectStartTime + 15000) < System.currentTimeMillis()) {
            Log.w("CoreWatchdog", "connecting to service too long time");
            app.disconnectSocket();
        }
    }

    protected abstract void onTick();
}
