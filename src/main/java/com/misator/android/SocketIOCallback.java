/*
 * Handles the result of each Socket.IO connect attempt started by the service, plus disconnect and
 * error events on the socket it accepts. A failed attempt or a disconnect tears down the app's
 * socket state and broadcasts wt.TRY_TO_CONNECT, which the service answers with a delayed retry. A
 * successful attempt stores the socket on the app, clears the connecting flag and the service's
 * reconnect delay, sends an authentication packet and attaches every packet handler. It shares the
 * app's socket and connecting state and the service's reconnectDelay with WttService.
 */
package com.misator.android;

import android.content.Intent;
import android.util.Log;

import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.valravio.library.util.MyBroadcastManager;
import com.valravio.library.util.Utils;
import com.valravio.library.util.Utils.Caller;
import com.misator.android.packet.Packet;

import java.util.Arrays;

class SocketIOCallback implements ConnectCallback, DisconnectCallback, ErrorCallback, Caller {

    /**
     * Gives access to the app, the location client, the packet handlers and reconnectDelay; those
     * fields are filled by the service's onStartCommand.
     */
    final WttService service;

    @Override
    public String getCallerName() {
        return "SocketIOCallback";
    }

    SocketIOCallback(WttService wttService) {
        service = wttService;
    }

    @Override
    public void onConnectCompleted(Exception ex, SocketIOClient socket) {

        String tag = "SocketIOCallback";

        if (ex != null) {
            logSocketException(ex);

            // The socket state is torn down before the broadcast below, since the service's
            // wt.TRY_TO_CONNECT handler declines to retry while it sees a socket that is connected
            // or connecting.
            service.app.disconnectSocket();
            Log.i(tag, "socket ex!=null");

            Intent interMessage = new Intent("wt.TRY_TO_CONNECT");
            interMessage.putExtra("origin", "socket is null");
            MyBroadcastManager.sendBroadcastWithInfo(this, interMessage, "socket is null");
        } else {
            // Two attempts can both succeed. The extra socket is closed before any callbacks are
            // set on it, so the socket already in use keeps running.
            if (service.app.isSocketConnected()) {
                // already connected, drop the extra socket
                socket.disconnect();
            } else {
                socket.setDisconnectCallback(this);
                socket.setErrorCallback(this);

                // The connecting flag is cleared here only on success; on failure it is left to
                // disconnectSocket.
                service.app.connecting = false;

                service.app.socket = socket;

                // The backoff restarts, so the first retry after a later drop waits no time.
                service.reconnectDelay = 0;

                Log.w(tag, "Socket: connected");

                String passKey = service.app.getPassKey();

                // The server cannot authenticate without a pass key, so the new socket is closed
                // before anything is sent on it.
                if(passKey == null) {
                    Log.w(tag, "Socket: No pass_key in this system");
                    socket.disconnect();
                    return;
                }

                Packet authenPacket = new Packet();
                authenPacket.put("pass_key", passKey);
                authenPacket.put("app_id", Utils.getPackageName());
                authenPacket.put("app_version", Utils.getVersionName());

                Log.w(tag, "requesting authen");
                service.app.emit(Packet.AUTHEN, authenPacket);

                service.locationClient.handleLocationRequest();

                // Each handler is a fresh instance from the service's latest onStartCommand and
                // attaches its listeners to this accepted socket.
                service.authenPacketHandler.registerCallbacks(socket);
                service.channelPacketHandler.registerCallbacks(socket);
                service.messagePacketHandler.registerCallbacks(socket);
                service.streamingAudioPacketHandler.registerListener(socket);
                service.callingPacketHandler.registerCallbacks(socket);

                PttBluetooth pttBluetooth = PttBluetooth.getInstance();
                pttBluetooth.connect();
            }

        }
    }

    @Override
    public void onDisconnect(Exception error) {
        String tag = "SocketIOCallback";
        Log.w(tag, "Socket disconnected");

        if(error != null){
            logSocketException(error);
        }

        service.app.disconnectSocket();

        Intent interMessage = new Intent("wt.TRY_TO_CONNECT");
        interMessage.putExtra("origin", "socket onDisconnect()");
        MyBroadcastManager.sendBroadcastWithInfo(this, interMessage, "onDisconnect()");
    }

    @Override
    public void onError(String error) {
        // Only logged; no retry is requested here.
        Log.e("SocketIOCallback", error);
    }

    // common connection failures are logged briefly, anything else with its stack trace
    private void logSocketException(Exception ex) {
        String exMessage = ex.getMessage();
        if(exMessage == null){ exMessage = "";}
        String className = ex.getClass().toString();
        // Strips the package from Class.toString(). For example, "class java.net.ConnectException"
        // becomes "ConnectException".
        String exName = className.substring(className.lastIndexOf(".")+1);
        String[] exOmits = {"SocketException", "ConnectException",
                "TimeoutException", "Exception", "ConnectionClosedException"};
        String TAG = "SocketIOCallback";
        Log.w(TAG, exName);
        Log.w(TAG, exMessage);
        // Plain java.lang.Exception is in the list too, so it is logged without a stack trace.
        if(!Arrays.asList(exOmits).contains(exName)) {
            ex.printStackTrace();
        }
    }
}
