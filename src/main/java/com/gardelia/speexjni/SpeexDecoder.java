/*
 * Wraps a native Speex decoder. The constructor allocates native state for a band and keeps its
 * int handle. decodeFrame passes each encoded frame with that handle. finalize frees the state
 * when the object is collected.
 */
package com.gardelia.speexjni;

public class SpeexDecoder
{

  static {
    System.loadLibrary("speex");
  }

  private final int handle;

  public SpeexDecoder(FrequencyBand frequencyBand)
  {
    handle = allocate(frequencyBand.value);
  }

  @Override
  protected void finalize()
  {
    deallocate(handle);
  }

  /**
   * @param encoded
   * raw frame as received from the encoder.
   */
  public short[] decodeFrame(byte[] encoded)
  {
    return decode(handle, encoded);
  }

  protected static native int allocate(int frequencyBand);

  protected static native void deallocate(int handle);

  private static native short[] decode(int handle, byte[] encoded);
}
