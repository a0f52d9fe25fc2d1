/*
 * Wraps a native Speex encoder. Its native state is allocated per band and quality and referenced
 * by an int handle. The encoder can be asked for its frame size and is fed one PCM frame at a time
 * until finalize frees the state.
 */
package com.gardelia.speexjni;

public class SpeexEncoder
{

  static {
    System.loadLibrary("speex");
  }

  private final int handle;

  public SpeexEncoder(FrequencyBand frequencyBand, int quality)
  {
    handle = allocate(frequencyBand.value, quality);
  }

  @Override
  protected void finalize()
  {
    deallocate(handle);
  }

  /**
   * @return frame size reported by the native encoder
   */
  public synchronized int frameSize()
  {
    return getFrameSize(handle);
  }

  /**
   * @param pcm
   * input of {@link #frameSize} samples
   */
  public synchronized byte[] encodeFrame(short[] pcm)
  {
    return encode(handle, pcm);
  }

  protected static native int allocate(int frequencyBand, int quality);

  protected static native void deallocate(int handle);

  private static native byte[] encode(int handle, short[] pcm);

  private static native int getFrameSize(int handle);
}
