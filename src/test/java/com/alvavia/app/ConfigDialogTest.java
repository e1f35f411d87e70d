package com.alvavia.app;

import static com.alvavia.app.ViewerFixture.*;
import static org.junit.Assert.*;

import com.alvavia.device.RFScanDevice;

import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Preferences dialog of the viewer running on the simulated device.
 */
public class ConfigDialogTest {

	/**
	 * Both the property name and the component name of the band combo box; the saved value is
	 * either a preset label or "custom: begin..end".
	 */
	private static final String BAND = "band.selection.test";

	private static AirViewer viewer;

	@BeforeClass
	public static void startViewer() throws Exception {
		// start also waits for at least five frames, so the device is scanning before any dialog
		// is opened.
		viewer = start("ubnt://test:1", null);
	}

	@Test
	public void savesThePanelAndTraceChoices() throws Exception {
		final ConfigDialog dialog = openPreferences(viewer);
		set(dialog, "chart.panel1.channelUsage", true);
		set(dialog, "avgTrace.enabled", false);
		saveAndWait(dialog);
		// savedPreferences rereads the file on each call, so these asserts see what Save wrote to
		// disk.
		assertEquals("true", savedPreferences().getProperty("chart.panel1.channelUsage"));
		// The waterfall entry is not touched here, yet it is expected as false once channel usage
		// is chosen for panel 1.
		assertEquals("false", savedPreferences().getProperty("chart.panel1.waterfall"));
		assertEquals("false", savedPreferences().getProperty("avgTrace.enabled"));
		// The chosen panel must now be the first child of graphsPanel, which shows the layout was
		// rebuilt from the saved choice.
		assertSame(get(viewer, "channelUsagePanel"), ((JPanel) get(viewer, "graphsPanel")).getComponent(0));

		final ConfigDialog again = openPreferences(viewer);
		// Reopening must show the saved unticked state; the checkbox is read on the event thread,
		// like every other Swing access here.
		assertFalse(onEdt(() -> ((javax.swing.JCheckBox) find(again, "avgTrace.enabled")).isSelected()));
		set(again, "avgTrace.enabled", true);
		set(again, "chart.panel1.waterfall", true);
		// Turns the average trace and the waterfall panel back on before the test ends.
		saveAndWait(again);
	}

	@Test
	public void aCustomRangeIsKeptScannedAndRememberedAsTheLastOne() throws Exception {
		final ConfigDialog dialog = saveCustomRange("5200", "5300");
		// saveCustomRange does not wait, so the close is awaited here.
		waitFor("the Preferences dialog closed", () -> !dialog.isShowing());
		assertEquals("custom: 5200..5300", savedPreferences().getProperty(BAND));
		final RFScanDevice device = get(viewer, "rfScanDevice");
		// The device must report the new range and the toolbar a numeric frame count before the
		// dialog is opened again.
		waitFor("the new scan range", () -> device.getCurrentRFScanRange().getBeginMHz() == 5200
				&& device.getCurrentRFScanRange().getEndMHz() == 5300 && frames(viewer) > 0);

		// Choosing a preset, blanking the begin field and then going back to custom must refill
		// both fields from the saved 5200..5300, not from the blank text.
		final ConfigDialog again = openPreferences(viewer);
		set(again, BAND, "5180-5300 MHz");
		set(again, "bandBeginMHz", "");
		set(again, BAND, "custom");
		assertEquals("5200", onEdt(() -> again.getBandBeginMHz()));
		assertEquals("5300", onEdt(() -> again.getBandEndMHz()));
		set(again, BAND, "5180-5300 MHz");
		// Going back to the preset and saving moves the scan to begin at 5180 MHz.
		saveAndWait(again);
		waitFor("the band scanned again", () -> device.getCurrentRFScanRange().getBeginMHz() == 5180 && frames(viewer) > 0);
	}

	@Test
	public void anEmptyBeginIsRefusedAndTheDialogStaysOpen() throws Exception {
		// Read before the save, so the test can show that a refused save changes neither the file
		// nor the viewer's in-memory prefs.
		final String band = savedPreferences().getProperty(BAND);
		final ConfigDialog dialog = saveCustomRange("", "5300");
		// answerMessage clicks OK and returns the message text, trailing newline included.
		assertEquals("Invalid start frequency: .\n", answerMessage("OK"));
		assertTrue(dialog.isShowing());
		assertEquals(band, ((java.util.Properties) get(viewer, "prefs")).getProperty(BAND));
		cancel(dialog);
	}

	@Test
	public void aRangeOutsideTheLimitsAndOffTheGridIsAdjustedWithANotice() throws Exception {
		final ConfigDialog dialog = saveCustomRange("5897", "6100");
		// Worked case: begin 5897, off the grid, comes back as 5895, and end 6100, above the
		// limit, comes back as 6000.
		assertEquals("Your range was automatically adjusted to: 5895..6000.\n", answerMessage("OK"));
		waitFor("the Preferences dialog closed", () -> !dialog.isShowing());
		assertEquals("custom: 5895..6000", savedPreferences().getProperty(BAND));
	}

	@Test
	public void aBeginNotBelowTheEndIsRefused() throws Exception {
		// Equal values count as a begin not below the end, so 5300..5300 is refused.
		final ConfigDialog dialog = saveCustomRange("5300", "5300");
		assertEquals("Invalid range: 5300..5300.\n", answerMessage("OK"));
		assertTrue(dialog.isShowing());
		cancel(dialog);
	}

	/**
	 * Returns as soon as the click is queued; callers then either answer a message box or wait for
	 * the dialog to close.
	 */
	private static ConfigDialog saveCustomRange(String beginMHz, String endMHz) throws Exception {
		final ConfigDialog dialog = openPreferences(viewer);
		set(dialog, BAND, "custom");
		set(dialog, "bandBeginMHz", beginMHz);
		set(dialog, "bandEndMHz", endMHz);
		save(dialog);
		return dialog;
	}

	private static void cancel(ConfigDialog dialog) throws Exception {
		// Cancel is clicked through invokeAndWait because, unlike Save, it opens no modal dialog
		// that would block the event thread.
		onEdt(() -> {
			((javax.swing.JButton) find(dialog, "cancelButton")).doClick();
			return null;
		});
	}
}
