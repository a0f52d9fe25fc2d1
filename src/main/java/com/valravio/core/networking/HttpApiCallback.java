/*
 * When the base callback reports an invalid pass key, reinitializes the application's subsystems
 * through the singleton.
 */
package com.valravio.core.networking;

import com.valravio.core.CoreApp;
import com.valravio.library.networking.BaseHttpApiCallback;

public abstract class HttpApiCallback extends BaseHttpApiCallback {

    @Override
    protected void onInvalidPassKey() {
        CoreApp.getInstance().initSubsystems();
    }
}
