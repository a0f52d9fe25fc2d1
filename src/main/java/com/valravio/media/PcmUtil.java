/*
 * Wraps native PCM resampling: the constructor allocates native state for one pair of sample
 * rates, resamplePcm passes that state's address with the rates and gain to the native call, and
 * finalize frees it.
 */
package com.valravio.media;

import android.util.Log;

/** This class can resample PCM signals with JNI call to Speex library.
 *
 */
public class PcmUtil {
    static {
        // Runs once when the class initializes; every native method below depends on this library
        // being loaded.
        System.loadLibrary("speex");
    }

    protected int sampleRate;
    protected int outSampleRate;
    protected float gain;
    protected long address;

    public PcmUtil(int sampleRate, int outSampleRate, float gain) {
        this.sampleRate = sampleRate;
        this.outSampleRate = outSampleRate;
        this.gain = gain;
        this.address = PcmUtil.allocate(sampleRate, outSampleRate);
        Log.d("PcmUtil", "allocated address " + address);
    }

    public short[] resamplePcm(short[] rawData) {
        return PcmUtil.resample(address, rawData, sampleRate, outSampleRate, gain);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("PcmUtil", "deallocate address " + address);
        PcmUtil.deallocate(address);
    }

    protected native static long allocate(int sampleRate, int outSampleRate);
    protected native static void deallocate(long address);
    protected native static short[] resample(long address, short[] rawData, int sampleRate, int outSampleRate, float gain);
}
