/*
 * Finds an RFScanDevice from preferences, accepts a status consumer and reports the last
 * connection error text.
 */
package com.alvavia.device;

import com.alvavia.util.StatusConsumer;

import java.util.Properties;

public interface RFScanDeviceLocator {

  public RFScanDevice locateDevice(Properties preferences);

  public void setStatusConsumer(StatusConsumer statusConsumer);

  public String getLastConnectionError();
}
