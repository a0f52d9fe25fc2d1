/*
 * Base type for chat messages. It holds type and state constants, the fields copied from stored or
 * received data, and the activity used to build views. Each subclass supplies its view through
 * createView.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.misator.android.WttApp;

public abstract class Message {

    public static String TYPE_TEXT = "text";
    public static String TYPE_IMAGE = "image";
    public static String TYPE_FILE = "file";
    public static String TYPE_STREAMING_AUDIO = "streaming_audio";
    public static String TYPE_LOCATION = "location";
    public static String TYPE_VIDEO = "video";
    public static String TYPE_STICKER = "sticker";

    public static int STATE_NEW = 1;
    public static int STATE_SENT = 2;
    public static int STATE_RECEIVED = 3;
    public static int STATE_UPLOADING = 4;
    public static int STATE_UPLOADED = 5;
    public static int STATE_FAILED = 6;
    public static int STATE_SENDING = 7;
    public static int STATE_SEND_FAILED = 8;

    /**
     * Shared application instance, taken once when the class loads.
     */
    protected static WttApp app = (WttApp)WttApp.getInstance();

    /**
     * Holds one of the STATE_ values. It is volatile because upload callbacks and the UI can both
     * set it.
     */
    public volatile int status;

    public String messageId;
    public String memberName;
    public String channelId;
    public String type;
    public int readCount;
    public String content;
    public String extraJson;
    public String memberId;
    public long timestamp;

    protected FragmentActivity activity = null;

    public abstract View createView();

    public Message(FragmentActivity activity) {
        this.activity = activity;
    }
}
