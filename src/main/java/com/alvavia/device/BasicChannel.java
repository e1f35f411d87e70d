/*
 * Holds one immutable radio channel: its number, label, center frequency and bandwidth in Hz.
 * toString shows both frequencies converted to MHz.
 */
package com.alvavia.device;

import com.alvavia.util.HzMath;

public class BasicChannel implements Channel {
  /**
   * The Channel interface has no getter for the number, so it is reachable only through this
   * public field.
   */
  public final long channel;
  public final String label;
  public final long centerFrequencyHz;
  public final long bandwidthHz;

  public BasicChannel(long channel, long centerFrequencyHz, long bandwidthHz, String label) {
    this.channel = channel;
    this.centerFrequencyHz = centerFrequencyHz;
    this.bandwidthHz = bandwidthHz;
    this.label = label;
  }

  /**
   * The label defaults to the channel number as text, so channel 36 gets the label "36".
   */
  public BasicChannel(long channel, long centerFrequencyHz, long bandwidthHz) {
    this(channel, centerFrequencyHz, bandwidthHz, Long.toString(channel));
  }

  @Override
  public String toString() {
    return "Channel " + label + "<" + channel + ">" + " (" + HzMath.Hz_TO_MHz(bandwidthHz) + " MHz" + " @" + HzMath.Hz_TO_MHz(centerFrequencyHz) + " MHz)";
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public long getCenterFrequencyHz() {
    return centerFrequencyHz;
  }

  @Override
  public long getBandwidthHz() {
    return bandwidthHz;
  }
}
