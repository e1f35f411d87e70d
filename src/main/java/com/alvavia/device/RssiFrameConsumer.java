/*
 * Receives scan frames and frame-stream events, and also status updates as a StatusConsumer.
 * handleFrame returns a boolean to its caller.
 */
package com.alvavia.device;

import com.alvavia.util.StatusConsumer;

public interface RssiFrameConsumer extends StatusConsumer {
  public boolean handleFrame(RssiFrame frame);

  public void handleFrameNotReady();

  public void framesStarting();

  public void setUnresponsiveDeviceMaxMillis(long latestFrameMaxMillis);

}
