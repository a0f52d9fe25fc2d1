/*
 * Lists the three Speex bands, each carrying the integer passed to native code.
 */
package com.gardelia.speexjni;

public enum FrequencyBand
{
  NARROW_BAND(0),
  WIDE_BAND(1),
  ULTRA_WIDE_BAND(2);

  public final int value;

  FrequencyBand(int value)
  {
    this.value = value;
  }

}
