package com.alvavia.util;

/**
 * Receives status messages to show to the user while a device is found or connected.
 */
public interface StatusConsumer {
	/**
	 * Gets one message per call. How it is shown is up to the implementation.
	 */
	public void handleStatusMessage(String statusMsg);
}
