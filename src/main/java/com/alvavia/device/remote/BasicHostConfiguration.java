/*
 * Holds the static description of a remote device that a connection keeps once connected: firmware
 * and hardware identity plus the nested spectral scanner configuration, which AbstractConnection
 * reads for named spans, sample spacing and sample limits. Every field is set once in the
 * constructor and exposed as a public final field. All fields except protocolVersion and hostName
 * are also exposed through the HostConfiguration getters.
 */
package com.alvavia.device.remote;

import java.util.Date;

public class BasicHostConfiguration implements HostConfiguration {

	public final long protocolVersion;
	public final String firmwareVersion;
	public final Date firmwareBuildDate;
	public final String hardwareVersion;
	public final String hardwareName;
	public final String hostName;
	public final String hardwareSerialNumber;
	/**
	 * AbstractConnection reaches span lists, sample spacing and sample value limits only through
	 * this nested object.
	 */
	public final SpectralScannerConfiguration spectralScannerConfiguration;

	public BasicHostConfiguration(long protocolVersion, String firmwareVersion, Date firmwareBuildDate, String hardwareVersion, String hardwareName, String hostName,
			String hardwareSerialNumber, SpectralScannerConfiguration spectralScannerConfiguration) {
		super();

		this.protocolVersion = protocolVersion;
		this.firmwareVersion = firmwareVersion;
		this.firmwareBuildDate = firmwareBuildDate;
		this.hardwareVersion = hardwareVersion;
		this.hardwareName = hardwareName;
		this.hostName = hostName;
		this.spectralScannerConfiguration = spectralScannerConfiguration;
		this.hardwareSerialNumber = hardwareSerialNumber;
	}

	@Override
	public String toString() {
		// Builds a multi-line block. The nested configuration's own toString is re-indented by
		// replacing every run of four spaces with eight, so a nested line "    label=x" prints as
		// "        label=x" and sits one level under this block.
		return "HostConfiguration {\n" +
				"    protocolVersion              = " + protocolVersion + "\n" +
				"    firmwareVersion              = " + firmwareVersion + "\n" +
				"    firmwareBuildDate            = " + firmwareBuildDate + "\n" +
				"    hardwareVersion              = " + hardwareVersion + "\n" +
				"    hardwareName                 = " + hardwareName + "\n" +
				"    hostName                     = " + hostName + "\n" +
				"    hardwareSerialNumber         = " + hardwareSerialNumber + "\n" +
				"    spectralScannerConfiguration = " + spectralScannerConfiguration.toString().replace("    ", "        ") + "\n" +
				"}\n";
	}

	@Override
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public Date getFirmwareBuildDate() {
		return firmwareBuildDate;
	}

	@Override
	public String getHardwareVersion() {
		return hardwareVersion;
	}

	@Override
	public String getHardwareName() {
		return hardwareName;
	}

	@Override
	public String getHardwareSerialNumber() {
		return hardwareSerialNumber;
	}

	@Override
	public SpectralScannerConfiguration getSpectralScannerConfiguration() {
		return spectralScannerConfiguration;
	}
}
