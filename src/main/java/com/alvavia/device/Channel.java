/*
 * Read-only view of a radio channel's label, center frequency and bandwidth in Hz.
 */
package com.alvavia.device;

public interface Channel {
  public String getLabel();

  public long getCenterFrequencyHz();

  public long getBandwidthHz();
}
