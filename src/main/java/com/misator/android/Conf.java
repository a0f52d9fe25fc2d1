/*
 * Static accessors for settings, split between preference values and database values from
 * BaseConf; each read passes a default that applies when the key is unset.
 */
package com.misator.android;

import com.valravio.library.BaseConf;

public class Conf extends BaseConf {
    public static boolean isAttachLocation() {
        return getPrefBoolean("attach_location", true);
    }

    public static boolean isNotificationEnabled(String conversationId) {
        // Keyed per conversation, so each conversation keeps its own flag, and an unseen
        // conversation counts as enabled.
        return getDbBoolean("notification_" + conversationId, true);
    }

    public static boolean isNotificationEnabledFor(String prefKey) {
        // Both the global noti_enable switch and the given key must be on; either one defaults to
        // true when unset.
        return getPrefBoolean("noti_enable", true) && getPrefBoolean(prefKey, true);
    }

    public static boolean isReportLocation() {
        return getPrefBoolean("report_location", true);
    }

    public static String getTalkChannel() {
        return getDbString("talk_channel", null);
    }

    /**
     * Besides storing the id, mirrors it into WttApp's defaultChannelId, which PttBluetooth reads
     * each time a talk starts.
     */
    public static void setTalkChannel(String channelId) {
        setDbString("talk_channel", channelId);
        ((WttApp) WttApp.getInstance()).defaultChannelId = channelId;
    }

    public static String getUsername() {
        return getDbString("username", null);
    }

    public static void setUsername(String value) {
        setDbString("username", value);
    }

    public static boolean isVolumeKeyPtt() {
        return getPrefBoolean("volume_key_ptt", false);
    }

    public static void setNotificationEnabled(String conversationId, boolean enabled) {
        setDbBoolean("notification_" + conversationId, enabled);
    }
}
