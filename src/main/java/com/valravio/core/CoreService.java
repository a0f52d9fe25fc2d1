/*
 * Base service for the app that allows no binding, since onBind returns null; it is started
 * through startService.
 */
package com.valravio.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valravio.library.util.Utils.Caller;

public abstract class CoreService extends Service implements Caller {

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

}
