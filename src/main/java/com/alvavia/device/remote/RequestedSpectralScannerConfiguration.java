/*
 * Identifies the scanner to reach: its remote URI and the protocol version to use.
 */
package com.alvavia.device.remote;

public interface RequestedSpectralScannerConfiguration 
{
	String getRemoteURI();
	int getProtocolVersion();
}
