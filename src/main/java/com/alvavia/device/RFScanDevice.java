/*
 * Contract for a scanning device. It covers the lifecycle (initialize, close, reOpen) and starting
 * or stopping scans that feed an RssiFrameConsumer. It also covers queries for device info, port,
 * channels, current range and maximum span.
 */
package com.alvavia.device;

import java.util.List;
import java.util.Properties;

public interface RFScanDevice {
  public abstract void initialize();

  public abstract void startScan();

  public abstract void stopScan();

  public abstract void setFrameConsumer(RssiFrameConsumer frameConsumer);

  public abstract void preferencesChanged(Properties preferences);

  public abstract RFScanDeviceInfo getDeviceInfo();

  public abstract String getPortName();

  public abstract List<Channel> getChannels();

  public abstract RFScanRange getCurrentRFScanRange();

  public abstract Span getMaximumSpan();

  public abstract void close();

  public abstract void reOpen();

  public abstract boolean isInitialized();
}
