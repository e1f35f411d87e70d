/*
 * Calls the message handlers of a TCPConnection_v2 directly with hand-written protocol lines, so
 * no device is needed; the ServerSocket only gives the connection something to connect to and
 * never replies. isScanning is overridden to report true throughout. Each test gets a new listener
 * and a new connection, and both are closed after it.
 */
package com.alvavia.device.remote.tcp;

import static org.junit.Assert.*;

import com.alvavia.device.RssiFrame;
import com.alvavia.device.RssiFrameConsumer;
import com.alvavia.device.remote.BasicRequestedSpectralScannerConfiguration;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Messages handed to a TCPConnection_v2 whose socket reaches a listener that never answers.
 */
public class TCPConnectionV2Test {

	private static final String DATE = "Sat Dec 12 10:00:00 UTC 2026";

	/**
	 * A protocol 2 CONFIGURATION of 24 comma-separated fields: one band of 5150..5350 MHz, 500 kHz
	 * spacing, one channel 36 at 5180 MHz, sample limits -115 and 0, and frequency limits 5150 and
	 * 5350.
	 */
	private static final String CONFIGURATION = "CONFIGURATION: 2,fw,"
			+ DATE + ",hw,name,host,SN1,label,SN2,0,hw,fw," + DATE
			+ ",5150000000|5350000000|5 GHz,500000,36|5180000000|20000000,,-100,dBm,dBm per carrier,-115,0,5150,5350";

	private ServerSocket listener;

	private TCPConnection_v2 connection;

	private final List<Object> received = new ArrayList<Object>();

	@Before
	public void connect() throws Exception {
		listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		connection = new TCPConnection_v2(new BasicRequestedSpectralScannerConfiguration("ubnt://127.0.0.1:"
				+ listener.getLocalPort(), 2)) {
			@Override
			public boolean isScanning() {
				return true;
			}
		};
	}

	@After
	public void disconnect() throws Exception {
		connection.disconnect();
		listener.close();
	}

	@Test
	public void aWrongFieldCountOrUnsupportedVersionIsRefused() {
		// Only three fields, so it is refused.
		assertFalse(connection.processConfigurationMessage("CONFIGURATION: 2,fw," + DATE));
		// The same fields with version 3 are refused as well, and neither attempt stores a
		// configuration.
		assertFalse(connection.processConfigurationMessage(CONFIGURATION.replace("CONFIGURATION: 2,", "CONFIGURATION: 3,")));
		assertNull(connection.getConfigurationNoConnect());

		assertTrue(connection.processConfigurationMessage(CONFIGURATION));
		assertEquals(-115, connection.getConfigurationNoConnect().getSpectralScannerConfiguration().getMinimumSampleValue());
		assertEquals(0, connection.getConfigurationNoConnect().getSpectralScannerConfiguration().getMaximumSampleValue());
	}

	@Test
	public void framesSynchroniseFirstThenOnlyNewerOnesWithSignalReachTheConsumer() {
		assertTrue(connection.processConfigurationMessage(CONFIGURATION));
		connection.setFrameConsumer(new RssiFrameConsumer() {
			public boolean handleFrame(RssiFrame frame) {
				return received.add(frame.getFrame());
			}

			public void handleFrameNotReady() {
				received.add("not ready");
			}

			public void framesStarting() {
			}

			public void setUnresponsiveDeviceMaxMillis(long millis) {
			}

			public void handleStatusMessage(String statusMsg) {
			}
		});
		// The six frames must give five callbacks: 10 is only reported as not ready, 11 is
		// delivered, the older 9 gives not ready, and 12 is delivered. Of the repeated 12 and the
		// 13 with every sample at the minimum of -115, exactly one gives not ready.
		connection.processFrameMessage("FRAME: 10,-90,-80");
		connection.processFrameMessage("FRAME: 11,-90,-80");
		connection.processFrameMessage("FRAME: 9,-90,-80");
		connection.processFrameMessage("FRAME: 12,-90,-70");
		connection.processFrameMessage("FRAME: 12,-90,-70");
		connection.processFrameMessage("FRAME: 13,-115,-115");
		assertEquals(Arrays.<Object> asList("not ready", Arrays.asList(-90, -80), "not ready", Arrays.asList(-90, -70), "not ready"),
				received);
	}
}
