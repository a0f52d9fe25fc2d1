/*
 * Captures microphone audio and streams it as Speex wide-band packets. startSession sets the
 * channel and a fresh audio id. initEncoder picks a sample rate and recorder, chooses the Speex
 * quality and sets the packet size. startRecording then runs recordLoop on its own thread until
 * stopRecording clears the volatile recording flag. Each read is resampled, encoded and buffered.
 * Once enough raw PCM has been read, the buffer goes to packetTarget through app.emit as Base91
 * text. The last packet is flagged as final and passed through the subclass's decorate.
 */
package com.valravio.core.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.util.Log;

import com.gardelia.speexjni.FrequencyBand;
import com.gardelia.speexjni.SpeexEncoder;
import com.valravio.core.CoreApp;
import com.valravio.core.CorePacket;
import com.valravio.library.Base91;
import com.valravio.library.util.NetworkUtils;
import com.valravio.library.util.Utils;
import com.valravio.media.PcmUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public abstract class CoreStreamAudioRecorder implements Utils.Caller {
    protected static CoreApp app;
    protected static String logTag;
    /**
     * Counts raw PCM bytes read, not encoded bytes. useDefaultFrames makes it one second of 16-bit
     * mono, 32000 at 16000 Hz.
     */
    protected int bytesPerPacket;
    public float gain;
    protected int frameLength;
    protected String audioId;
    protected String channelId;
    protected String memberId;
    protected String packetTarget;
    protected AudioRecord recorder;
    /**
     * sendPacket drops packets while this is false. startSession resets it, so every session waits
     * for the threshold set in recordLoop.
     */
    protected boolean readyToSend;
    /**
     * Written by the thread calling stopRecording and read by the recording thread.
     */
    protected volatile boolean recording;
    protected int sampleRate;
    SpeexEncoder speexEncoder;

    static {
        logTag = "StreamAudioRecorder";
        app = CoreApp.getInstance();
    }

    public CoreStreamAudioRecorder() {
        this.gain = 1.0f;
        this.recording = false;
    }

    @Override
    public String getCallerName() {
        return logTag;
    }

    public boolean isRecording() {
        return this.recording;
    }

    public boolean startSession(String cid) {
        this.channelId = cid;
        this.readyToSend = false;
        this.audioId = UUID.randomUUID().toString();
        return true;
    }

    /**
     * The recorder must already exist (initEncoder) before this is called.
     */
    public void startRecording() {
        this.recording = true;
        this.recorder.startRecording();
        // The read, encode and send loop runs off the caller's thread, at maximum priority.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop();
            }
        }, logTag + toString());
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        Log.i(logTag, "startRecording");
    }

    public void stopRecording() {
        // The loop notices the cleared flag only after its current iteration, and then sends the
        // final packet.
        this.recording = false;
        this.recorder.stop();
        Log.i(logTag, "stopRecording");
    }

    public void release() {
        this.recorder.release();
    }

    protected void initEncoder() {
        findSampleRate();
        int speexQuality = 7;
        // Quality 8 on Ethernet or Wi-Fi, 7 otherwise.
        if (NetworkUtils.getActiveNetworkType() == ConnectivityManager.TYPE_ETHERNET || NetworkUtils.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI) {
            speexQuality = 8;
        }
        this.speexEncoder = new SpeexEncoder(FrequencyBand.WIDE_BAND, speexQuality);
        // Has to come after findSampleRate, because the packet size is derived from sampleRate.
        useDefaultFrames();
    }

    protected void findSampleRate() {
        int i = 0;
        // Tried in this order. The first rate whose recorder reaches STATE_INITIALIZED is
        // kept. If none does, the last recorder built stays, uninitialized.
        int[] sampleRateList = new int[]{16000, 44100, 22050, 8000};
        while (i < sampleRateList.length) {
            try {
                createRecorder(sampleRateList[i]);
            } catch (IllegalArgumentException e) {
                // A rate the device does not support has a negative minimum buffer size, which
                // the recorder rejects.
                Log.w(logTag, e.toString());
            }
            if (this.recorder == null || this.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                i++;
            } else {
                return;
            }
        }
    }

    protected void createRecorder(int sampleRate) {
        // Mono, 16-bit PCM, microphone source, using the minimum buffer the device reports.
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(logTag, "trying sample rate " + sampleRate + ", min buffer " + minBuffer);
        // The recorder it replaces, one that failed to initialize or the one found first, is
        // released.
        if (this.recorder != null) {
            this.recorder.release();
        }
        this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
        this.sampleRate = sampleRate;
    }

    protected void sendPacket(byte[] audioFrameData, boolean isFinal) {
        // While not ready, nothing is sent. That includes the final packet if the threshold was
        // never reached.
        if (this.readyToSend) {
            CorePacket packet = new CorePacket();
            packet.put("audio_id", this.audioId);
            packet.put("channel_id", this.channelId);
            packet.put("member_id", this.memberId);
            packet.put("data", new String(Base91.encode(audioFrameData)));
            // The size of the last encoded frame in this packet.
            packet.put("frame_length", this.frameLength);
            if (isFinal) {
                packet.put("is_final", 1);
                // Only the final packet goes through decorate, and whatever decorate returns is
                // the packet that gets sent.
                packet = decorate(packet);
            }
            app.emit(this.packetTarget, packet);
        }
    }

    protected void recordLoop() {
        // Ten reads' worth of bytes. At 16000 Hz that is 16000*2/50 = 640 bytes per read, so 6400
        // bytes, or 200 ms.
        int minBytesSent = ((this.sampleRate * 2) / 50) * 10;
        // Each read is 20 ms of samples, for example 320 shorts at 16000 Hz.
        int numShortToBuffer = this.sampleRate / 50;
        // Only the initial capacity. With default frames at 16000 Hz it is 32000*75/640 = 3750
        // bytes.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream((this.bytesPerPacket * 75) / (numShortToBuffer * 2));
        byte[] encodedData = new byte[0];
        short[] readAudioBuffer = new short[numShortToBuffer];
        PcmUtil pcmUtil = new PcmUtil(this.sampleRate, 16000, this.gain);
        int bytesSent = 0;
        while (this.recording) {
            // read returns a count of shorts, which is doubled to get bytes.
            bytesSent += this.recorder.read(readAudioBuffer, 0, numShortToBuffer) * 2;
            // PcmUtil is given the recorder's rate, 16000 and the gain, and each 20 ms block is
            // run through it before Speex encoding.
            encodedData = this.speexEncoder.encodeFrame(pcmUtil.resamplePcm(readAudioBuffer));
            try {
                byteBuffer.write(encodedData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Whichever comes first opens sending. With short frames (640 bytes) that is the first
            // read; with default frames it is the tenth.
            if (!this.readyToSend && (bytesSent >= minBytesSent || bytesSent >= this.bytesPerPacket)) {
                this.readyToSend = true;
            }
            if (bytesSent >= this.bytesPerPacket) {
                this.frameLength = encodedData.length;
                // With default frames each packet covers one second of audio, and with short
                // frames it covers one 20 ms read.
                sendPacket(byteBuffer.toByteArray(), false);
                byteBuffer.reset();
                bytesSent = 0;
            }
        }
        this.frameLength = encodedData.length;
        // Carries whatever was buffered since the last packet, which may be nothing.
        sendPacket(byteBuffer.toByteArray(), true);
    }

    public void useShortFrames() {
        // At 16000 Hz: 16000*2/50 = 640 bytes, one read per packet. initEncoder resets this to
        // default frames, so calling it before initEncoder has no lasting effect.
        this.bytesPerPacket = (this.sampleRate * 2) / 50;
    }

    public void useDefaultFrames() {
        this.bytesPerPacket = this.sampleRate * 2;
    }

    /**
     * Called only on the final packet. The returned packet is the one emitted.
     */
    protected abstract CorePacket decorate(CorePacket corePacket);
}
