/*
 * A mutable frame whose setters return this, so it can be built in one chained expression.
 */
package com.alvavia.device;

import java.util.Date;
import java.util.List;

public class RssiFrameImpl implements RssiFrame {

  /**
   * Both fields stay null until set, and toString then prints "null" for them.
   */
  private Date receivedTimestamp;
  private List<Integer> frame;

  @Override
  public Date getReceivedTimestamp() {
    return receivedTimestamp;
  }

  public RssiFrameImpl setReceivedTimestamp(Date receivedTimestamp) {
    this.receivedTimestamp = receivedTimestamp;
    return this;
  }

  @Override
  public List<Integer> getFrame() {
    return frame;
  }

  /**
   * The given list is stored as it is, so later changes made by the caller show through getFrame.
   */
  public RssiFrameImpl setFrame(List<Integer> frame) {
    this.frame = frame;
    return this;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(getClass().getSimpleName() + ": ");
    sb.append("timestamp: " + receivedTimestamp + ", ");
    sb.append("frame: " + frame);
    return sb.toString();
  }
}
