/*
 * Listens to a paired Bluetooth push-to-talk device and turns its button presses into recordings
 * on WttApp's default channel. connect tears down any earlier link, then, with the
 * use_bluetooth_mic preference on, finds a bonded device named with "PTT" and runs this object on
 * a new thread, where run opens an RFCOMM socket and listenForPtt reads 6-byte messages. A press
 * starts Bluetooth SCO audio and waits for its connected broadcast before a talk thread starts a
 * recorder session; a release, a dropped link or the 45 s cap ends the talk. The single instance
 * shares its fields among the reader thread, the SCO receiver and the talk thread, coordinated by
 * scoPending and the instance lock.
 */
package com.misator.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valravio.core.CoreApp;
import com.valravio.library.util.Utils;
import com.misator.android.media.PcmPlayer;
import com.misator.android.media.StreamAudioRecorder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

public class PttBluetooth implements Runnable {
    protected BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    protected BluetoothDevice device;
    protected BluetoothSocket socket;
    protected InputStream inputStream;
    protected AudioManager audioManager;
    protected StreamAudioRecorder recorder;
    protected Context context;
    protected LocalBroadcastManager localBroadcastManager;
    protected ComponentName mediaReceiver;

    private static PttBluetooth instance = null;

    private PttBluetooth() {}

    /**
     * Lazily creates the single instance and fills its context-bound fields from the application
     * context.
     */
    public static PttBluetooth getInstance() {
        if (instance == null) {
            instance = new PttBluetooth();

            Context context = CoreApp.getInstance();
            instance.context = context;
            instance.localBroadcastManager = LocalBroadcastManager.getInstance(context);
            instance.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            instance.mediaReceiver = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
        }

        return instance;
    }

    /**
     * Closing the old stream and socket makes a blocked read on a running listener fail, which
     * ends that thread with a release; teardown errors are only printed so the reconnect below
     * still runs.
     */
    public void connect() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
            device = null;
            // Cleared here and set again by run only once the new socket connects.
            Conf.setDbBoolean("is_bluetooth_connected", false);
            audioManager.unregisterMediaButtonEventReceiver(mediaReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With the preference off, connect only tears down, leaving no device and no listener
        // thread.
        if (Conf.getPrefBoolean("use_bluetooth_mic", false)) {
            device = findPttDevice();
            // if device is ready, open a new thread to listen to ptt press
            if (device != null) {
                // Media button events go to RemoteControlReceiver, whose onReceive does nothing
                // with them.
                audioManager.registerMediaButtonEventReceiver(mediaReceiver);

                // run gets its own thread because connecting the socket and reading from it both
                // block.
                new Thread(this, "PttBluetooth").start();
            }
        }
    }

    @Override
    public void run() {
        Log.i("PttBluetooth", "PttBluetooth started");
        // Any ongoing discovery scan is stopped before connecting, as a scan slows Bluetooth
        // connections.
        bluetoothAdapter.cancelDiscovery();
        openSocket();
        // No socket when its creation failed, or when a new connect cleared the device.
        if (socket == null) {
            return;
        }
        try {
            // Blocks until the device accepts or refuses; on failure the socket is closed and the
            // thread ends without setting the connected flag.
            socket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return;
        }
        try {
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // True only while listenForPtt is running on this thread.
        Conf.setDbBoolean("is_bluetooth_connected", true);

        listenForPtt();

        Conf.setDbBoolean("is_bluetooth_connected", false);
        Log.i("PttBluetooth", "PttBluetooth stopped");
    }

    protected void listenForPtt() {
        // The gain is stored as a string preference and parsed here, defaulting to "1".
        String amplifierStr = Conf.getPrefString("recording_amplifier", "1");
        float amplifier = Float.parseFloat(amplifierStr);

        recorder = new StreamAudioRecorder(8000);
        recorder.gain = amplifier;

        // The buffer is 6 bytes, the length of "+PTT=P", filled whole from as many reads as the
        // device's message takes. Any other content is treated as a release.
        byte[] buffer = new byte[6];
        try {
            // read data from inputStream in infinite loop
            while (true) {
                // readFully blocks until all 6 bytes arrive, joining a message split across reads;
                // an end of stream throws EOFException, an IOException.
                new DataInputStream(inputStream).readFully(buffer);
                String stringContent = new String(buffer);
                Log.w("PttBluetooth", stringContent);
                // A press repeated while a talk runs is dropped by the guards in onPttPressed.
                if (stringContent.equals("+PTT=P")) {
                    onPttPressed();
                } else {
                    onPttReleased();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The loop only ends through an IOException, an end of stream among them; a talk still
        // going then ends as a release does.
        onPttReleased();
        // onPttPressed uses recorder without a null check; it is only called from the loop above,
        // while the field is set.
        recorder = null;
    }

    /**
     * True from a press until the next release; volatile because the reader thread writes it while
     * the talk thread reads it.
     */
    protected volatile boolean scoPending = false;
    /**
     * The current talk thread; a press is ignored while it is alive.
     */
    protected Thread thread;
    /**
     * The receiver of a press still waiting for SCO, or null; it is cleared under the instance
     * lock by whichever of the receiver and onPttReleased gets there first.
     */
    protected BroadcastReceiver scoReceiver;

    protected void onPttPressed() {
        // Three guards drop the press: a recording already under way, an SCO connection still
        // pending, or a talk thread still alive, for example one still finishing its polling loop.
        if (!recorder.isRecording() && !scoPending && !Utils.isThreadAlive(thread)) {
            scoPending = true;
            // The talk keeps this recorder, should the link drop and listenForPtt clear the field.
            final StreamAudioRecorder recorder = this.recorder;
            scoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    Log.d("PttBluetooth", "Audio SCO state: " + state);

                    if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                        // The receiver unregisters on the first connected state, so later SCO
                        // changes cannot start another thread; a release got there first if it
                        // is no longer the pending one.
                        synchronized (PttBluetooth.this) {
                            if (scoReceiver != this) {
                                return;
                            }
                            context.unregisterReceiver(this);
                            scoReceiver = null;
                        }
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Read when the talk starts, so a channel set through
                                // Conf.setTalkChannel applies from the next press.
                                String channelId = ((WttApp) CoreApp.getInstance()).defaultChannelId;
                                // A failed session ends the thread before any broadcast is sent.
                                if (!recorder.startSession(channelId)) return;
                                // scoPending is checked twice, since a release can arrive while
                                // the session starts or while the broadcasts go out; either way
                                // the talk ends as a release.
                                if (!scoPending) {
                                    Log.w("PttBluetooth", "user stop audio record before complete prepare");
                                    onPttReleased();
                                    return;
                                }
                                // Playback stays off for the length of the talk; onPttReleased
                                // turns it back on.
                                PcmPlayer.setEnabled(false);
                                localBroadcastManager.sendBroadcast(new Intent("wt.TALK_BLUETOOTH_START"));
                                localBroadcastManager.sendBroadcast(new Intent("wt.AUDIO_MESSAGE_STOP_ALL"));
                                if (scoPending) {
                                    recorder.startRecording();
                                } else {
                                    Log.w("PttBluetooth", "user stop audio record before complete beep");
                                    onPttReleased();
                                    return;
                                }

                                // Polls every 0.1 s for up to 45 s, about 450 rounds. Hitting the
                                // cap ends the talk as a release does.
                                float elapsed = 0;
                                do {
                                    Utils.sleep(0.1);
                                    elapsed += 0.1;
                                } while (elapsed < 45 && recorder.isRecording());
                                // A release stops the recorder and ends the loop early, so only
                                // the cap leaves elapsed at 45 or more and needs this extra
                                // release.
                                if (elapsed >= 45) {
                                    onPttReleased();
                                }
                            }
                        });
                        thread.start();
                    }
                }
            };

            // Registered before startBluetoothSco so the connected-state broadcast cannot be
            // missed.
            context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
            bluetoothAdapter.cancelDiscovery();
            audioManager.startBluetoothSco();
        }
    }

    /**
     * Called from the reader thread, the talk thread and after the read loop ends; each step copes
     * with nothing in progress, so a repeat call only sends another wt.TALK_STOP.
     */
    protected void onPttReleased() {
        audioManager.stopBluetoothSco();
        // Clearing scoPending first lets a talk thread still preparing see the release at its
        // checks and stop.
        scoPending = false;
        // A press whose SCO link never connected leaves its receiver registered until here.
        synchronized (this) {
            if (scoReceiver != null) {
                context.unregisterReceiver(scoReceiver);
                scoReceiver = null;
            }
        }
        // Null once listenForPtt has ended; only a recorder still recording is stopped.
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }
        PcmPlayer.setEnabled(true);
        localBroadcastManager.sendBroadcast(new Intent("wt.TALK_STOP"));
    }

    /**
     * Creates, without connecting, an RFCOMM socket for a fixed service UUID; a creation error
     * stores null, which run checks.
     */
    protected void openSocket() {
        if (device != null) {
            BluetoothSocket tmp = null;
            try {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                tmp = device.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = tmp;
        }
    }

    /**
     * Returns null when Bluetooth is missing or off, nothing is paired, or no paired name contains
     * "PTT"; with several matches, the last one the set yields wins.
     */
    protected BluetoothDevice findPttDevice() {
        BluetoothDevice device = null;

        if (bluetoothAdapter == null) {
            Log.i("PttBluetooth", "Device does not support Bluetooth");
        } else if (!bluetoothAdapter.isEnabled()) {
            Log.i("PttBluetooth", "Bluetooth is not enabled");
        } else {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() == 0) {
                Log.i("PttBluetooth", "no paired Bluetooth devices");
            } else {
                BluetoothDevice result = null;
                for (BluetoothDevice obj : pairedDevices) {
                    String deviceName = obj.getName();
                    if (deviceName != null && deviceName.contains("PTT")) {
                        result = obj;
                    }
                }
                if (result == null) {
                    Log.i("PttBluetooth", "no PTT Bluetooth devices");
                } else {
                    Log.i("PttBluetooth", "PTT device is " + result.getName());
                    device = result;
                }
            }
        }

        return device;
    }

    /**
     * Target of the media button registration in connect; it handles none of the events.
     */
    public static class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
