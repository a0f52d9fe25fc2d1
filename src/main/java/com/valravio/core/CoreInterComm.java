/*
 * Holds shared broadcast intents whose actions announce changes to the channel list, the pass key
 * and location sharing.
 */
package com.valravio.core;

import android.content.Intent;

public class CoreInterComm {
    public static final Intent channelListChangedIntent = new Intent("wt.CHANNEL_LIST_CHANGED");
    public static final Intent passKeyDiscardedIntent = new Intent("wt.PASS_KEY_DISCARDED");
    public static final Intent shareLocationChangeIntent = new Intent("wt.SHARE_LOCATION_CHANGE");
}
