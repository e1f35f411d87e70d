package com.alvavia.device.remote;

import com.alvavia.device.remote.sim.SimulatedConnection;
import com.alvavia.device.remote.tcp.TCPConnection_v1;
import com.alvavia.device.remote.tcp.TCPConnection_v2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The class that is responsible for the selection of protocols. It also
 * supports a simulation protocol, so that clients can be tried out without
 * having an actual device handy.
 */
public class ConnectionFactory {
	/**
	 * Checks if we are simulating a connection.
	 *
	 * @param remoteURI
	 *            The location of what we hope is a spectrum analyzer.
	 */
	private static boolean isSimulationURI(String remoteURI) {
		return remoteURI.startsWith("ubnt://test");
	}

	private static boolean isTCPConnectionURI(String remoteURI) {
		return remoteURI.startsWith("ubnt://");
	}

	/**
	 * Throws IllegalArgumentException for an unknown scheme or protocol version. Returns null
	 * rather than an unconnected connection, so callers must check for null.
	 */
	public static Connection createConnection(RequestedSpectralScannerConfiguration request)
			throws UnknownHostException, SocketTimeoutException, IOException {
		Connection connection = null;
		if (isSimulationURI(request.getRemoteURI())) {
			connection = new SimulatedConnection(request);
		} else if (isTCPConnectionURI(request.getRemoteURI())) {
			switch (request.getProtocolVersion()) {
			case 1:
				connection = new TCPConnection_v1(request);
				break;

			case 2:
				connection = new TCPConnection_v2(request);
				break;
			default:
				throw new IllegalArgumentException(
						"Unsupported TCP connection protocol version: " + request.getProtocolVersion());
			}
		} else {
			throw new IllegalArgumentException("Unsupported protocol: " + request.getRemoteURI());
		}
		if (!connection.isConnected()) {
			return null;
		}
		return connection;
	}
}
