/*
 * Starts two scanner device processes from stubs/ for the whole class, one speaking protocol 2 and
 * one protocol 1, and checks what RemoteRFScanDevice, ConnectionFactory and AirViewDeviceLocator
 * make of them over loopback TCP. The protocol 2 device serves the first two tests and the
 * protocol 1 device the third, while the last test uses a port where nothing listens. Both
 * processes are destroyed after the class.
 */
package com.alvavia.device.remote;

import static org.junit.Assert.*;

import com.alvavia.app.AirViewer;
import com.alvavia.device.AirViewDeviceLocator;
import com.alvavia.device.RFScanRange;
import com.alvavia.device.RssiFrame;
import com.alvavia.device.RssiFrameConsumer;
import com.alvavia.device.remote.tcp.TCPConnection_v1;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TCP connections against the stand-in scanner device of stubs/.
 */
public class ScannerDeviceTest {

	private static int port, protocolOnePort;

	private static Process device, protocolOneDevice;

	@BeforeClass
	public static void startDevices() throws Exception {
		port = ScannerDeviceProcess.freePort();
		device = ScannerDeviceProcess.start(port, 2);
		protocolOnePort = ScannerDeviceProcess.freePort();
		protocolOneDevice = ScannerDeviceProcess.start(protocolOnePort, 1);
	}

	@AfterClass
	public static void stopDevices() {
		device.destroy();
		protocolOneDevice.destroy();
	}

	@Test
	public void remoteDeviceConnectsNegotiatesTheFirstBandAndDeliversFrames() throws Exception {
		final RemoteRFScanDevice remote = new RemoteRFScanDevice("ubnt://127.0.0.1:" + port, new Properties());
		assertTrue(remote.isConnected());
		assertEquals("Scanner Device stand-in", remote.getDeviceInfo().getDeviceName());
		assertEquals("SD-000001", remote.getDeviceInfo().getDeviceId());
		final List<RFScanRange> ranges = remote.getDeviceInfo().getRfRanges();
		assertEquals("2.4 GHz ISM", ranges.get(0).getLabel());
		assertEquals("5 GHz U-NII 1-2", ranges.get(1).getLabel());
		// 19 channels: 1 to 11 in the 2.4 GHz band plus 36 to 64 in steps of 4, which makes 8 in
		// the 5 GHz band.
		assertEquals(19, remote.getChannels().size());
		assertEquals("6", remote.getChannels().get(5).getLabel());
		// Centre of channel 6: 2407 + 5 × 6 = 2437 MHz.
		assertEquals(2437000000L, remote.getChannels().get(5).getCenterFrequencyHz());

		// initialize negotiates the range; with no band preference, the first band, 2400..2485
		// MHz, is used.
		remote.initialize();
		final RFScanRange range = remote.getCurrentRFScanRange();
		assertEquals(2400, range.getBeginMHz(), 0);
		assertEquals(2485, range.getEndMHz(), 0);
		// The power limits equal the minimum and maximum sample values that the device sends.
		assertEquals(-115, range.getMinPowerLevel());
		assertEquals(0, range.getMaxPowerLevel());

		// The consumer only queues frames; offer returns false once 100 are waiting.
		final BlockingQueue<RssiFrame> frames = new ArrayBlockingQueue<RssiFrame>(100);
		remote.setFrameConsumer(new RssiFrameConsumer() {
			public boolean handleFrame(RssiFrame frame) {
				return frames.offer(frame);
			}

			public void handleFrameNotReady() {
			}

			public void framesStarting() {
			}

			public void setUnresponsiveDeviceMaxMillis(long millis) {
			}

			public void handleStatusMessage(String statusMsg) {
			}
		});
		remote.startScan();
		// Waits up to 10 s; on a timeout, frame is null and the size assert below fails.
		final RssiFrame frame = frames.poll(10, TimeUnit.SECONDS);
		remote.stopScan();
		remote.close();
		assertEquals(range.getSamplesQty(), frame.getFrame().size());
		// (2485 - 2400) MHz / 0.5 MHz sample spacing = 170 samples, one value each.
		assertEquals(170, frame.getFrame().size());
	}

	@Test
	public void aBandPreferenceNamingTheSecondBandNegotiatesIt() throws Exception {
		final Properties preferences = new Properties();
		// The label of the second band makes the device negotiate 5150..5350 MHz.
		preferences.setProperty(AirViewer.getBandSelectionPropertyName(), "5 GHz U-NII 1-2");
		final RemoteRFScanDevice remote = new RemoteRFScanDevice("ubnt://127.0.0.1:" + port, preferences);
		remote.initialize();
		assertEquals(5150, remote.getCurrentRFScanRange().getBeginMHz(), 0);
		assertEquals(5350, remote.getCurrentRFScanRange().getEndMHz(), 0);
		remote.close();
	}

	@Test
	public void protocolOneGivesAConnectedTcpConnectionV1WithTheSampleLimits() throws Exception {
		// Protocol 1 must make the factory return a TCPConnection_v1.
		final Connection connection = ConnectionFactory.createConnection(new BasicRequestedSpectralScannerConfiguration(
				"ubnt://127.0.0.1:" + protocolOnePort, 1));
		assertTrue(connection instanceof TCPConnection_v1);
		assertTrue(connection.isConnected());
		final SpectralScannerConfiguration configuration = connection.getConfiguration().getSpectralScannerConfiguration();
		// -115 and 0 are the sample limits that the protocol 1 device appends as the last two
		// CONFIGURATION fields.
		assertEquals(-115, configuration.getMinimumSampleValue());
		assertEquals(0, configuration.getMaximumSampleValue());
		connection.disconnect();
	}

	@Test
	public void anUnreachableDeviceIsNotLocatedAndLeavesTheError() throws Exception {
		// Points the locator at a just-freed port, where the connection is refused.
		System.setProperty("com.alvavia.device.remote", "ubnt://127.0.0.1:" + ScannerDeviceProcess.freePort());
		try {
			final AirViewDeviceLocator locator = new AirViewDeviceLocator();
			assertNull(locator.locateDevice(new Properties()));
			assertTrue(locator.getLastConnectionError(), locator.getLastConnectionError().contains("Connection refused"));
		} finally {
			// Cleared so that later tests in the same JVM do not pick up the URI.
			System.clearProperty("com.alvavia.device.remote");
		}
	}
}
