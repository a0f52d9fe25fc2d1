/*
 * Wraps the app's LocalBroadcastManager so that each broadcast is logged with its sender's name
 * and action. init must run first, because both send methods use the static instance it sets.
 */
package com.valravio.library.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valravio.library.util.Utils.Caller;

public class MyBroadcastManager {
	private static final String TAG = "MyBroadcastManager";
	private static LocalBroadcastManager broadcastManager;

	public static void init(Context context) {
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Delivery is asynchronous, on the main thread, so senders on socket or worker threads are safe.
	 */
	public static void sendBroadcast(Caller caller, Intent intent) {
		Log.d(TAG, caller.getCallerName() + " sends " + intent.getAction());
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same as sendBroadcast; info goes into the log line only, and the intent is sent as given.
	 */
	public static void sendBroadcastWithInfo(Caller caller, Intent intent, String info) {
		Log.d(TAG, caller.getCallerName() + " sends " + intent.getAction() + " (" + info + ")");
		broadcastManager.sendBroadcast(intent);
	}
}
