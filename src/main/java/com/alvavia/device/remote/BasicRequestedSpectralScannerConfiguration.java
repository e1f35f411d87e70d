/*
 * Carries what a client asks for before connecting: the remote URI, which AbstractConnection
 * splits into protocol, host and port, and the protocol version ConnectionFactory uses to pick
 * version 1 or 2.
 */
package com.alvavia.device.remote;

public class BasicRequestedSpectralScannerConfiguration implements RequestedSpectralScannerConfiguration {
	private final String remoteURI;
	private final int protocolVersion;

	public BasicRequestedSpectralScannerConfiguration(String remoteURI, int protocolVersion) {
		this.remoteURI = remoteURI;
		this.protocolVersion = protocolVersion;
	}

	@Override
	public String getRemoteURI() {
		return remoteURI;
	}

	@Override
	public int getProtocolVersion() {
		return protocolVersion;
	}
}
