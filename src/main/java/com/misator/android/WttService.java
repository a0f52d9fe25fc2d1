/*
 * Runs the Socket.IO connection as a started, unbound service. Each start command creates fresh
 * packet handlers and a location client, registers a receiver for local broadcasts, and starts a
 * first connect unless one is connected or in progress. Retries come from wt.TRY_TO_CONNECT
 * broadcasts, mostly sent by SocketIOCallback, and each attempt first waits reconnectDelay, which
 * grows between attempts. The other broadcasts are forwarded to the packet handlers. Connection
 * state lives in the app (connecting, connectStartTime and the socket) and is shared with
 * SocketIOCallback; a lock serializes retry decisions.
 */
package com.misator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.valravio.core.CoreService;
import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.util.NetworkUtils;
import com.valravio.library.util.Utils;
import com.misator.android.packet.AuthenPacketHandler;
import com.misator.android.packet.CallingPacketHandler;
import com.misator.android.packet.ChannelPacketHandler;
import com.misator.android.packet.MessagePacketHandler;
import com.misator.android.packet.Packet;
import com.misator.android.packet.StreamingAudioPacketHandler;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WttService extends CoreService {

    @Override
    public String getCallerName() {
        return "WttService";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    /**
     * Created with the service itself, so it holds this instance before onStartCommand fills in
     * app and the handlers.
     */
    SocketIOCallback socketIOCallback = new SocketIOCallback(this);

    /**
     * This field and the handler fields below are set in onStartCommand and replaced on each later
     * start command.
     */
    WttApp app;
    GmsLocationClient locationClient;
    AuthenPacketHandler authenPacketHandler;
    MessagePacketHandler messagePacketHandler;
    ChannelPacketHandler channelPacketHandler;
    StreamingAudioPacketHandler streamingAudioPacketHandler;
    CallingPacketHandler callingPacketHandler;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Serializes the checks and flag updates for wt.TRY_TO_CONNECT.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Written by the connect thread below and reset to 0 by SocketIOCallback after a successful
     * connect.
     */
    double reconnectDelay = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("WttService", "Socket: Service started");
        app = (WttApp) WttApp.getInstance();

        registerInterMessageReceiver();

        locationClient = new GmsLocationClient(this);
        authenPacketHandler = new AuthenPacketHandler(this);
        messagePacketHandler = new MessagePacketHandler(this);
        channelPacketHandler = new ChannelPacketHandler(this);
        streamingAudioPacketHandler = new StreamingAudioPacketHandler(this);
        callingPacketHandler = new CallingPacketHandler(this);

        // As for wt.TRY_TO_CONNECT, a socket that is connected or connecting is not opened again.
        if (!app.connecting && !app.isSocketConnected()) {
            app.connecting = true;
            app.connectStartTime = System.currentTimeMillis();
            connectWithDelay("onStartCommand");
        }

        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // not read here.
        return START_STICKY;
    }

    public void connectWithDelay(final String origin) {
        // The Handler binds to the calling thread's Looper, so the connect call is posted back to
        // that thread after the sleep.
        final Handler handler = new Handler();
        new Thread(new Runnable() {

            @Override
            public void run() {
                String tag = "WttService";
                Log.w(tag, "Try to connect to Bluefin-server from " + origin);

                // The wait runs on the new thread, so the caller's thread is not blocked.
                Utils.sleepForWithTag(WttService.this, reconnectDelay, "delay before try to connect");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), ServerApi.getNodeUrl(), socketIOCallback);
                    }
                });

                // grow the delay for the next attempt, starting over once it passes 12
                if(reconnectDelay > 12) {
                    reconnectDelay = 0;
                }

                // Traced from 0, the waits are 0, 0.6, 1.5, 2.85, 4.875, 7.9125 and 12.46875.
                // After that attempt the value exceeds 12, is reset, and becomes 0.6 again.
                reconnectDelay = (reconnectDelay + 0.4) * 1.5;

            }
        }).start();
    }

    private void refreshLocation() {
        locationClient.handleLocationRequest();
    }

    /**
     * Requires an active network and a pass key; a missing key also triggers the full local wipe.
     */
    private boolean canReconnect() {
        boolean result = false;
        String tag = "WttService";

        if(!NetworkUtils.isNetworkConnected()){
            Log.w(tag, "Not allow to reconnect" + " due no active network");
        } else if (app.getPassKey() == null) {
            Log.w(tag, "Not allow to reconnect" + " due no pass_key");
            app.initSubsystems();
        } else {
            result = true;
        }
        return result;
    }

    private void registerInterMessageReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A later start command replaces the receiver of the one before it.
        if (broadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }

        IntentFilter interMessageFlt = new IntentFilterBuilder()
                .addAction("wt.TRY_TO_CONNECT")
                .addAction("wt.PASS_KEY_DISCARDED")
                .addAction("wt.TALK_MEMBER_LIST_REQUEST")
                .addAction("wt.MESSAGE_SEND")
                .addAction("wt.SHARE_LOCATION_CHANGE")
                .addAction("wt.MESSAGE_READ_ALL")
                .addAction("wt.JOIN_TALK_CHANNEL")
                .getFilter();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleInterMessage(intent);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, interMessageFlt);
    }

    private void handleInterMessage(Intent intent) {
        String tag = "WttService";

        String action = intent.getAction();

        Log.i(tag, "onInterMsgReceive " + action);

        if ("wt.TRY_TO_CONNECT".equals(action)) {
            try {
                lock.lockInterruptibly();
                // A connect still marked in progress while the network is down is torn down, so
                // the checks below can start a new one.
                if (app.connecting && !NetworkUtils.isNetworkConnected()) {
                    app.disconnectSocket();
                }
                Log.w(tag, "app.isSocketConnecting " + app.connecting);
                Log.w(tag, "app.isServiceConnected() " + app.isSocketConnected());
                // canReconnect runs last, so its wipe side effect happens only when no connection
                // is active or pending.
                if (app.connecting || app.isSocketConnected() || !canReconnect()) {
                    Log.w(tag, "not try to connect");
                    return;
                }
                app.connecting = true;
                app.connectStartTime = System.currentTimeMillis();
                String origin = null;
                // The optional reset_delay extra makes this attempt start without waiting.
                if (intent.getBooleanExtra("reset_delay", false)) {
                    reconnectDelay = 0;
                }
                // The origin is only used in the log line of connectWithDelay.
                if ((origin = intent.getStringExtra("origin")) == null) {
                    origin = "SERVICE_TRY_TO_CONNECT";
                }
                connectWithDelay(origin);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Also runs on the early return above, so the lock is released on every path that
                // acquired it.
                lock.unlock();
            }
        } else if ("wt.PASS_KEY_DISCARDED".equals(action)) {
            app.initSubsystems();
        } else if ("wt.TALK_MEMBER_LIST_REQUEST".equals(action)) {
            String channelId = intent.getStringExtra("channel_id");
            channelPacketHandler.requestMemberList(channelId);
        } else if ("wt.MESSAGE_SEND".equals(action)) {
            Packet packet = Packet.fromIntent(intent);
            messagePacketHandler.sendTalkMessage(packet);
        } else if ("wt.SHARE_LOCATION_CHANGE".equals(action)) {
            refreshLocation();
        } else if ("wt.MESSAGE_READ_ALL".equals(action)) {
            Packet packet = Packet.fromIntent(intent);
            messagePacketHandler.readAllMessages(packet);
        } else if ("wt.JOIN_TALK_CHANNEL".equals(action)) {
            // Joins the channel read at app startup.
            channelPacketHandler.joinTalkChannel(app.defaultChannelId);
        }
    }

}
