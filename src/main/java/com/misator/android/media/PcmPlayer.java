/*
 * Plays streamed speech. enqueue gives each packet a priority per audio_id and puts it in a FIFO
 * queue. A producer thread takes packets, Base91-decodes their data and Speex-decodes it frame by
 * frame into blocks. Those blocks go into a set sorted by priority, then sequence. A player thread
 * takes the lowest block and writes it to a 16 kHz mono AudioTrack. A watchdog waits until both
 * workers run and no blocks remain, then queues stop markers that end both. All state is static
 * and shared across these threads.
 */
package com.misator.android.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.gardelia.speexjni.FrequencyBand;
import com.gardelia.speexjni.SpeexDecoder;
import com.valravio.library.Base91;
import com.valravio.library.util.Utils;
import com.misator.android.WttApp;
import com.misator.android.packet.Packet;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;

public class PcmPlayer {

    /**
     * Sorted rather than FIFO, so every frame of an earlier audio_id plays before any frame of a
     * later one, whatever order they were decoded in.
     */
    protected static final ConcurrentSkipListSet<DataBlock> blockQueue =
            new ConcurrentSkipListSet<PcmPlayer.DataBlock>();
    protected static final LinkedBlockingQueue<Packet> packetQueue =
            new LinkedBlockingQueue<Packet>();

    protected static WttApp app = (WttApp)WttApp.getInstance();
    protected static SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.WIDE_BAND);
    protected static Thread playerThread;
    protected static Thread watchdogThread;
    protected static Thread producerThread;
    protected static AudioTrack audioTrack;
    protected static DataBlock stopBlock;
    protected static Packet stopPacket;
    protected static boolean enabled = true;
    protected static ConcurrentHashMap<String, Integer> priorities;
    protected static int nextPriority;
    protected static int nextSequence;

    public static void enqueue(Packet packet) {
        if(isPlayable()) {
            // startThreads only starts workers that are not alive. It also resets the priority map
            // and counters, so audio ids seen earlier get new priorities from zero.
            if(!Utils.isThreadAlive(playerThread) || !Utils.isThreadAlive(producerThread)) {
                startThreads();
            }
            int priority = 0;
            String audio_id = packet.getString("audio_id");
            // packets of the same audio share one priority, in order of arrival
            if(priorities.get(audio_id) != null) {
                priority = priorities.get(audio_id);
            } else {
                // With audio ids "a", "b", "a" arriving in turn, the priorities are 0, 1, 0, so
                // the second "a" packet still plays before "b".
                priority = nextPriority++;
                priorities.put(audio_id, priority);
            }
            // decodeFrames reads this value back and copies it onto every block cut from the
            // packet.
            packet.put("priority", priority);
            packetQueue.add(packet);
        }
    }

    public static boolean isPlayable() {
        return enabled && app.canPlayAudioInBackground();
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        if(!enabled) {
            reset();
        }
    }

    public static void reset() {
        packetQueue.clear();
        blockQueue.clear();

        if(audioTrack != null) {
            // flush discards samples already written to the track but not yet played.
            audioTrack.flush();
        }

    }

    protected static void decodeFrames(Packet packet) {
        byte[] bytes = Base91.decode(packet.getString("data").getBytes());
        int frame_length = packet.getInt("frame_length");
        int priority = packet.getInt("priority");
        // A zero frame_length falls back to 42 bytes per frame.
        if(frame_length == 0) {
            frame_length = 42;
        }

        // Arrays.copyOfRange pads past the end with zeros. With 100 bytes and 42-byte frames,
        // slices start at 0, 42 and 84, and the last one is 16 real bytes plus 26 zeros.
        for(int j = 0; j < bytes.length; j += frame_length) {
            DataBlock block = new DataBlock();
            block.samples =
                    decoder.decodeFrame(Arrays.copyOfRange(bytes, j, j + frame_length));
            block.priority = priority;
            // Sequence grows across all packets, so frames of one audio keep their decode order
            // within a priority.
            block.sequence = nextSequence++;
            blockQueue.add(block);
        }
    }

    protected static void releaseTrack() {
        // AudioTrack.stop throws IllegalStateException on a track that never initialized, so it is
        // only called on an initialized one; release runs either way.
        if(audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.stop();
        }
        audioTrack.release();
        audioTrack = null;
    }

    protected static void initTrack() {
        // The track uses 16000 Hz mono 16-bit PCM, the format the wide-band Speex decoder
        // produces.
        int buffSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack =
                new AudioTrack(AudioManager.STREAM_MUSIC,
                        16000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM);
        // markers that tell the player and producer threads to stop; the block sorts after every
        // block of audio, so what is queued plays first
        stopBlock = new DataBlock();
        stopBlock.priority = Integer.MAX_VALUE;
        // stopPacket is matched by identity in runProducer, so only this exact instance ends that
        // loop.
        stopPacket = new Packet();

        try {
            audioTrack.play();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    protected static void runPlayer() {
        initTrack();
        while(true) {
            // pollFirst returns null on an empty set, and the loop simply tries again.
            DataBlock block = blockQueue.pollFirst();
            if(block != null) {
                // A new stopBlock is made on each initTrack, so only a marker from the current
                // track ends this loop.
                if(stopBlock == block) {
                    Log.w("PcmPlayer", "stopping player thread");
                    releaseTrack();
                    // Clearing the field lets the next enqueue start a new player.
                    playerThread = null;
                    break;
                } else if(isPlayable()) {
                    audioTrack.write(block.samples, 0, block.samples.length);
                }
            }
        }
    }

    protected static void runProducer() {
        try {
            while(true) {
                // take blocks until a packet or the stop marker arrives.
                Packet packet = packetQueue.take();
                if(stopPacket == packet) {
                    Log.w("PcmPlayer", "stopping producer thread");
                    producerThread = null;
                    break;
                } else if(isPlayable()) {
                    decodeFrames(packet);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    protected static void runWatchdog() {
        // wait until both threads are running and no decoded blocks are left, then stop them
        do {
            Utils.sleepWithTag(20, " PcmPlayer WttWatchdog");
        } while(!Utils.isThreadAlive(playerThread) || blockQueue.size() != 0
                || !Utils.isThreadAlive(producerThread) || blockQueue.size() != 0);
        // The stop block sorts after all audio, and the stop packet lands behind any packets
        // already queued.
        blockQueue.add(stopBlock);
        packetQueue.add(stopPacket);
    }

    protected static void startThreads() {
        if(!Utils.isThreadAlive(playerThread)) {
            playerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runPlayer();
                }
            }, "PcmPlayer player thread");
            playerThread.start();
        }

        if(!Utils.isThreadAlive(producerThread)) {
            producerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runProducer();
                }
            }, "PcmPlayer producer thread");
            // The producer runs at the highest priority and the watchdog at the lowest.
            producerThread.setPriority(Thread.MAX_PRIORITY);
            producerThread.start();
        }

        if(!Utils.isThreadAlive(watchdogThread)) {
            watchdogThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runWatchdog();
                }
            }, "PcmPlayer watchdog thread");
            watchdogThread.setPriority(Thread.MIN_PRIORITY);
            watchdogThread.start();
        }
        priorities = new ConcurrentHashMap<>();
        nextPriority = 0;
        nextSequence = 0;
    }

    /**
     * compareTo casts its argument, so comparing with anything but a DataBlock throws
     * ClassCastException.
     */
    public static class DataBlock implements Comparable {
        public short[] samples;
        public int priority;
        public int sequence;

        // ordered by priority first, then by sequence
        public int compareBlock(DataBlock other) {
            // Subtraction stays exact: both counters start at zero, and the stop marker's
            // Integer.MAX_VALUE less a block's priority of zero or more still fits an int.
            int result = priority - other.priority;
            if(result == 0) {
                // Ties on priority fall back to sequence. No two blocks compare equal, so the set
                // never drops a frame as a duplicate.
                result = sequence - other.sequence;
            }
            return result;
        }

        @Override
        public int compareTo(Object other) {
            return compareBlock((DataBlock)other);
        }
    }
}
