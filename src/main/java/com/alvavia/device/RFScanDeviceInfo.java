/*
 * Mutable holder, filled through setters, for a device's name, id, hardware and firmware versions,
 * firmware build date, and the RF ranges it supports. toString joins these into one
 * comma-separated line. Missing versions and a missing date are replaced by placeholders, and the
 * fields are followed by the range count and each range's own text.
 */
package com.alvavia.device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RFScanDeviceInfo {

  private String deviceName;
  private String deviceId;
  private String hardwareVersion;
  private String firmwareVersion;
  private Date firmwareBuildDate;
  /**
   * Starts as an empty list, so toString and getRfRanges work before any setter is called.
   * setRfRanges stores the caller's list object, and getRfRanges returns the stored list itself
   * rather than a copy.
   */
  private List<RFScanRange> rfRanges = new ArrayList<RFScanRange>();

  /**
   * Pattern gives year/month/day, 24-hour time and time zone for the build date.
   */
  SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

  public RFScanDeviceInfo() {
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getHardwareVersion() {
    return hardwareVersion;
  }

  public void setHardwareVersion(String hardwareVersion) {
    this.hardwareVersion = hardwareVersion;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  public void setFirmwareVersion(String firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public Date getFirmwareBuildDate() {
    return firmwareBuildDate;
  }

  public void setFirmwareBuildDate(Date firmwareBuildDate) {
    this.firmwareBuildDate = firmwareBuildDate;
  }

  public List<RFScanRange> getRfRanges() {
    return rfRanges;
  }

  public void setRfRanges(List<RFScanRange> rfRanges) {
    this.rfRanges = rfRanges;
  }

  @Override
  public String toString() {
    // Name and id are appended as they are, so a null shows as "null". Only the versions and the
    // date get named placeholders.
    StringBuilder sb = new StringBuilder(getDeviceName() + ",");
    sb.append(getDeviceId() + "," + (hardwareVersion != null ? getHardwareVersion() : "no-hw-version") + ",");
    sb.append((firmwareVersion != null ? getFirmwareVersion() : "no-fw-version") + ",");
    // The number of ranges comes before the range entries, each of which is prefixed by its own
    // comma.
    sb.append((firmwareBuildDate != null ? df.format(getFirmwareBuildDate()) : "no-build-date") + "," + rfRanges.size());
    for (Iterator<RFScanRange> iterator = rfRanges.iterator(); iterator.hasNext();) {
      RFScanRange range = iterator.next();
      sb.append("," + range.toString());
    }
    return sb.toString();
  }

}
