/*
 * Feeds one band preference at a time to a new RemoteRFScanDevice on the simulated device and
 * reads back the range it would scan. An empty label, a known preset and an unknown label must all
 * give 5180..5300, while "custom: begin..end" gives exactly that span.
 */
package com.alvavia.device.remote;

import static org.junit.Assert.*;

import com.alvavia.app.AirViewer;
import com.alvavia.device.RFScanRange;

import java.util.Properties;

import org.junit.Test;

/**
 * The band a RemoteRFScanDevice on the simulated device asks for, from the band preference.
 */
public class RemoteRFScanDeviceBandTest {

	private static RFScanRange rangeFor(String bandSelection) throws Exception {
		final Properties preferences = new Properties();
		preferences.setProperty(AirViewer.getBandSelectionPropertyName(), bandSelection);
		// Built with empty preferences, so only the later preferencesChanged call names a band.
		final RemoteRFScanDevice device = new RemoteRFScanDevice("ubnt://test:1", new Properties());
		device.preferencesChanged(preferences);
		return device.getCurrentRFScanRange();
	}

	@Test
	public void anEmptyKnownOrUnknownLabelGivesThatOrTheFirstRangeAndCustomGivesItsSpan() throws Exception {
		for (String selection : new String[] { "", "5180-5300 MHz", "no such band" }) {
			assertEquals(selection, 5180, rangeFor(selection).getBeginMHz(), 0);
			assertEquals(selection, 5300, rangeFor(selection).getEndMHz(), 0);
		}
		assertEquals(5200, rangeFor("custom: 5200..5250").getBeginMHz(), 0);
		assertEquals(5250, rangeFor("custom: 5200..5250").getEndMHz(), 0);
	}
}
