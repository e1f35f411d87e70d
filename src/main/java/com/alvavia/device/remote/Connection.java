package com.alvavia.device.remote;

import com.alvavia.device.RFScanRange;
import com.alvavia.device.RssiFrameConsumer;
import com.alvavia.device.Span;

/**
 * The operations a client uses on a device link. The usual order is to set the span, negotiate the
 * range, start the scan, stop it, and then disconnect.
 */
public interface Connection {
	/**
	 * Tells whether this connection is established and has a configuration.
	 * 
	 * @return If we are connected
	 */
	public boolean isConnected();

	/**
	 * The method to get the current configuration, which holds static
	 * information about the device.
	 * 
	 * @return The filled in configuration class
	 */
	public HostConfiguration getConfiguration();

	/**
	 * Sets the consumer that is supposed to consume the frames of this
	 * connection.
	 * 
	 * @param frameConsumer
	 */
	public void setFrameConsumer(RssiFrameConsumer frameConsumer);

	/**
	 * Clients should use this method to tell us the span they would like to
	 * observe. The RF range data will be filled in by the negotiateRange call
	 * using this as a hint.
	 * 
	 * @param desiredSpan
	 *            The span you want
	 */
	public void setDesiredSpan(Span desiredSpan);

	/**
	 * @return The maximum RF range that can be achieved with this connection.
	 */
	public Span getMaximumSpan();

	/**
	 * If you need the current RFScanRange -- the currently negotiated RF range
	 * parameters for frame reception, you can get them with this.
	 * 
	 * @return The range we are currently set to
	 */
	public RFScanRange getCurrentRFScanRange();

	/**
	 * Disconnects from the device.
	 */
	public void disconnect();

	/**
	 * Negotiates the range to scan with the connected device.
	 */
	public void negotiateRange();

	/**
	 * Tells the device to start sending frames.
	 */
	public void startScan();

	/**
	 * Tells the device to stop sending frames.
	 */
	public void stopScan();
}
