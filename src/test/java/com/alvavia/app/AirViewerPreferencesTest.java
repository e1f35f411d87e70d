/*
 * Starts one viewer for the class from a schema-2 preferences set, and runs the tests in name
 * order so the window closing comes last. The first test checks that the saved preferences are
 * raised to schema 3, with new keys added and the user's values kept. The second hovers a
 * channel-usage bar and expects a temporary highlight on three plots. The last closes the window
 * and checks that the size is saved and frames stop.
 */
package com.alvavia.app;

import static com.alvavia.app.ViewerFixture.*;
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JFrame;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The viewer started with a preferences file of an older schema version; closing the window comes
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AirViewerPreferencesTest {

	private static AirViewer viewer;

	@BeforeClass
	public static void startViewer() throws Exception {
		// Only a few keys are set, so every other key must come from the upgrade.
		final Properties preferences = new Properties();
		preferences.setProperty("preferences.schema.version", "2");
		preferences.setProperty("window.size", "900x700");
		preferences.setProperty("chart.panel1.waterfall", "false");
		preferences.setProperty("chart.panel1.channelUsage", "true");
		preferences.setProperty("maxTrace.enabled", "false");
		viewer = start("ubnt://test:1", preferences);
	}

	@Test
	public void aOlderSchemaGetsTheNewDefaultsAndKeepsTheUsersValues() throws Exception {
		final Properties saved = savedPreferences();
		assertEquals("3", saved.getProperty("preferences.schema.version"));
		assertEquals("true", saved.getProperty("avgTrace.shaded"));
		assertEquals("", saved.getProperty("band.selection.test"));
		assertEquals("false", saved.getProperty("maxTrace.enabled"));
		assertEquals("900x700", saved.getProperty("window.size"));
		// The window takes its size from the kept window.size value.
		assertEquals(new Dimension(900, 700), onEdt(() -> viewer.getSize()));
	}

	@Test
	public void bHoveringAChannelUsageBarHighlightsItOnThreeChartsForAWhile() throws Exception {
		final ChartPanel panel = get(viewer, "channelUsagePanel");
		final XYPlot usage = ((JFreeChart) get(viewer, "channelUsageChart")).getXYPlot();
		final XYPlot[] plots = { usage, ((JFreeChart) get(viewer, "waveformChart")).getXYPlot(), get(viewer, "realtimePlot") };
		// Waits until bar 4 exists and is taller than 2, so hovering halfway up it lands on the
		// bar.
		waitFor("channel usage bars", () -> panel.isShowing() && usage.getDataset().getItemCount(0) > 5
				&& usage.getDataset().getYValue(0, 4) > 2);
		Thread.sleep(500);
		final double centre = onEdt(() -> {
			final XYDataset bars = usage.getDataset();
			// Points at bar 4's x at half its height.
			mouseAt(panel, usage, panel.getChartRenderingInfo().getPlotInfo().getDataArea(), bars.getXValue(0, 4),
					bars.getYValue(0, 4) / 2, MouseEvent.MOUSE_MOVED);
			return bars.getXValue(0, 4);
		});
		// the simulated device's channels are 40 MHz wide
		for (XYPlot plot : plots) {
			// The marker is expected to span 20 MHz either side of the bar's x.
			assertTrue(hasChannelMarker(plot, centre - 20, centre + 20));
		}
		// The highlight is temporary, so the test passes only once it has gone from the usage plot
		// and the real-time plot.
		waitFor("the highlight cleared", () -> !hasChannelMarker(usage, centre - 20, centre + 20)
				&& !hasChannelMarker(plots[2], centre - 20, centre + 20));
	}

	@Test
	public void cClosingTheWindowStopsTheScanAndSavesThePreferences() throws Exception {
		onEdt(() -> {
			viewer.setSize(1000, 750);
			// the window listener is what is tested, not the exit that follows it
			viewer.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			return null;
		});
		waitFor("the new size in the preferences", () -> "1000x750".equals(((Properties) get(viewer, "prefs")).getProperty("window.size")));
		onEdt(() -> {
			// WINDOW_CLOSING is dispatched directly, reaching the window listener as a user close
			// would.
			viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertEquals("1000x750", savedPreferences().getProperty("window.size"));
		Thread.sleep(500);
		// Frames are counted after a pause and again a second later; an unchanged count shows the
		// scan stopped.
		final int frames = frames(viewer);
		Thread.sleep(1000);
		assertEquals(frames, frames(viewer));
	}
}
