package com.alvavia.device.remote;

import static org.junit.Assert.*;

import com.alvavia.device.BasicNamedSpan;
import com.alvavia.device.Channel;
import com.alvavia.device.NamedSpan;
import com.alvavia.device.remote.sim.SimulatedConnection;
import com.alvavia.util.HzMath;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConnectionRulesTest {

	private static final RequestedSpectralScannerConfiguration SIMULATION = new BasicRequestedSpectralScannerConfiguration(
			"ubnt://test:1", 2);

	@Test
	public void hostAndPortAreTakenFromAGoodUriAndOthersAreRefused() throws Exception {
		// The host is taken from between the scheme and the port, and the path after the port is
		// ignored.
		assertEquals("scanner.example", AbstractConnection.getHostFromRemoteURI("ubnt://scanner.example:4711/x"));
		assertEquals(4711, AbstractConnection.getPortFromRemoteURI("ubnt://scanner.example:4711/x"));
		// A URI without a port and one without a scheme must each raise MalformedURLException.
		for (String uri : new String[] { "ubnt://scanner.example", "scanner.example:4711" }) {
			try {
				AbstractConnection.getPortFromRemoteURI(uri);
				fail(uri);
			} catch (MalformedURLException expected) {
			}
		}
	}

	@Test
	public void theFactoryRefusesAnUnknownSchemeAndProtocolVersion() throws Exception {
		// An http scheme and protocol version 3 must each make the factory throw
		// IllegalArgumentException.
		for (RequestedSpectralScannerConfiguration request : new RequestedSpectralScannerConfiguration[] {
				new BasicRequestedSpectralScannerConfiguration("http://scanner.example:80", 2),
				new BasicRequestedSpectralScannerConfiguration("ubnt://scanner.example:4711", 3) }) {
			try {
				ConnectionFactory.createConnection(request);
				fail(request.getRemoteURI());
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void theSimulatedDeviceHasStandardChannelNumbersAndSpansItsLimits() throws Exception {
		final SimulatedConnection connection = new SimulatedConnection(SIMULATION);
		for (Channel channel : connection.getConfiguration().getSpectralScannerConfiguration().getChannels()) {
			// Channel number = (centre - 5000 MHz) / 5 MHz; for example, a centre of 5200 MHz
			// gives 40, the first channel according to the next assert.
			assertEquals((channel.getCenterFrequencyHz() - HzMath.MHz_TO_Hz(5000)) / HzMath.MHz_TO_Hz(5),
					Long.parseLong(channel.getLabel()));
		}
		assertEquals("40", connection.getConfiguration().getSpectralScannerConfiguration().getChannels().get(0).getLabel());
		assertEquals(5000, connection.getMaximumSpan().getBeginMHz(), 0);
		assertEquals(6000, connection.getMaximumSpan().getEndMHz(), 0);
	}

	@Test
	public void aDesiredSpanIsClippedToTheMaximumOrFallsBackToTheFirstBand() throws Exception {
		final SimulatedConnection connection = new SimulatedConnection(SIMULATION);
		final HostConfiguration configuration = connection.getConfiguration();
		// setConfiguration applies the desired span again against the maximum 5000..6000, so
		// 4900..5100 is clipped at the begin to 5000..5100.
		connection.setDesiredSpan(span(4900, 5100));
		connection.setConfiguration(configuration);
		assertEquals(5000, connection.getDesiredSpan().getBeginMHz(), 0);
		assertEquals(5100, connection.getDesiredSpan().getEndMHz(), 0);

		// A span lying wholly above 6000 MHz cannot be clipped, so the first band, 5180-5300 MHz,
		// replaces it, label included.
		connection.setDesiredSpan(span(6100, 6200));
		connection.setConfiguration(configuration);
		assertEquals("5180-5300 MHz", connection.getDesiredSpan().getLabel());
		assertEquals(5180, connection.getDesiredSpan().getBeginMHz(), 0);
	}

	@Test
	public void channelsOfANamedSpanAreCentredAsDescribed() {
		final List<Channel> channels = new ArrayList<Channel>();
		// With both Hz arguments at 20 MHz over 5150..5250, the first centre sits 10 MHz above the
		// begin and the last 10 MHz below the end, with steps of 20 MHz between them.
		AbstractConnection.addBasicChannelsForNamedSpan(channels, span(5150, 5250), HzMath.MHz_TO_Hz(20), HzMath.MHz_TO_Hz(20));
		final double[] centres = new double[channels.size()];
		for (int i = 0; i < centres.length; i++) {
			centres[i] = HzMath.Hz_TO_MHz(channels.get(i).getCenterFrequencyHz());
		}
		assertArrayEquals(new double[] { 5160, 5180, 5200, 5220, 5240 }, centres, 0);
		// 5160 MHz gives label 32 by the same rule: (5160 - 5000) / 5.
		assertEquals("32", channels.get(0).getLabel());
	}

	private static NamedSpan span(double beginMHz, double endMHz) {
		// Converts MHz to Hz and attaches a fixed label; the fallback case shows that this label
		// does not survive.
		return new BasicNamedSpan(HzMath.MHz_TO_Hz(beginMHz), HzMath.MHz_TO_Hz(endMHz), "wanted");
	}
}
