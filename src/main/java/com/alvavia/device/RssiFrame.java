/*
 * One scan result: the time it was received and a list of integer readings.
 */
package com.alvavia.device;

import java.util.Date;
import java.util.List;

public interface RssiFrame {
  Date getReceivedTimestamp();

  List<Integer> getFrame();
}
