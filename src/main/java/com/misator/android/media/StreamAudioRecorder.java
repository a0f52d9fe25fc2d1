/*
 * Sets up the core stream recorder to send streaming-audio packets as the current user on the
 * configured talk channel. When location attachment is switched on, it adds the cached current
 * location to packets passed through decorate.
 */
package com.misator.android.media;

import com.valravio.core.CorePacket;
import com.valravio.core.media.CoreStreamAudioRecorder;
import com.misator.android.Conf;
import com.misator.android.Me;
import com.misator.android.item.LocationItem;
import com.misator.android.packet.Packet;

public class StreamAudioRecorder extends CoreStreamAudioRecorder {
    public StreamAudioRecorder() {
        super();
        // Packets go out as the current user to the STREAMING_AUDIO_V1_SEND target.
        memberId = Me.getCurrentUser();
        packetTarget = Packet.STREAMING_AUDIO_V1_SEND;
        initEncoder();
    }

    public StreamAudioRecorder(int sampleRate) {
        // Runs the no-argument constructor first, so the member id, target and encoder are set
        // before the recorder is created for the given sample rate.
        this();
        createRecorder(sampleRate);
        useDefaultFrames();
    }

    public void start() {
        startSession(Conf.getTalkChannel());
        startRecording();
    }

    public void stop() {
        // stopRecording runs only while the recording flag is set, so a second stop does nothing.
        if (recording) {
            stopRecording();
        }
    }

    @Override
    protected CorePacket decorate(CorePacket packet) {
        if(Conf.isAttachLocation()) {
            // getCurrentLocation returns a packet even when no fresh position is cached. In that
            // case the "location" value has no "loc" coordinates.
            packet.put("location", LocationItem.getCurrentLocation());
        }
        return packet;
    }
}
