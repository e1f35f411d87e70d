/*
 * Runs stubs/ScannerDevice.java as a separate JVM on a loopback port and blocks until that port
 * accepts a connection. freePort is meant to be called first, and it releases the port before the
 * device binds it.
 */
package com.alvavia.device.remote;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the stand-in scanner device of stubs/ the way the README does, on this machine.
 */
public class ScannerDeviceProcess {

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a port; closing the socket frees it so the device process
		// can bind it.
		final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Returns once the device accepts connections on the port.
	 */
	public static Process start(int port, int protocol) throws Exception {
		final File java = new File(System.getProperty("java.home"), "bin/java");
		// basedir, when it is set, points to the project root; otherwise the working directory is
		// used.
		final File source = new File(System.getProperty("basedir", "."), "stubs/ScannerDevice.java");
		// The java launcher runs the source file directly, and all output goes to
		// target/scanner-device-<port>.log.
		final Process process = new ProcessBuilder(java.getPath(), source.getPath(), Integer.toString(port),
				Integer.toString(protocol)).redirectErrorStream(true).redirectOutput(new File("target/scanner-device-" + port + ".log"))
				.start();
		for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			try {
				// Polls every 200 ms for up to 30 s; a refused connection means the device is not
				// listening yet.
				new Socket(InetAddress.getLoopbackAddress(), port).close();
				return process;
			} catch (IOException notYet) {
			}
		}
		process.destroy();
		throw new IllegalStateException("The scanner device did not start on port " + port);
	}
}
