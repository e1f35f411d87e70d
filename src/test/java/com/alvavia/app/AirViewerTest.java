/*
 * Starts one viewer for the whole class on the simulated device with no preferences file, and
 * every test shares it. Tests that change the viewer put it back before returning: shading is
 * switched on again, chart panels are reselected and the scan is restarted. Most checks read the
 * viewer's charts, series and labels through the ViewerFixture helpers. They drive the viewer with
 * synthetic mouse events or button clicks on the event thread, then poll with waitFor until the
 * expected state appears.
 */
package com.alvavia.app;

import static com.alvavia.app.ViewerFixture.*;
import static org.junit.Assert.*;

import com.alvavia.device.RFScanDevice;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The viewer on the simulated device, started with no preferences file.
 */
public class AirViewerTest {

	private static AirViewer viewer;

	@BeforeClass
	public static void startViewer() throws Exception {
		// A null preferences set starts the viewer with no preferences file, so saved values are
		// its defaults.
		viewer = start("ubnt://test:1", null);
	}

	@Test
	public void startsOnTheSimulatedDeviceFillsTheChartsAndWritesPreferences() throws Exception {
		assertEquals(" Rocket M5 (00:11:22:33:44:55) on ubnt://test:1", ((JLabel) find(viewer, "deviceInfo")).getText());
		final int frames = frames(viewer);
		// Ten more frames show the scan is running before the saved preferences are read.
		waitForFrames(viewer, frames + 10);
		assertEquals("3", savedPreferences().getProperty("preferences.schema.version"));
		assertEquals("", savedPreferences().getProperty("band.selection.test"));
		waitFor("waveform hits and waterfall rows", () -> {
			final DefaultXYZDataset waveform = get(viewer, "waveformDataset");
			final XYPlot waterfall = ((WaterfallChart) get(viewer, "waterfallChart")).getChart().getXYPlot();
			return waveform.indexOf("series") >= 0 && waveform.getItemCount(waveform.indexOf("series")) > 0
					&& waterfall.getDataset().getSeriesCount() > 3;
		});
		// After trimming, the rate label must hold only digits and dots.
		assertTrue(((JLabel) find(viewer, "rfFps")).getText().trim().matches("[0-9.]+"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void twoArgumentsAreAUsageError() {
		// More than one argument is rejected with IllegalArgumentException.
		AirViewer.main(new String[] { "ubnt://test:1", "ubnt://test:2" });
	}

	@Test
	public void averageTraceIsShadedDownToTheBottomUnlessSwitchedOff() throws Exception {
		// Shading is on by default: about every sampled column is green below the average (within
		// 0.2) and almost none 8 pixels above it (within 0.02).
		assertEquals(1.0, greenBelowAndAboveAverage()[0], 0.2);
		assertEquals(0.0, greenBelowAndAboveAverage()[1], 0.02);

		final ConfigDialog dialog = openPreferences(viewer);
		set(dialog, "avgTrace.shaded", false);
		saveAndWait(dialog);
		// With shading off and saved, the green below the average drops to near zero.
		assertEquals(0.0, greenBelowAndAboveAverage()[0], 0.1);

		// Switches shading back on for the other tests sharing the viewer.
		final ConfigDialog again = openPreferences(viewer);
		set(again, "avgTrace.shaded", true);
		saveAndWait(again);
	}

	/**
	 * Draws the real-time chart and gives the share of samples whose column is green halfway
	 * between the average trace and the bottom of the plot, and the share green 8 pixels above it.
	 */
	private double[] greenBelowAndAboveAverage() throws Exception {
		return onEdt(() -> {
			final JFreeChart chart = get(viewer, "realtimeChart");
			final XYPlot plot = get(viewer, "realtimePlot");
			final XYSeries average = get(viewer, "realtimeAverageRSSISeries");
			final ChartRenderingInfo info = new ChartRenderingInfo();
			// Rendering into a 1200x600 image with rendering info gives the data area of subplot 0
			// for converting values to pixels.
			final BufferedImage image = chart.createBufferedImage(1200, 600, info);
			final Rectangle2D area = info.getPlotInfo().getSubplotInfo(0).getDataArea();
			int below = 0, above = 0;
			// The first and last samples are skipped, so the divisor is count minus 2; 386 points
			// give 384 columns.
			for (int i = 1; i < average.getItemCount() - 1; i++) {
				final int x = (int) plot.getDomainAxis().valueToJava2D(average.getX(i).doubleValue(), area, plot.getDomainAxisEdge());
				final double y = plot.getRangeAxis().valueToJava2D(average.getY(i).doubleValue(), area, plot.getRangeAxisEdge());
				// Java2D y grows downward, so the average of y and maxY is halfway between the
				// trace and the plot's bottom.
				below += isGreen(image.getRGB(x, (int) ((y + area.getMaxY()) / 2))) ? 1 : 0;
				// Counted only when the point 8 pixels up is still inside the data area.
				above += y - 8 > area.getMinY() && isGreen(image.getRGB(x, (int) y - 8)) ? 1 : 0;
			}
			return new double[] { below / (average.getItemCount() - 2d), above / (average.getItemCount() - 2d) };
		});
	}

	private static boolean isGreen(int rgb) {
		final Color c = new Color(rgb);
		return c.getGreen() > 100 && c.getRed() < 60 && c.getBlue() < 60;
	}

	@Test
	public void hoverShowsFrequencyAndClicksPinAndRemoveMarkers() throws Exception {
		final XYPlot plot = get(viewer, "realtimePlot");
		// The hover label reads 5230.0000 MHz, not the pointer's 5230.1.
		onRealtimePlot(5230.1, -60, MouseEvent.MOUSE_MOVED);
		assertTrue(annotationTexts(plot).contains("5230.0000 MHz;"));
		// One click pins a marker, a second click at the same place removes it, a third pins it
		// again, and Clear markers then removes all of them.
		onRealtimePlot(5230.1, -60, MouseEvent.MOUSE_CLICKED);
		waitFor("a pinned marker", hasPowerAnnotation(plot, true));
		onRealtimePlot(5230.1, -60, MouseEvent.MOUSE_CLICKED);
		waitFor("the marker removed by a second click", hasPowerAnnotation(plot, false));
		onRealtimePlot(5230.1, -60, MouseEvent.MOUSE_CLICKED);
		waitFor("a pinned marker", hasPowerAnnotation(plot, true));
		onEdt(() -> {
			((JMenuItem) find(viewer.getJMenuBar(), "clearMarkersMenuItem")).doClick();
			return null;
		});
		waitFor("all markers cleared", hasPowerAnnotation(plot, false));
	}

	private void onRealtimePlot(double mhz, double dBm, int eventId) throws Exception {
		final ChartPanel panel = get(viewer, "realtimeChartPanel");
		final XYPlot plot = get(viewer, "realtimePlot");
		onEdt(() -> {
			// The real-time plot is subplot 0 of this panel; the channel strip is subplot 1.
			mouseAt(panel, plot, panel.getChartRenderingInfo().getPlotInfo().getSubplotInfo(0).getDataArea(), mhz, dBm, eventId);
			return null;
		});
	}

	private static String annotationTexts(XYPlot plot) {
		final StringBuilder texts = new StringBuilder();
		for (Object annotation : plot.getAnnotations()) {
			if (annotation instanceof XYTextAnnotation) {
				texts.append(((XYTextAnnotation) annotation).getText()).append(';');
			}
		}
		return texts.toString();
	}

	private static Callable<Boolean> hasPowerAnnotation(XYPlot plot, boolean expected) {
		// annotationTexts ends each text with ';', so " dBm;" matches only a text ending in "
		// dBm".
		return () -> annotationTexts(plot).contains(" dBm;") == expected;
	}

	@Test
	public void hoveringTheChannelStripHighlightsTheChannelOnAllCharts() throws Exception {
		final ChartPanel panel = get(viewer, "realtimeChartPanel");
		final XYPlot strip = get(viewer, "channelViewPlot");
		onEdt(() -> {
			// Hovering 5200 MHz at height 1.5 in the strip should mark 5180 to 5220 on all five
			// plots.
			mouseAt(panel, strip, panel.getChartRenderingInfo().getPlotInfo().getSubplotInfo(1).getDataArea(), 5200, 1.5,
					MouseEvent.MOUSE_MOVED);
			return null;
		});
		final XYPlot[] plots = { strip, get(viewer, "realtimePlot"), ((JFreeChart) get(viewer, "waveformChart")).getXYPlot(),
				((JFreeChart) get(viewer, "channelUsageChart")).getXYPlot(),
				((WaterfallChart) get(viewer, "waterfallChart")).getChart().getXYPlot() };
		for (XYPlot plot : plots) {
			assertTrue(hasChannelMarker(plot, 5180, 5220));
		}
	}

	@Test
	public void oneChartPanelStaysEnabled() throws Exception {
		final JCheckBoxMenuItem[] items = { (JCheckBoxMenuItem) find(viewer.getJMenuBar(), "chart.panel1.enabled"),
				(JCheckBoxMenuItem) find(viewer.getJMenuBar(), "chart.panel2.enabled"),
				(JCheckBoxMenuItem) find(viewer.getJMenuBar(), "chart.panel3.enabled") };
		// as the View menu's check boxes and their Alt+n accelerators do
		for (JCheckBoxMenuItem item : items) {
			// Each clearing is posted to the event thread as the menu would do it; the viewer
			// refuses the last one.
			SwingUtilities.invokeLater(() -> item.setSelected(false));
		}
		// The refusal message is answered with OK.
		assertTrue(answerMessage("OK").startsWith("At least one chart must be enabled."));
		// Panel 3 is selected again and is the only panel left in the graphs panel.
		waitFor("panel 3 enabled again", () -> items[2].isSelected()
				&& ((JPanel) get(viewer, "graphsPanel")).getComponentCount() == 1);
		assertEquals("true", savedPreferences().getProperty("chart.panel3.enabled"));
		assertEquals("false", savedPreferences().getProperty("chart.panel1.enabled"));
		// Turns panels 1 and 2 back on for the other tests.
		onEdt(() -> {
			items[0].setSelected(true);
			items[1].setSelected(true);
			return null;
		});
	}

	@Test
	public void savesTheRealtimeChartAsCsv() throws Exception {
		final RFScanDevice device = get(viewer, "rfScanDevice");
		// With the scan stopped and a pause, the copied series matches what is exported.
		device.stopScan();
		Thread.sleep(500);
		final File file = new File(Files.createTempDirectory("csv").toFile(), "realtime.csv");
		final ChartPanel panel = get(viewer, "realtimeChartPanel");
		for (Object item : panel.getPopupMenu().getSubElements()) {
			if ("Save csv as...".equals(((JMenuItem) item).getText())) {
				clickLater((JMenuItem) item);
			}
		}
		waitFor("the file chooser", () -> showing(JFileChooser.class) != null);
		final XYSeries current = onEdt(() -> {
			// The clone and the approval run in one event-thread task, so the copy is of the
			// series the chooser saves.
			final XYSeries shown = (XYSeries) ((XYSeries) get(viewer, "realtimeCurrentRSSISeries")).clone();
			showing(JFileChooser.class).setSelectedFile(file);
			showing(JFileChooser.class).approveSelection();
			return shown;
		});
		waitFor("the csv file", () -> file.length() > 0);
		final List<String> lines = Files.readAllLines(file.toPath());
		// Rows after the header are series name, x, y.
		assertEquals("series,x,y", lines.get(0));
		int currentRows = 0, averageRows = 0, maximumRows = 0;
		for (String line : lines) {
			final String[] row = line.split(",");
			if (row[0].equals("Current")) {
				// Current rows must match the copied series exactly and in order.
				assertEquals(current.getX(currentRows).doubleValue(), Double.parseDouble(row[1]), 0);
				assertEquals(current.getY(currentRows++).doubleValue(), Double.parseDouble(row[2]), 0);
			}
			averageRows += row[0].equals("Average") ? 1 : 0;
			maximumRows += row[0].equals("Maximum") ? 1 : 0;
		}
		// Each trace writes 384 rows.
		assertEquals(384, currentRows);
		assertEquals(384, averageRows);
		assertEquals(384, maximumRows);
		// Restarts the scan stopped above for the other tests.
		device.startScan();
	}

	@Test
	public void resetRestartsTheScanWithTheNoteInTheMiddleOfTheChannelUsageAxis() throws Exception {
		final XYPlot oldChannelUsagePlot = ((JFreeChart) get(viewer, "channelUsageChart")).getXYPlot();
		// After 20 more frames the count before reset is clearly above a freshly restarted one.
		waitForFrames(viewer, frames(viewer) + 20);
		final int before = frames(viewer);
		clickLater((JButton) find(viewer, "resetDataButton"));
		// Reset is finished once the flag is cleared and the frame count has restarted, above zero
		// but below the earlier count.
		waitFor("the scan restarted", () -> !(Boolean) get(viewer, "resettingAllData") && frames(viewer) > 0
				&& frames(viewer) < before);
		XYTextAnnotation note = null;
		// Keeps the old plot's last annotation.
		for (Object annotation : oldChannelUsagePlot.getAnnotations()) {
			note = (XYTextAnnotation) annotation;
		}
		assertEquals("Calculating ...", note.getText());
		assertEquals(10.0, note.getY(), 0);
		// Reset replaces the channel usage plot.
		assertNotSame(oldChannelUsagePlot, ((JFreeChart) get(viewer, "channelUsageChart")).getXYPlot());
	}

	@Test
	public void newWaterfallDataSetsDropPeakListsQueuedForTheEarlierOnes() throws Exception {
		final WaterfallChart waterfall = get(viewer, "waterfallChart");
		final List<Throwable> failures = new ArrayList<Throwable>();
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Records uncaught exceptions from any thread; the earlier handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
		try {
			onEdt(() -> {
				// Cancels the waterfall timer and waits a second so no update runs during the
				// steps below.
				waterfall.cancelTimer();
				return null;
			});
			Thread.sleep(1000);
			onEdt(() -> {
				((BlockingQueue<List<Integer>>) get(waterfall, "rssiPeaksQueue")).put(Arrays.asList(-50));
				waterfall.createDataSets();
				waterfall.framesStarting();
				return null;
			});
			waitFor("new waterfall rows", () -> waterfall.getChart().getXYPlot().getDataset().getSeriesCount() > 3);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Comparing with an empty list makes a failure print the recorded exceptions.
		assertEquals(new ArrayList<Throwable>(), failures);
	}

	@Test
	public void aboutShowsBuildInfoAndSurvivesAClickOnTheLink() throws Exception {
		clickLater((JMenuItem) find(viewer.getJMenuBar(), "aboutMenuItem"));
		waitFor("the About box", () -> showing(AboutDialog.class) != null);
		final AboutDialog about = showing(AboutDialog.class);
		// The label must match exactly: r, the revision, then the date in parentheses.
		assertEquals("Build Info: r1 (2026-08-01 00:00:00 +0000 (Sat, 01 Aug 2026))",
				((JLabel) find(about, "buildInfoLabel")).getText());
		final JLabel url = (JLabel) find(about, "urlLabel");
		assertTrue(url.getText().contains("http://www.vendor.example"));
		onEdt(() -> {
			// A click on the link label must not close or break the About box, checked 300 ms
			// later.
			url.dispatchEvent(new MouseEvent(url, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			return null;
		});
		Thread.sleep(300);
		assertTrue(about.isShowing());
		onEdt(() -> {
			((JButton) find(about, "okButton")).doClick();
			return null;
		});
		assertFalse(about.isShowing());
	}
}
