package com.alvavia.device.remote;

import java.util.Date;

/**
 * This class provides a wrapper for the device's configuration. It stores
 * important device-specific parameters, among them the
 * {@link SpectralScannerConfiguration} that can be directly obtained from this
 * class also.
 */
public interface HostConfiguration {
	/**
	 * Static facts about the connected host. The scanner configuration nested here supplies the
	 * spans, the sample spacing and the sample value limits.
	 */
	public String getFirmwareVersion();
	public Date getFirmwareBuildDate();
	public String getHardwareVersion();
	public String getHardwareName();
	public String getHardwareSerialNumber();
	public SpectralScannerConfiguration getSpectralScannerConfiguration();
}
