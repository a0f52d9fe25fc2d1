/*
 * Application base class that sets up shared state when the process starts and owns the socket.io
 * connection used to send packets. onCreate publishes the singleton and runs the preInit hook. It
 * then initializes the utilities and the image loader, and starts the background service and a
 * watchdog thread, both built from classes that subclasses supply. The watchdog reads connecting
 * and connectStartTime to time out stalled connects through disconnectSocket. emit sends a packet
 * only while the socket is connected; otherwise it asks for a reconnect by broadcast.
 */
package com.valravio.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.valravio.library.util.CacheUtils;
import com.valravio.library.util.MyBroadcastManager;
import com.valravio.library.util.Utils;
import com.valravio.library.util.Utils.Caller;

import java.io.File;

public abstract class CoreApp extends Application implements Caller {
    protected String logTag = "CoreApp";

    /**
     * Set at the start of onCreate, so it is null until the platform creates the application.
     */
    protected static CoreApp instance = null;
    public static CoreApp getInstance() {
        return instance;
    }

    public SocketIOClient socket = null;
    /**
     * CoreWatchdog.checkTimeout drops the socket once this is true and connectStartTime, in
     * milliseconds since the epoch, is more than 15 seconds old.
     */
    public boolean connecting = false;
    public long connectStartTime = 0;

    /**
     * Subclasses must assign both classes before startBackground runs. The watchdog class needs a
     * no-argument constructor because it is created by reflection.
     */
    protected Class<? extends CoreService> serviceClass;
    protected Class<? extends CoreWatchdog> watchdogClass;
    protected Thread worker;

    protected String passKey;

    public abstract String getPassKey();
    public abstract String getNodeHost();

    public void disconnectSocket() {
        Log.w(logTag, "destroying socket");

        // Cleared first so the watchdog stops timing a connect attempt that no longer exists.
        connecting = false;
        if (socket != null) {
            // Removing the disconnect callback before disconnecting keeps this deliberate teardown
            // from reaching that callback.
            socket.setDisconnectCallback(null);
            socket.disconnect();
            socket = null;
        }
    }

    public boolean isServiceRunning() {
        boolean result = false;

        String packageName = Utils.getPackageName();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            ComponentName serviceName = serviceInfo.service;
            // Integer.MAX_VALUE puts no cap on the list, so every running service is checked. A
            // match needs both this app's package and serviceClass's name, and once true the
            // result stays true.
            result = result || packageName.equals(serviceName.getPackageName()) && serviceClass.getName().equals(serviceName.getClassName());
        }

        Log.w(logTag, "Service is " + (result ? "running" : "not running"));
        return result;
    }

    public boolean isSocketConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first because the watchdog's constructor, run later from startBackground,
        // reads getInstance().
        instance = this;

        preInit();

        Context context = this;

        Utils.init(context);
        MyBroadcastManager.init(context);

        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.MIN_PRIORITY)
                .defaultDisplayImageOptions(imageOptions)
                .threadPoolSize(4)
                .diskCache(new LimitedAgeDiscCache(StorageUtils.getCacheDirectory(context), 604800))
                .memoryCache(new WeakMemoryCache())
                .build();
        ImageLoader.getInstance().init(config);

        File stickerDir = new File(this.getFilesDir() + "/sticker/");
        if (!stickerDir.isDirectory()) {
            stickerDir.mkdir();
        }

        // Runs after Utils.init, which the service check uses through Utils.getPackageName.
        startBackground();
        Log.w(logTag, "App created");
    }

    /**
     * from only labels the log lines. The service is started only when isServiceRunning finds no
     * instance of serviceClass.
     */
    public void startServiceIfNeeded(String from) {
        if (!isServiceRunning()) {
            Log.w(logTag, "Starting service from " + from);
            startService(new Intent(this, serviceClass));
        } else {
            Log.w(logTag, "Service already running. Requested from " + from);
        }
    }

    protected void preInit() {

    }

    protected void startBackground() {
        startServiceIfNeeded(logTag);
        startWatchdog();
        CacheUtils.deleteStaleCacheFiles();
    }

    protected void startWatchdog() {
        try {
            // The thread is named after the watchdog class. A null class or a failed instantiation
            // is only logged, and no watchdog runs.
            worker = new Thread(watchdogClass.newInstance(), watchdogClass.getName());
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    public void emit(String eventName, CorePacket packet) {
        emit(eventName, packet, null);
    }

    /**
     * Sends the packet as a one-element JSON array, and ack may be null. When the socket is not
     * connected, the packet is dropped and ack is never called.
     */
    public void emit(String eventName, CorePacket packet, Acknowledge ack) {
        if (isSocketConnected()) {
            Log.i(logTag, "emitting " + eventName);
            // Packets for these two event names are left out of the verbose log; all others are
            // printed in full.
            if (!eventName.equals("streaming_audio_v1_send") && !eventName.equals("sa_s_v1")) {
                Log.v(logTag, packet.toString());
            }
            try {
                socket.emit(eventName, packet.toJSONArray(), ack);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(logTag, "drop packet due no connection");

            // The packet is not queued; instead a connect request is broadcast, tagged with its
            // origin.
            Intent i = new Intent("wt.TRY_TO_CONNECT");
            i.putExtra("origin", "packet emitting");
            MyBroadcastManager.sendBroadcastWithInfo(this, i, "packet emitting");
        }
    }

    public String getUploadBase() {
        return null;
    }

    public String getUploadDir() {
        return getUploadBase() + "Upload" + File.separator;
    }

    public abstract void initSubsystems();
}
