/*
 * Each watchdog tick asks the service to rejoin the talk channel while any page is open. In
 * base-station mode, it relaunches the main page once no page has been open on two or more
 * consecutive ticks.
 */
package com.misator.android;

import android.content.Intent;

import com.valravio.core.CoreWatchdog;
import com.valravio.library.util.MyBroadcastManager;
import com.misator.android.page.BasePage;
import com.misator.android.page.MainPage;

public class WttWatchdog extends CoreWatchdog {

    @Override
    public String getCallerName() {
        return "WttWatchdog";
    }

    /**
     * Counts consecutive ticks with no page open. It resets only when a page is seen, so the
     * relaunch repeats each tick until one opens.
     */
    protected int failedCheckCount = 0;

    @Override
    protected void onTick() {
        if (isPageOpen()) {
            MyBroadcastManager.sendBroadcast(this, new Intent("wt.JOIN_TALK_CHANNEL"));
        }
        monitorMainPage();
    }

    // in base station mode, reopen the main page after two checks without an open page
    protected void monitorMainPage() {
        if (((WttApp) app).getBaseStationMode()) {
            boolean opened = isPageOpen();
            if (opened) { //normal
                failedCheckCount = 0;
            } else {
                failedCheckCount++;
                if (failedCheckCount >= 2) {
                    Intent intent = new Intent(app, MainPage.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                }
            }
        }
    }

    protected boolean isPageOpen() {
        // An empty currentPage means no page is open.
        return !BasePage.currentPage.equals("");
    }
}
