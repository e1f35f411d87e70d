/*
 * Runs a Swing spectrum viewer. A background thread finds a scan device through the injected
 * locator, then initDevice sizes all data to the device's scan range and builds up to three
 * stacked charts: a waterfall or channel usage chart, a waveform hit map and a real-time trace
 * chart. Each frame given to handleFrame is downsampled into per-frequency RSSI hit trackers and,
 * on the event thread, folded into current, maximum and average traces; a 2-second timer task
 * turns the trackers into waveform points and channel usage percentages. Preferences are read from
 * a properties file under the user's home, edited through ConfigDialog and applied by rebuilding
 * renderers and the panel grid. A DeviceWatcher timer re-initialises, re-opens or re-finds a
 * silent device, and resetAllData replays the whole setup as a queue of event-thread steps while
 * the resettingAllData flag makes frame handlers and timer tasks skip their work.
 */
package com.alvavia.app;

import com.alvavia.chart.data.xy.UbntXIntervalSeries;
import com.alvavia.chart.renderer.xy.UbntXYAreaRenderer;
import com.alvavia.device.BasicSpan;
import com.alvavia.device.Channel;
import com.alvavia.device.RFScanDevice;
import com.alvavia.device.RFScanDeviceInfo;
import com.alvavia.device.RFScanDeviceLocator;
import com.alvavia.device.RFScanRange;
import com.alvavia.device.RssiFrame;
import com.alvavia.device.RssiFrameConsumer;
import com.alvavia.device.RssiFrameImpl;
import com.alvavia.device.remote.AbstractConnection;
import com.alvavia.util.FileUtils;
import com.alvavia.util.HzMath;
import com.alvavia.util.SpringFramework;
import com.alvavia.util.ui.BorderlessStatusWindow;
import com.alvavia.util.ui.GraphicsPanel;
import com.alvavia.util.ui.PaintDelegate;
import com.alvavia.util.ui.UiUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.block.EmptyBlock;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYShapeRenderer;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XIntervalSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import org.jfree.data.xy.YWithXInterval;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.jfree.ui.VerticalAlignment;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * AirViewer is a user interface which graphs the received signal strength
 * indicated by the channels of a spectrum sweep operation.
 */
public class AirViewer extends JFrame implements RssiFrameConsumer, ApplicationListener {

	// **************************************************************************************
	// STATIC / CONSTANT
	// **************************************************************************************
	private static Logger LOGGER = Logger.getLogger(AirViewer.class);

	/**
	 * Title font shared by the chart titles; it is read when a title is built, so reassigning it
	 * only affects titles built afterwards.
	 */
	public static Font chartTitleFont = new Font("Dialog", Font.BOLD, 11);

	// **************************************************************************************
	// PRIVATE
	// **************************************************************************************
	private static AirViewer viewer;

	/**
	 * Content pane with the graphs panel in its centre and, once addToolbar has run, the toolbar
	 * along the top.
	 */
	private JPanel jContentPane = null;

	/**
	 * Grid of enabled chart panels; until fillGraphsPanel first runs it holds only the background
	 * image panel.
	 */
	private JPanel graphsPanel = null;
	
	/**
	 * Panel for the channel usage bar chart; it fills slot 1 only when the waterfall preference is
	 * off.
	 */
	private ChartPanel channelUsagePanel = null;

	/**
	 * Panel 2, the waveform hit-map chart; its resize listener keeps chartWidth current.
	 */
	private ChartPanel chartPanel2 = null;

	/**
	 * Panel 3, the real-time trace chart, which also carries the channel bar strip and the channel
	 * viewer mouse listener.
	 */
	private ChartPanel realtimeChartPanel = null;

	private JMenuItem configMenuItem;

	private JMenu viewMenu;

	/**
	 * Status popup shown while connecting, resetting or recovering; the show, hide and label
	 * helpers dereference it, so it must exist, as initDataLogging ensures, before any of them
	 * run.
	 */
	private BorderlessStatusWindow statusWindow;

	private JFreeChart channelUsageChart;

	private JFreeChart realtimeChart;

	private JFreeChart waveformChart;

	/**
	 * Current device; null until the first device is found, and replaced by findRfScanDevice,
	 * which closes the old one first.
	 */
	private RFScanDevice rfScanDevice;

	/**
	 * Start of the scan range in whole MHz, truncated by setRange; base of every
	 * sample-index-to-MHz mapping.
	 */
	private int beginMHz = 0;

	/**
	 * End of the scan range in whole MHz; channelOutOfRange and getXInterval(Channel) use it as
	 * the upper limit.
	 */
	private int endMHz = 0;

	/**
	 * Lowest RSSI the device reports; readings are clamped up to it and tracker slots are counted
	 * from it.
	 */
	private int deviceRssiMin = 0;

	/**
	 * Highest RSSI the device reports; with deviceRssiMin it sizes each tracker array to max - min
	 * + 1 slots.
	 */
	private int deviceRssiMax = 0;

	/**
	 * Waveform panel width in pixels, set on resize; the hit-count legend gets a sixth of it, at
	 * most 250.
	 */
	private int chartWidth;

	/**
	 * Start of the current collection, reset by initDevice and resetAllData; the FPS figure
	 * measures time from it.
	 */
	private Date dataStartTimestamp;

	private String hsFilePath = "/help/airview.hs";

	private String supportUrl;

	/**
	 * Channel list reported by the device; read by the channel usage, channel strip, tooltip and
	 * mouse listener code.
	 */
	private java.util.List<Channel> channelDefinitions;

	/**
	 * Channels keyed by center frequency in MHz, the same Double values used as x in the channel
	 * series, so lookups by a series x value find the channel.
	 */
	private Map<Double, Channel> channelDefinitionsMap = new HashMap<Double, Channel>();

	/**
	 * Width in MHz for channel usage bars, read from its preference by initDevice, or 3.4 when
	 * that value is missing or unparsable.
	 */
	private Double channelUsageBarWidth;

	/**
	 * Error prompt from findRfScanDevice; handleFrame and DeviceWatcher dispose it once the device
	 * responds.
	 */
	private JDialog deviceErrorDialog;

	private Color darkGrayColor = new Color(50, 50, 50);

	/**
	 * Waterfall chart for slot 1; initDevice cancels the old one's timer and builds a new one each
	 * time.
	 */
	private WaterfallChart waterfallChart;

	/**
	 * From chart.panel1.waterfall: true puts the waterfall chart in slot 1, false the channel
	 * usage chart.
	 */
	private boolean waterfallChartEnabled = true;

	/**
	 * Preferences loaded by loadPreferences; menu item and dialog component names double as keys
	 * into it.
	 */
	private Properties prefs;

	/**
	 * Visibility of the three chart slots, read from chart.panel1..3.enabled by applyPreferences.
	 */
	boolean panel1Enabled = false;

	boolean panel2Enabled = false;

	boolean panel3Enabled = false;

	// Variables declaration
	private JMenuItem aboutMenuItem;

	private JMenuItem exitMenuItem;

	private JMenu fileMenu;

	private JMenu helpMenu;

	private JMenuBar mainMenuBar;

	private JMenuItem clearMarkersMenuItem;

	private JCheckBoxMenuItem enablePanel1MenuItem;

	private JCheckBoxMenuItem enablePanel3MenuItem;

	private JCheckBoxMenuItem enablePanel2MenuItem;

	private JDialog aboutDialog;

	/**
	 * Toolbar label showing frames per second, refreshed by each statistics pass.
	 */
	private JLabel rfFps;

	private JToolBar toolbar;

	private JLabel deviceInfo;

	/**
	 * Toolbar label with the frame count, refreshed for each drawn frame.
	 */
	private JLabel totalRfFrames;

	// maximum age in milliseconds of a tracker update; older trackers get
	// their count decremented
	private Long maxAgeMillis = 1000 * 90L;

	/**
	 * Ceiling for a single tracker's hit count, read by RssiTracker.incrementCount through
	 * getMaxHitCount.
	 */
	private int maxHitCount = 100;

	/**
	 * Highest tracker count seen since the last reset; it sizes the waveform paint scale.
	 */
	private int highestHitCount = 0;

	/**
	 * Hit count the waveform paint scale was last built for; it starts at 5 and the scale is
	 * rebuilt only when highestHitCount passes it.
	 */
	private int lastHighestHitCount = 5;

	/**
	 * Running total of tracker counts added by every statistics pass.
	 */
	private long totalHitCount = 0;

	/**
	 * Set once a statistics pass has pushed results to the charts; cleared by initDevice and
	 * resetAllData.
	 */
	private boolean summaryDataReady = false;

	/**
	 * Largest channel usage percentage seen since the last reset.
	 */
	private Double highestChannelPctUsage = 0.0;

	/**
	 * Accumulated weighted hit count per in-range channel center (MHz); each channel's percentage
	 * is its entry over the sum of all entries.
	 */
	private final SortedMap<Double, Double> channelUsageChannelHitCountsMap = new TreeMap<Double, Double>();

	// running RSSI sums per real-time sample, used to compute averages
	private List<Integer> realtimeRSSISumList;

	/**
	 * Responses since the scan began, frames and not-ready notices alike; DeviceWatcher takes
	 * growth in this count as proof the device is alive.
	 */
	private int totalResponseCnt = 0;

	/**
	 * Frames drawn on the event thread since the scan began; divisor for the average trace and
	 * input to the FPS figure.
	 */
	private int totalFrameCnt = 0;

	/**
	 * Frames accepted by handleFrame whose event-thread work is still pending; the cap on it drops
	 * frames when the event thread falls behind.
	 */
	private int queuedFrameCnt = 0;

	/**
	 * Lowest clamped RSSI since the last reset; it sets the lower end of the real-time axis.
	 */
	private Integer lowestRssi = Integer.MAX_VALUE;

	/**
	 * Highest clamped RSSI since the last reset; starting at Integer.MIN_VALUE lets the first
	 * reading replace it.
	 */
	private Integer highestRssi = Integer.MIN_VALUE;

	// <waveform sample index, RssiTracker[]>
	private SortedMap<Integer, RssiTracker[]> waveformSampleStatistics;

	// <real-time sample index, marker annotations>
	private Map<Integer, XYAnnotation[]> realtimePlotShapeAnnotations = new HashMap<Integer, XYAnnotation[]>();

	/**
	 * Per-sample maximum trace; each point only rises until the series is reseeded.
	 */
	private XYSeries realtimeMaxRSSISeries;

	/**
	 * Latest frame's clamped RSSI at each raw sample.
	 */
	private XYSeries realtimeCurrentRSSISeries;

	/**
	 * Running mean per raw sample, from realtimeRSSISumList divided by totalFrameCnt.
	 */
	private XYSeries realtimeAverageRSSISeries;

	/**
	 * Noise floor estimate in dBm: set from deviceRssiMin by createDatasets, then recomputed from
	 * the averages on each statistics pass.
	 */
	private int noiseFloor = -115;

	/**
	 * Real-time datasets keyed "current", "max" and "avg"; createRealtimeChart uses the first,
	 * applyPreferences attaches the others as datasets 1 and 2.
	 */
	private Map<String, XYSeriesCollection> datasets;

	/**
	 * Per-raw-sample averages copied from the average trace; their minimum drives the noise floor.
	 */
	private double[] realtimePowerAverages;

	// <MHz, channel center frequencies>
	private final SortedMap<Double, List<Double>> channelUsageMHzToChannelListMap = new TreeMap<Double, List<Double>>();

	/**
	 * Each timer is cancelled and replaced with a new Timer when its task is rescheduled, because
	 * a cancelled Timer accepts no further tasks.
	 */
	private Timer realtimeChartTimer;

	/**
	 * Runs the channel usage mouse listener's marker cleanup every 3 s.
	 */
	private Timer channelUsageChartTimer;

	/**
	 * Runs updatePanel1Chart every 2 s once frames start.
	 */
	private Timer sampleStatsTimer;

	/**
	 * Current watcher task; findRfScanDevice asks it whether the device is sending before showing
	 * its prompt.
	 */
	private DeviceWatcher deviceWatcherTask;

	private Timer deviceWatcherTimer;

	/**
	 * "Calculating ..." notes placed by resetAllData and removed together by framesStarting.
	 */
	private XYAnnotation channelUsageAnnot;

	private XYAnnotation waveformAnnot;

	/**
	 * Trace subplot of the real-time chart; rebuilt with the chart by each initDevice.
	 */
	private XYPlot realtimePlot;

	public Font legendFont = new Font("Dialog", Font.PLAIN, 9);

	/**
	 * Fixed-height bars, one per in-range channel, drawn in the strip under the real-time traces.
	 */
	private UbntXIntervalSeries channelViewSeries;

	private XYPlot channelViewPlot;

	/**
	 * Waveform points as MHz, RSSI and hit count; the first series is a placeholder and "series"
	 * is replaced on each statistics pass.
	 */
	private DefaultXYZDataset waveformDataset;

	/**
	 * Arrays behind the placeholder series: x holds each sample frequency, y is filled with
	 * deviceRssiMin and z stays 0.
	 */
	private double[][] waveformDatasetSeriesData;

	/**
	 * Channel usage bars, one per in-range channel, whose height is the usage percentage.
	 */
	private UbntXIntervalSeries channelUsageSeries;

	/**
	 * Silence in ms after which DeviceWatcher starts recovery.
	 */
	private long unresponsiveDeviceMaxMillis = 2000L;

	/**
	 * Set while resetAllData is rebuilding; frame handlers, timer tasks and mouse cleanups return
	 * early until the last queued reset step clears it.
	 */
	private boolean resettingAllData = false;

	/**
	 * Lock the timer tasks and frame handlers take when reading resettingAllData.
	 */
	private Object resettingLock = new Object();

	/**
	 * From this attempt number on, DeviceWatcher re-opens the device before re-initialising; once
	 * attempts exceed it, the watcher hands over to findRfScanDevice.
	 */
	private int maxReOpenRecoveryAttempts = 3;

	/**
	 * findRfScanDevice shows its retry prompt after every this many failed locate calls.
	 */
	private int maxReconnectAttempts = 3;

	/**
	 * Injected locator that finds devices from the preferences and reports progress to
	 * handleStatusMessage.
	 */
	private RFScanDeviceLocator deviceLocator;

	/**
	 * Records this instance as the static viewer used by inner classes, RssiTracker and getViewer;
	 * the last constructed instance wins.
	 */
	public AirViewer() {
		AirViewer.viewer = this;
		averageData = new AvgData();
	}

	/**
	 * Connection runs on its own thread because findRfScanDevice loops, sleeps and waits on a
	 * modal prompt until a device is found; device setup and the first scan are then posted to the
	 * event thread.
	 */
	private void initDataLogging() {
		Runnable r = new Runnable() {
			public void run() {
				// A window from an earlier run is hidden and disposed before the new one is made.
				if (null != statusWindow) {
					hideStatusWindow("initDataLoggging - recreating status window");
					statusWindow.dispose();
					statusWindow = null;
				}
				statusWindow = new BorderlessStatusWindow("Connecting to device ...");
				showStatusWindow("initDataLoggging - (re)creating status window");

				// From here locator progress arrives in handleStatusMessage and updates this
				// window.
				deviceLocator.setStatusConsumer(viewer);
				// Blocks until a device is found, or ends the process if the user chooses Close at
				// the prompt.
				findRfScanDevice(false);
				// initDevice builds Swing charts, so it runs on the event thread, and scanning
				// starts only after it returns.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						initDevice();
						rfScanDevice.startScan();
						hideStatusWindow("initDataLogging is starting scan in runnable.");
						SpringFramework.setInitialized(true);
					}
				});
				// Runs right after the post, usually before the posted setup itself has run.
				hideStatusWindow("AirViewer-Initializer thread is returning.");
			}
		};
		Thread t = new Thread(r, "AirViewer-Initializer");
		t.start();
	}

	/**
	 * Raw samples merged into one displayed sample; a power of two chosen by setRange.
	 */
	private int downsampling_ratio = 1;

	/**
	 * Samples per frame after downsampling, used by the waterfall, waveform and channel usage
	 * charts.
	 */
	private int downsampled_samples_per_frame = 128;

	/**
	 * Samples per frame as sent by the device, used by the real-time chart.
	 */
	private int raw_samples_per_frame = 128;

	/**
	 * MHz between displayed samples: the raw gap times downsampling_ratio.
	 */
	private double downsampled_sample_gap_mhz = 0;

	private double raw_sample_gap_mhz = 0;

	/**
	 * Range last given to setRange; null means the fallback values are in use.
	 */
	private RFScanRange range;

	/**
	 * Ceiling division, so a partial last group still yields a sample. For example 1000 samples at
	 * ratio 4 give 250, while 1001 give 250 and then 251 after the remainder check.
	 */
	private int compute_downsampled_sample_quantity(int originalQuantity, int ratio) {
		int qty = originalQuantity / ratio;
		if (qty * ratio < originalQuantity) {
			qty++;
		}
		return qty;
	}

	public int getSamplesQtyForChannelUsageChart() {
		return downsampled_samples_per_frame;
	}

	public double getSamplesGapForChannelUsageChart() {
		return downsampled_sample_gap_mhz;
	}

	/**
	 * Frequency of downsampled sample i is beginMHz + i * gap. For example with beginMHz 2400 and
	 * a 0.5 MHz gap, index 24 maps to 2412.0.
	 */
	public double getMHzForChannelUsageChartIndex(int i) {
		return beginMHz + (i * getSamplesGapForChannelUsageChart());
	}

	/**
	 * The waterfall, waveform and channel usage charts share one downsampled grid, which is why
	 * updatePanel1Chart can look up a waveform frequency in the map built from channel usage
	 * frequencies.
	 */
	public int getSamplesQtyForWaterfallChart() {
		return downsampled_samples_per_frame;
	}

	public double getSamplesGapForWaterfallChart() {
		return downsampled_sample_gap_mhz;
	}

	public double getMHzForWaterfallChartIndex(int i) {
		return beginMHz + (i * getSamplesGapForWaterfallChart());
	}

	/**
	 * Only the real-time chart uses the raw samples, so its indices line up with positions in an
	 * incoming frame.
	 */
	public int getSamplesQtyForRealTimeChart() {
		return raw_samples_per_frame;
	}

	public double getSamplesGapForRealTimeChart() {
		return raw_sample_gap_mhz;
	}

	public double getMHzForRealTimeChartIndex(int i) {
		return beginMHz + (i * getSamplesGapForRealTimeChart());
	}

	public int getSamplesQtyForWaveformChart() {
		return downsampled_samples_per_frame;
	}

	public double getSamplesGapForWaveformChart() {
		return downsampled_sample_gap_mhz;
	}

	public double getMHzForWaveformChartIndex(int i) {
		return beginMHz + (i * getSamplesGapForWaveformChart());
	}

	/**
	 * Derives every per-range value from the device's range; null restores fixed fallbacks of 128
	 * samples 1 MHz apart starting at 0, with RSSI -120..0.
	 */
	private void setRange(RFScanRange range) {
		this.range = range;

		if (range == null) {

			// ** this is the default, unknown range. For failure only.
			raw_samples_per_frame = 128;
			downsampling_ratio = 1;
			raw_sample_gap_mhz = 1;
			downsampled_samples_per_frame = 128;
			downsampled_sample_gap_mhz = 1;

			beginMHz = 0;
			endMHz = 0;
			deviceRssiMin = -120;
			deviceRssiMax = 0;

		} else {
			raw_samples_per_frame = range.getSamplesQty();
			raw_sample_gap_mhz = range.getSamplesGapMHz();

			// The cast truncates, so a range starting at a fractional MHz is mapped from the whole
			// MHz below it.
			beginMHz = (int) range.getBeginMHz();
			endMHz = (int) range.getEndMHz();

			deviceRssiMin = range.getMinPowerLevel();
			deviceRssiMax = range.getMaxPowerLevel();

			// ** smallest power-of-two downsampling_ratio that leaves at most 320 samples on screen
			downsampling_ratio = 1;
			// Worked example: 1000 raw samples try ratio 1 (1000) and 2 (500), then stop at 4
			// (250), giving 250 displayed samples four raw gaps apart.
			while ((raw_samples_per_frame / downsampling_ratio) > 320)
				downsampling_ratio <<= 1;

			downsampled_samples_per_frame = compute_downsampled_sample_quantity(raw_samples_per_frame,
					downsampling_ratio);

			downsampled_sample_gap_mhz = range.getSamplesGapMHz() * downsampling_ratio;

		}
	}

	/**
	 * Resets per-scan counters and initialises the device; only when the device then reports a
	 * range, device info and channels does it rebuild the range values, channel map, waterfall
	 * chart, datasets, chart panels and layout. When the device isn't ready it returns without
	 * building anything.
	 */
	private void initDevice() {

		if (rfScanDevice == null) {
			LOGGER.error("rfScanDevice is NULL in initDevice\n");
			return;
		}
		try {
			//** application level data reset (device-independent)
			// # of frames received from device since beginning of current scan
			totalFrameCnt = 0;
			// # of responses received from device since beginning of current
			// scan (determines unresponsive situations.)
			totalResponseCnt = 0;
			queuedFrameCnt = 0;
			dataStartTimestamp = new Date();
			summaryDataReady = false;

			rfScanDevice.preferencesChanged(prefs);
			rfScanDevice.initialize();
			if (!rfScanDevice.isInitialized()) {
				LOGGER.info("Still failing to initialize device.");
				return;
			}
			//** end application level data reset.

			//** device-specific data
			RFScanRange deviceRange = rfScanDevice.getCurrentRFScanRange();
			RFScanDeviceInfo devInfo = rfScanDevice.getDeviceInfo();
			channelDefinitions = rfScanDevice.getChannels();
			// Any missing piece stops setup here, leaving the earlier charts in place.
			if (null == deviceRange || null == devInfo || null == channelDefinitions) {
				LOGGER.info("Still failing to initialize device.");
				return;
			}

			LOGGER.info("Negotiated scan range: " + rfScanDevice.getCurrentRFScanRange());

			if (deviceRange == null) {
				if (null != devInfo) {
					// fall back to the first range the device reports
					deviceRange = devInfo.getRfRanges().get(0);
				}
				LOGGER.error("FAILED NEGOTIATION.");
			}

			// sets number of samplesPerFrame, beginMHz, and deviceRssiMax/Min
			setRange(deviceRange);

			// Any parse failure, including a missing key, for which Double.valueOf throws, falls
			// back to 3.4.
			try {
				channelUsageBarWidth = Double
						.valueOf(prefs.getProperty("chart.channelUsage.barWidth.airviewm"));
			} catch (final Exception e) {
				LOGGER.debug("No channel usage bar width defined (or problem in the defintion) - going with defaults.");
				channelUsageBarWidth = 3.4D;
			}

			if (channelDefinitions != null) {
				// Keys are center frequencies in MHz; a later channel with the same center
				// replaces an earlier one.
				for (final Iterator<Channel> iterator = channelDefinitions.iterator(); iterator.hasNext();) {
					final Channel chDef = iterator.next();
					channelDefinitionsMap.put(HzMath.Hz_TO_MHz(chDef.getCenterFrequencyHz()), chDef);
				}
			}

			LOGGER.info(rfScanDevice);

			// The toolbar label must already exist, so initializeUi has to run before this.
			deviceInfo.setText(" " + devInfo.getDeviceName() + " (" + devInfo.getDeviceId() + ")" + " on "
					+ rfScanDevice.getPortName());

			// The old chart's timer is cancelled before the chart is dropped.
			if (waterfallChart != null) {
				waterfallChart.cancelTimer();
				waterfallChart = null;
			}
			waterfallChart = new WaterfallChart(this);

			// Order matters: createDatasets needs the new waterfall chart and fills the series
			// that createGraphPanels wires into the charts, and applyPreferences then sets
			// renderers on the new real-time plot and fills the panel grid.
			viewer.createDatasets();
			viewer.createGraphPanels();
			applyPreferences();
		} catch (final Throwable t) {
			// Any failure in setup, errors included, is only printed, so the caller carries on as
			// if setup finished.
			t.printStackTrace(System.err);
		}
	}

	/**
	 * Closes any current device, then loops until one is found. From a normal start each pass
	 * calls the locator, and every maxReconnectAttempts failures the user is asked to retry or
	 * close; called from the watcher, the first pass prompts straight away. Retry starts a fresh
	 * count, Close exits, and once found the device's frames are routed to this viewer.
	 */
	private void findRfScanDevice(boolean fromWatcher) {

		// ** see if there is an existing rfScanDevice that we need to clean up.
		if (rfScanDevice != null) {
			rfScanDevice.close();
			rfScanDevice = null;
		}

		// Remote device address from the command line or system property; used here only in status
		// and prompt text.
		final String property = System.getProperty("com.alvavia.device.remote");

		int connectionAttemptCnt = 0;
		while (rfScanDevice == null) {
			connectionAttemptCnt++;

			// From the watcher the first pass skips the locator; after a retry fromWatcher is
			// cleared, so later passes do call it.
			if (!fromWatcher) {

				if (connectionAttemptCnt > 1) {
					setStatusLabelText("Connecting ... (attempt " + connectionAttemptCnt + ")");
					setProgressLabelText("Connecting to " + property + " failed.");
				} else {
					setStatusLabelText("Connecting ... ");
					setProgressLabelText("Connecting to " + property);
				}

				showStatusWindow("findRfScanDevice is just starting");

				connectionDebugMessage("findRfScanDevice: locateDevice invoked");
				rfScanDevice = deviceLocator.locateDevice(prefs);
				connectionDebugMessage("findRfScanDevice: locateDevice returned");
			}

			if (null == rfScanDevice) {

				connectionDebugMessage("findRfScanDevice: we still have nothing.");

				// With maxReconnectAttempts 3, attempts 1 and 2 sleep about a third of a second
				// and try again, and attempt 3 prompts.
				if (0 == (connectionAttemptCnt % maxReconnectAttempts) || fromWatcher) {

					if (0 == (connectionAttemptCnt % maxReconnectAttempts)) {
						connectionDebugMessage("findRfScanDevice: hit max reconnect attempts.  Show prompt.");
					}

					final Object[] os = { "Retry", "Close" };
					final String lastConnectionError = deviceLocator.getLastConnectionError();

					final JOptionPane pane = new JOptionPane(
							"Unable to connect to device!\n\n" + "Device is unreachable or is not in Spectral Analysis mode.\n\n"
									+ "Connecting to " + property + ".\n\n"
									+ (null != lastConnectionError ? "Last Error: " + lastConnectionError + ".\n" : "\n"),
							JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, os, os[0]);
					if (null != deviceErrorDialog) {
						deviceErrorDialog.dispose();
						deviceErrorDialog = null;
					}

					deviceErrorDialog = pane.createDialog(viewer, "AirView Device Error");
					hideStatusWindow("findRfScanDevice excessive tries.  About to show error prompt.");

					// If the watcher sees frames again, the prompt is dropped unshown and the
					// method returns here.
					if (deviceWatcherTask != null && deviceWatcherTask.isDeviceSending()) {
						deviceErrorDialog.dispose();
						deviceErrorDialog = null;
						hideStatusWindow("findRfScanDevice detected normal operations via deviceWatcherTask status.");
						return;
					}
					UiUtils.centerComponent(deviceErrorDialog);
					// The dialog from createDialog is modal, so this thread waits here until the
					// user picks an option or closes it.
					deviceErrorDialog.setVisible(true);

					// The value is the chosen option string, or null when the window was closed;
					// Close or closing disposes the frame and exits with status 1.
					final Object value = pane.getValue();
					if (null == value || (value instanceof Integer && 1 == ((Integer) value).intValue())
							|| (value instanceof String && ((String) value).equals(os[1]))) {
						viewer.dispose();
						System.exit(1);
					}

					showStatusWindow("findRfScanDevice showed error prompt, but user selected retry.");
					rfScanDevice = null;
					UiUtils.centerComponent(pane);
					pane.setVisible(false);
					pane.setValue(false);
					deviceErrorDialog.setVisible(false);
					deviceErrorDialog.dispose();
					deviceErrorDialog = null;
					// Retry restarts the count, so the next prompt comes after another
					// maxReconnectAttempts failures.
					connectionAttemptCnt = 0;
					fromWatcher = false;
				} else {
					// Connection attempt failed; keep retrying.
					if (0 != (connectionAttemptCnt % maxReconnectAttempts)) {
						connectionDebugMessage("findRfScanDevice: not yet hit max reconnect attempts.  Sleep before re-attempt.");
						try {
							// sleep a little bit
							Thread.sleep(1000 / 3);
						} catch (final InterruptedException e) {
						}
					}
				}
			} else {
				connectionDebugMessage("findRfScanDevice: found!  Leaving recovery loop...");
			}
		}

		// A prompt left from an earlier failed pass is removed once a device is found.
		if (null != deviceErrorDialog) {
			deviceErrorDialog.dispose();
			deviceErrorDialog = null;
		}
		hideStatusWindow("findRfScanDevice is about to set frame consumer.  we found a device.");
		// From here the device delivers frames to handleFrame and the related callbacks of this
		// viewer.
		rfScanDevice.setFrameConsumer(AirViewer.viewer);
	}

	/**
	 * These status helpers each dereference statusWindow, so it must not be null when they run.
	 */
	private void hideStatusWindow(String message) {
		statusWindowDebugMessage("hideStatusWindow - " + message + (statusWindow.isVisible() ? "" : " [unnecessary]"));
		statusWindow.hideYourself();
	}

	private void setStatusLabelText(String text) {
		statusWindowDebugMessage("setStatusLabelText(" + text + ")");
		statusWindow.setStatusLabelText(text);
	}

	private void setProgressLabelText(String text) {
		statusWindowDebugMessage("setProgressLabelText(" + text + ")");
		statusWindow.setProgressLabelText(text);
	}

	private void showStatusWindow(String message) {
		statusWindowDebugMessage("showStatusWindow - " + message + (!statusWindow.isVisible() ? "" : " [unnecessary]"));
		statusWindow.showYourself();
	}

	private void statusWindowDebugMessage(String debug_message) {
	}

	private void connectionDebugMessage(String debug_message) {
	}

	private final boolean DEBUG_ADJUSTER = true;

	private void rangeAdjusterDebugMessage(String debug_message) {
	}

	/**
	 * This method initializes graphPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getGraphsPanel() {

		// The background GraphicsPanel paints the splash image stretched to the frame size; it
		// stays in the grid until fillGraphsPanel replaces it with the charts.
		graphsPanel = new JPanel();
		final GridLayout gridLayout = new GridLayout();
		gridLayout.setRows(1);
		gridLayout.setVgap(0);
		graphsPanel.setLayout(gridLayout);

		final Image i = AppConstants.mainPanelBackgroundIcon.getImage();

		final GraphicsPanel g = new GraphicsPanel(new PaintDelegate() {
			public void paint(Graphics2D g2) {
				g2.drawImage(i, 0, 0, AirViewer.this.getWidth(), AirViewer.this.getHeight(), graphsPanel);
			}

			public Dimension getPreferredSize() {
				return new Dimension(AirViewer.this.getWidth(), AirViewer.this.getHeight());
			}
		});
		graphsPanel.add(g);

		graphsPanel.setBackground(darkGrayColor);

		return graphsPanel;
	}

	/**
	 * Builds the waterfall panel and the three other chart panels, then links a channel viewer
	 * mouse listener on the real-time panel to the channel strip plot and all four data plots.
	 * createDatasets must have run for the current range.
	 */
	private void createGraphPanels() {

		waterfallChart.createChartPanel();

		waterfallChart.resetWaterfallChartPaintScale();

		// Create the charts.
		createChannelUsageGraphPanel();
		createWaveformGraphPanel();
		createRealtimeGraphPanel();

		XYPlot waterfallPlot = waterfallChart.getChart().getXYPlot();

		// The previous listener is cancelled and replaced by one bound to the new plots.
		if (channelViewerMouseListener != null) {
			realtimeChartPanel.removeChartMouseListener(channelViewerMouseListener);
			channelViewerMouseListener.cancel();
			channelViewerMouseListener = null;
		}

		channelViewerMouseListener = new ChannelViewerMouseListener(this, channelViewPlot, new XYPlot[] {
				channelUsageChart.getXYPlot(), waterfallPlot, waveformChart.getXYPlot(), realtimePlot });
		realtimeChartPanel.addChartMouseListener(channelViewerMouseListener);
	}

	// listens to mouse position on the real-time chart
	protected ChannelViewerMouseListener channelViewerMouseListener = null;

	/**
	 * Rebuilds the grid with one row per enabled slot, top to bottom 1, 2, 3. Slot 1 holds the
	 * waterfall or the channel usage panel according to waterfallChartEnabled; the other of the
	 * two stays out of the grid.
	 */
	private void fillGraphsPanel() {
		// The grid is emptied first; on the first call this removes the background image panel.
		if (graphsPanel.getComponentCount() > 0) {
			graphsPanel.removeAll();
			final GridLayout gridLayout = new GridLayout();
			// numEnabledPanels is counted by applyPreferences, which must run before this.
			gridLayout.setRows(numEnabledPanels);
			gridLayout.setVgap(0);
			graphsPanel.setLayout(gridLayout);
		}

		if (waterfallChartEnabled) {
			waterfallChart.getChartPanel().setVisible(panel1Enabled);
		} else {
			channelUsagePanel.setVisible(panel1Enabled);
		}

		chartPanel2.setVisible(panel2Enabled);
		realtimeChartPanel.setVisible(panel3Enabled);

		if (panel1Enabled) {
			graphsPanel.add(waterfallChartEnabled ? waterfallChart.getChartPanel() : channelUsagePanel, null);
		}
		if (panel2Enabled) {
			graphsPanel.add(chartPanel2, null);
		}
		if (panel3Enabled) {
			graphsPanel.add(realtimeChartPanel, null);
		}

		// The waveform title row and legend are rebuilt for 20 hit-count steps after each layout
		// change.
		resetWaveformPaintScale(20);

		graphsPanel.repaint();
	}

	/**
	 * This method creates and arranges the Channel Usage graphs panel.
	 * 
	 * @return the chart panel
	 */
	private ChartPanel createChannelUsageGraphPanel() {
		// The ChartPanel flags leave out the properties item and zoom, and keep save, print and
		// tooltips.
		channelUsageChart = createChannelUsageChart();

		channelUsagePanel = new ChartPanel(channelUsageChart, false, true, true, false, true);
		channelUsagePanel.setMouseZoomable(false);
		final EtchedBorder border = new EtchedBorder();
		channelUsagePanel.setBorder(border);
		channelUsagePanel.setBackground(darkGrayColor);

		JPopupMenu popupMenu = channelUsagePanel.getPopupMenu();
		JMenuItem saveCsvMenuItem = new JMenuItem("Save csv as...");
		// The CSV item goes in at position 2 of the popup; the loop below relabels the built-in
		// "Save as..." item, stopping at the first match.
		popupMenu.insert(saveCsvMenuItem, 2);
		
		// rename 'Save as...' to 'Save png as...' in the popup menu.
		MenuElement[] subElements = popupMenu.getSubElements();
		for (int i = 0; i < subElements.length; i++) {
			if (subElements[i] instanceof JMenuItem) {
				JMenuItem menuItem = (JMenuItem) subElements[i];
				if (menuItem.getText().equals("Save as...")) {
					menuItem.setText("Save png as...");
					break;
				}
			}
		}
		
		saveCsvMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveChartAsCsv(channelUsagePanel);
			}
		});

		// The listener handles mouse moves and, being also a TimerTask on its own timer, clears
		// stale markers every 3 s.
		final ChannelUsageChartMouseListener listener = new ChannelUsageChartMouseListener(channelUsagePanel);
		channelUsagePanel.addChartMouseListener(listener);
		// A previous timer is cancelled and purged so its listener task stops before the new one
		// is scheduled.
		if (null != channelUsageChartTimer) {
			channelUsageChartTimer.cancel();
			channelUsageChartTimer.purge();
			channelUsageChartTimer = null;
		}
		channelUsageChartTimer = new Timer(getClass().getSimpleName() + ".channelUsageChartTimer");
		channelUsageChartTimer.schedule(listener, 1000L * 3, 1000L * 3);
		final XYPlot plot = (XYPlot) channelUsageChart.getPlot();
		final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Usage starts on a fixed 0..20 % axis; updatePanel1Chart later turns on auto range.
		rangeAxis.setRange(0.0, 20.0);
		final NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
		domainAxis.setUpperMargin(0.025);
		domainAxis.setLowerMargin(0.025);
		return channelUsagePanel;
	}

	/**
	 * This method creates and arranges the Waveform graph panel
	 * 
	 * @return the chart panel
	 */
	private ChartPanel createWaveformGraphPanel() {
		waveformChart = createWaveformChart();

		chartPanel2 = new ChartPanel(waveformChart, false, true, true, false, true);
		chartPanel2.setMouseZoomable(false);

		JPopupMenu popupMenu = chartPanel2.getPopupMenu();
		JMenuItem saveCsvMenuItem = new JMenuItem("Save csv as...");
		popupMenu.insert(saveCsvMenuItem, 2);
		
		// rename 'Save as...' to 'Save png as...' in the popup menu.
		MenuElement[] subElements = popupMenu.getSubElements();
		for (int i = 0; i < subElements.length; i++) {
			if (subElements[i] instanceof JMenuItem) {
				JMenuItem menuItem = (JMenuItem) subElements[i];
				if (menuItem.getText().equals("Save as...")) {
					menuItem.setText("Save png as...");
					break;
				}
			}
		}
		
		saveCsvMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveChartAsCsv(chartPanel2);
			}
		});

		final EtchedBorder border = new EtchedBorder();
		chartPanel2.setBorder(border);
		chartPanel2.setName("WaveformGraphPanel");
		chartPanel2.setBackground(darkGrayColor);
		// On resize the width is recorded and the legend rebuilt for the last hit count, since the
		// legend width derives from chartWidth.
		chartPanel2.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				chartWidth = e.getComponent().getWidth();
				if (lastHighestHitCount > 0) {
					resetWaveformPaintScale(lastHighestHitCount);
				}
			}
		});
		return chartPanel2;
	}

	/**
	 * Same popup and border setup as the other panels; its mouse listener shows a frequency cursor
	 * and, scheduled on realtimeChartTimer, clears it after idle time.
	 */
	private ChartPanel createRealtimeGraphPanel() {
		realtimeChart = createRealtimeChart();

		realtimeChartPanel = new ChartPanel(realtimeChart, false, true, true, false, true);
		
		JPopupMenu popupMenu = realtimeChartPanel.getPopupMenu();
		JMenuItem saveCsvMenuItem = new JMenuItem("Save csv as...");
		popupMenu.insert(saveCsvMenuItem, 2);
		
		// rename 'Save as...' to 'Save png as...' in the popup menu.
		MenuElement[] subElements = popupMenu.getSubElements();
		for (int i = 0; i < subElements.length; i++) {
			if (subElements[i] instanceof JMenuItem) {
				JMenuItem menuItem = (JMenuItem) subElements[i];
				if (menuItem.getText().equals("Save as...")) {
					menuItem.setText("Save png as...");
					break;
				}
			}
		}
		
		saveCsvMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveChartAsCsv(realtimeChartPanel);
			}
		});

		realtimeChartPanel.setMouseZoomable(false);
		final EtchedBorder border = new EtchedBorder();
		realtimeChartPanel.setBorder(border);
		realtimeChartPanel.setBackground(darkGrayColor);

		final RealtimeChartMouseListener listener = new RealtimeChartMouseListener(realtimeChartPanel);
		realtimeChartPanel.addChartMouseListener(listener);
		if (null != realtimeChartTimer) {
			realtimeChartTimer.cancel();
			realtimeChartTimer.purge();
			realtimeChartTimer = null;
		}
		realtimeChartTimer = new Timer(getClass().getSimpleName() + ".realtimeChartTimer");
		realtimeChartTimer.schedule(listener, 1000L * 3, 1000L * 3);
		return realtimeChartPanel;
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		jContentPane = new JPanel();
		jContentPane.setLayout(new BorderLayout());
		jContentPane.add(getGraphsPanel(), BorderLayout.CENTER);
		return jContentPane;
	}

	/**
	 * Launches this application
	 */
	public static void main(String[] args) {

		// The system look and feel is required; failing to set it ends the process with status 1.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (final Exception e) {
			LOGGER.error(e);
			System.exit(1);
		}

		// Zero or one argument is accepted; an existing com.alvavia.device.remote system property
		// wins over the argument, and with neither, startup fails.
		if (args.length != 0 && args.length != 1) {
			throw new IllegalArgumentException(
					"Usage Error!  Correct usage: com.alvavia.app.AirViewer <url>");
		}
		if (System.getProperty("com.alvavia.device.remote") == null && args.length == 1) {
			System.setProperty("com.alvavia.device.remote", args[0]);
		}
		if (System.getProperty("com.alvavia.device.remote") == null) {
			throw new IllegalArgumentException(
					"Usage Error!  Correct usage: com.alvavia.app.AirViewer <url>");
		}

		Application.init();

		LOGGER.info("LookAndFeel manager: " + UIManager.getSystemLookAndFeelClassName());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The frame comes from the Spring context; the UI is built and shown before the
				// connecting thread starts, because device setup later reads the preferences and
				// toolbar labels made here.
				final AirViewer bean = SpringFramework.getBean(AirViewer.class);
				bean.initializeUi();
				bean.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				bean.setVisible(true);
				bean.graphsPanel.repaint();
				bean.initDataLogging();
			}
		});
	}

	/**
	 * Reads the preferences file under the user's home, merging in new defaults when its schema
	 * version differs from the default one; if it can't be read, the defaults are saved to that
	 * path and used.
	 */
	private void loadPreferences() {
		String user_home = System.getProperty("user.home");
		if (null != user_home) {
			// Backslashes become forward slashes so the path built below uses one separator style.
			user_home = user_home.replace('\\', '/');
		}
		LOGGER.info("user.home: " + user_home);

		final String prefsDir = user_home + "/Ubiquiti-Networks/";
		final String prefsFile = prefsDir + "AirView.properties";

		final Properties defaultPreferences = getDefaultPreferences();
		Properties properties = null;
		try {
			// A file with no schema version also triggers the merge, because equals(null) is
			// false.
			properties = FileUtils.loadProperties(prefsFile);
			// when the preference schema version changed, merge in the new defaults
			if (!defaultPreferences.getProperty("preferences.schema.version").equals(
					properties.getProperty("preferences.schema.version"))) {
				syncPreferences(properties, defaultPreferences);
			}
		} catch (final FileNotFoundException e) {
			LOGGER.warn("Unable to locate user preference properties file \"" + prefsFile + "\".  Creating a new one.");
			// not much to do, gonna go with default preferences.
		} catch (final IOException e) {
			LOGGER.warn("Problems trying to load properties file \"" + prefsFile + "\". msg: " + e.getMessage());
			// again, just going with defaults
		}

		// if still null, resort to defaults and save them.
		if (null == properties) {
			properties = defaultPreferences;
			// The file path is stored in the properties themselves, under
			// FileUtils.PROPERTIES_FILEPATH_KEY, before saving.
			properties.put(FileUtils.PROPERTIES_FILEPATH_KEY, prefsFile);
			try {
				FileUtils.saveProperties(properties, "\n AirView saved preferences. Please be very careful with any manual\n "
						+ "edits as wrong/unexpected values can cause application instability.\n\n"
						+ " NOTE:  If you want to disable/comment-out a particular value, simply\n"
						+ " add a .BAK at the end of its attribute name and the application will\n "
						+ "effectively ignore it.  Putting a hash (#) in front of the attribute name\n "
						+ "will not work as the application will delete that entry upon next save.\n\n");
			} catch (final IOException e) {
				LOGGER.warn("Problems trying to save properties file \"" + prefsFile + "\". msg: " + e.getMessage());
			}
		}
		prefs = properties;
		LOGGER.info(prefs);
	}

	/**
	 * Per-device key for the chosen band: "band.selection." plus the host from the remote device
	 * URI, or "band.selection.default" when no URI is set or it can't be parsed, so each device
	 * keeps its own band choice.
	 */
	public static String getBandSelectionPropertyName() {
		final String propName = "band.selection.";
		final String property = System.getProperty("com.alvavia.device.remote");
		if (null != property) {
			try {
				return propName + AbstractConnection.getHostFromRemoteURI(property);
			} catch (final MalformedURLException e) {
				return propName + "default";
			}
		}
		return propName + "default";
	}

	/**
	 * Same scheme for the last custom range, which is stored as "custom: <begin>..<end>".
	 */
	public static String getLastCustomBandSelectionPropertyName() {
		final String propName = "band.last_custom_range.";
		final String property = System.getProperty("com.alvavia.device.remote");
		if (null != property) {
			try {
				return propName + AbstractConnection.getHostFromRemoteURI(property);
			} catch (final MalformedURLException e) {
				return propName + "default";
			}
		}
		return propName + "default";
	}

	/**
	 * Defaults, including the per-device band keys with empty values; raising
	 * preferences.schema.version makes loadPreferences merge keys added here into existing user
	 * files.
	 */
	private Properties getDefaultPreferences() {

		final Properties properties = new Properties();
		properties.put("currentTrace.enabled", "true");
		properties.put("avgTrace.enabled", "true");
		properties.put("avgTrace.shaded", "true");
		properties.put("maxTrace.enabled", "true");
		properties.put("maxTrace.shaded", "false");
		properties.put(getBandSelectionPropertyName(), "");
		properties.put(getLastCustomBandSelectionPropertyName(), "");

		properties.put("chart.channelUsage.barWidth.airviewm", "4");
		properties.put("chart.channelUsage.barWidth.airview2", "4");
		properties.put("chart.channelUsage.barWidth.airview9", "1.7");

		properties.put("chart.panel1.enabled", "true");
		properties.put("chart.panel2.enabled", "true");
		properties.put("chart.panel3.enabled", "true");

		properties.put("chart.panel1.waterfall", "true");
		properties.put("chart.panel1.channelUsage", "false");

		final String windowSize;

		// Windows gets a narrower default window than other systems.
		if (Application.OS.toLowerCase().contains("windows")) {
			windowSize = "1024x768";
		} else {
			windowSize = "1250x768";
		}
		properties.put("window.size", windowSize);
		properties.put("window.state", "normal");
		properties.put("airview9.channelDefs",
				"900/3,902/3,904/3,906/3,908/3,910/3,912/3,914/3,916/3,918/3,920/3,922/3,924/3,926/3,928/3,930/3");
		properties.put("preferences.schema.version", "3");
		return properties;
	}

	/**
	 * Adds each default key the user's file lacks, keeps every existing value, takes the default
	 * schema version and saves.
	 */
	private void syncPreferences(Properties properties, Properties defaults) {
		LOGGER.info("Synchronizing user's preferences with new defaults ...");
		LOGGER.info(" - user's schema: " + properties.getProperty("preferences.schema.version")
				+ ", default schema: " + defaults.getProperty("preferences.schema.version"));
		for (final Iterator<?> i = defaults.keySet().iterator(); i.hasNext();) {
			final String key = (String) i.next();
			if (null == properties.getProperty(key)) {
				properties.put(key, defaults.get(key));
			}
		}
		properties.put("preferences.schema.version", defaults.getProperty("preferences.schema.version"));
		// finally, resave the file so that it's schema version also gets updated in the file.
		try {
			FileUtils.saveProperties(properties, "\n AirView saved preferences. Please be very careful with any manual\n "
					+ "edits as wrong/unexpected values can cause application instability.\n\n"
					+ " NOTE:  If you want to disable/comment-out a particular value, simply\n"
					+ " add a .BAK at the end of its attribute name and the application will\n "
					+ "effectively ignore it.  Putting a hash (#) in front of the attribute name\n "
					+ "will not work as the application will delete that entry upon next save.\n\n");
		} catch (final IOException e) {
			LOGGER.warn("Problems saving properties file \"" + properties.getProperty(FileUtils.PROPERTIES_FILEPATH_KEY) + "\". msg: "
					+ e.getMessage());
		}
	}

	/**
	 * Only ConfigSavedEvent is handled, with the dialog as its source; the dialog closes only when
	 * its values passed validation, so a bad custom range can be corrected in place.
	 */
	public void onApplicationEvent(ApplicationEvent event) {

		if (null == event) {
			return;
		}

		if (event instanceof ConfigSavedEvent) {
			final ConfigDialog configDialog = (ConfigDialog) event.getSource();
			final boolean savedOk = saveConfigDialogSettings(configDialog);
			if (savedOk) {
				configDialog.setVisible(false);
				configDialog.dispose();
			}
			return;
		}
	}

	/**
	 * Copies the dialog's values into prefs, syncs the panel menu checkboxes, applies and saves,
	 * and resets all data when the band changed or had no earlier value. Returns false when the
	 * custom range failed validation; values read before the failing component are still stored
	 * and applied.
	 */
	private boolean saveConfigDialogSettings(ConfigDialog dialog) {
		boolean ok = true;

		final String oldBand = (String) prefs.get(getBandSelectionPropertyName());

		if (!getConfigDialogData(dialog)) {
			ok = false;
		}

		final String newBand = (String) prefs.get(getBandSelectionPropertyName());

		// When a checkbox state changes, its item listener runs enableChartsStateChanged, which
		// also saves and applies.
		enablePanel1MenuItem.setSelected("true".equals(prefs.getProperty("chart.panel1.enabled")));
		enablePanel2MenuItem.setSelected("true".equals(prefs.getProperty("chart.panel2.enabled")));
		enablePanel3MenuItem.setSelected("true".equals(prefs.getProperty("chart.panel3.enabled")));
		saveAndApplyPreferences();

		if (null == oldBand || !oldBand.equals(newBand)) {
			resetAllData();
		}

		return ok;
	}

	/**
	 * Applying comes before saving, so a failed save still leaves the change on screen.
	 */
	private void saveAndApplyPreferences() {

		applyPreferences();
		savePreferences();
	}

	private void savePreferences() {
		LOGGER.info("Saving user's preferences ...");
		try {
			FileUtils.saveProperties(prefs, "\n AirView saved preferences. Please be very careful with any manual\n "
					+ "edits as wrong/unexpected values can cause application instability.\n\n"
					+ " NOTE:  If you want to disable/comment-out a particular value, simply\n"
					+ " add a .BAK at the end of its attribute name and the application will\n "
					+ "effectively ignore it.  Putting a hash (#) in front of the attribute name\n "
					+ "will not work as the application will delete that entry upon next save.\n\n");
		} catch (final IOException e) {
			LOGGER.error("Problems trying to save configuration preferences.", e);
		}
	}

	/**
	 * Builds the frame: listeners, preferences, content pane, menus, size, position and toolbar.
	 * It must run before initDataLogging because device setup writes to the toolbar labels and
	 * reads prefs.
	 */
	private void initializeUi() {

		aboutDialog = new AboutDialog(this, rootPaneCheckingEnabled);

		supportUrl = System.getProperty("support.url");

		// Listeners are added only while the frame has no window listener, so a repeated call
		// doesn't register them twice.
		if (getWindowListeners().length < 1) {
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					if (rfScanDevice != null) {
						LOGGER.info("Window is closing - closing device resources ...");
						rfScanDevice.stopScan();
					}
					savePreferences();
				}
			});
			addWindowStateListener(new WindowAdapter() {
				public void windowStateChanged(WindowEvent evt) {
					final int oldState = evt.getOldState();
					final int newState = evt.getNewState();
					// Iconify changes are only logged; maximising and restoring are stored in
					// window.state and saved at once.
					if ((oldState & Frame.ICONIFIED) == 0 && (newState & Frame.ICONIFIED) != 0) {
						LOGGER.debug("Frame was iconized");
					} else if ((oldState & Frame.ICONIFIED) != 0 && (newState & Frame.ICONIFIED) == 0) {
						LOGGER.debug("Frame was deiconized");
					}
					if ((oldState & Frame.MAXIMIZED_BOTH) == 0 && (newState & Frame.MAXIMIZED_BOTH) != 0) {
						LOGGER.debug("Frame was maximized");
						prefs.put("window.state", "maximized");
						savePreferences();
					} else if ((oldState & Frame.MAXIMIZED_BOTH) != 0 && (newState & Frame.MAXIMIZED_BOTH) == 0) {
						LOGGER.debug("Frame was minimized");
						prefs.put("window.state", "normal");
						savePreferences();
					}
				}
			});
			// The new size goes into prefs but isn't saved here; it is written by the next save,
			// such as when the window closes.
			addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					super.componentResized(e);
					final Component comp = e.getComponent();
					final String windowSize = "" + comp.getWidth() + "x" + comp.getHeight();
					prefs.put("window.size", windowSize);
				}
			});
		}
		LOGGER.info("Loading preferences ...");
		// Preferences must be loaded before the menu items below read their initial states.
		loadPreferences();

		LOGGER.info("Constructing the UI panes ...");

		setContentPane(getJContentPane());
		setTitle(System.getProperty("app.name"));

		// mainMenuBar

		mainMenuBar = new JMenuBar();
		fileMenu = new JMenu();
		exitMenuItem = new JMenuItem();
		helpMenu = new JMenu();
		aboutMenuItem = new JMenuItem();

		mainMenuBar.setName("mainMenuBar");

		viewMenu = new JMenu();
		configMenuItem = new JMenuItem();
		clearMarkersMenuItem = new JMenuItem();
		enablePanel1MenuItem = new JCheckBoxMenuItem();
		enablePanel2MenuItem = new JCheckBoxMenuItem();
		enablePanel3MenuItem = new JCheckBoxMenuItem();

		fileMenu.setText("File");
		fileMenu.setName("fileMenu");

		exitMenuItem.setText("Exit");
		exitMenuItem.setName("exitMenuItem");
		exitMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				exitMenuItemActionPerformed(evt);
			}
		});
		fileMenu.add(exitMenuItem);

		mainMenuBar.add(fileMenu);

		viewMenu.setText("View");
		viewMenu.setName("viewMenu");

		// Alt+1..3 toggle the panels; each checkbox's name equals its preference key, which
		// enableChartsStateChanged relies on.
		enablePanel1MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, ActionEvent.ALT_MASK));
		enablePanel1MenuItem.setSelected("true".equals(prefs.getProperty("chart.panel1.enabled")));
		enablePanel1MenuItem.setText("Enable Chart Panel 1 (top)");
		enablePanel1MenuItem.setName("chart.panel1.enabled");
		enablePanel1MenuItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				enableChartsStateChanged(evt);
			}
		});
		viewMenu.add(enablePanel1MenuItem);

		enablePanel2MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, ActionEvent.ALT_MASK));
		enablePanel2MenuItem.setSelected("true".equals(prefs.getProperty("chart.panel2.enabled")));
		enablePanel2MenuItem.setText("Enable Chart Panel 2 (middle)");
		enablePanel2MenuItem.setName("chart.panel2.enabled");
		enablePanel2MenuItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				enableChartsStateChanged(evt);
			}
		});
		viewMenu.add(enablePanel2MenuItem);

		enablePanel3MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, ActionEvent.ALT_MASK));
		enablePanel3MenuItem.setSelected("true".equals(prefs.getProperty("chart.panel3.enabled")));
		enablePanel3MenuItem.setText("Enable Chart Panel 3 (bottom)");
		enablePanel3MenuItem.setName("chart.panel3.enabled");
		enablePanel3MenuItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				enableChartsStateChanged(evt);
			}
		});
		viewMenu.add(enablePanel3MenuItem);

		viewMenu.add(new JSeparator());

		clearMarkersMenuItem.setText("Clear All Markers");
		clearMarkersMenuItem.setName("clearMarkersMenuItem");
		clearMarkersMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				clearMarkersMenuItemActionPerformed(evt);
			}
		});
		viewMenu.add(clearMarkersMenuItem);

		viewMenu.add(new JSeparator());

		configMenuItem.setText("Preferences...");
		configMenuItem.setName("configMenuItem");
		configMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				configMenuItemActionPerformed(evt);
			}
		});
		viewMenu.add(configMenuItem);
		mainMenuBar.add(viewMenu);

		helpMenu.setText("Help");
		helpMenu.setName("helpMenu");

		aboutMenuItem.setText("About");
		aboutMenuItem.setName("aboutMenuItem");
		aboutMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				aboutMenuItemActionPerformed(evt);
			}
		});
		helpMenu.add(aboutMenuItem);

		mainMenuBar.add(helpMenu);

		setJMenuBar(mainMenuBar);

		setIconImage(AppConstants.appShortcutIcon.getImage());

		// window.size is parsed as WIDTHxHEIGHT; any failure, whether null, a missing part or a
		// non-number, resets it to 1024x768 and saves.
		final String property = prefs.getProperty("window.size");
		Dimension windowDim = null;
		try {
			final String[] ss = property.split("x");
			final int i = Integer.parseInt(ss[0]);
			final int j = Integer.parseInt(ss[1]);
			windowDim = new Dimension(i, j);
		} catch (final Exception e) {
			LOGGER.warn("Improper window size was specified in user's preferences: " + property);
			// reset to default...
			windowDim = new Dimension(1024, 768);
			prefs.setProperty("window.size", "1024x768");
			savePreferences();
		}
		setSize(windowDim);

		UiUtils.centerComponent(AirViewer.viewer);

		if ("maximized".equals(prefs.getProperty("window.state"))) {
			setExtendedState(Frame.MAXIMIZED_BOTH);
		}
		AirViewer.this.repaint();
		addToolbar();
	}

	/**
	 * Clears every drawn marker; the keys are copied first because clearRealTimeFrequencyMarker
	 * removes entries from the map being walked. Placeholder entries with no drawn shape stay.
	 */
	private void clearMarkersMenuItemActionPerformed(ActionEvent event) {
		LOGGER.info("Clearing all markers ...");

		synchronized (realtimePlotShapeAnnotations) {
			List<Integer> ints = new ArrayList<Integer>();
			for (final Integer integer : realtimePlotShapeAnnotations.keySet()) {
				ints.add(integer);
			}
			for (final Integer integer : ints) {
				clearRealTimeFrequencyMarker(integer);
			}
		}
	}

	/**
	 * Keeps at least one chart enabled by forcing panel 3 on, writes each checkbox into prefs
	 * under its name, then applies and saves.
	 */
	private void enableChartsStateChanged(ItemEvent event) {

		if (!(enablePanel1MenuItem.isSelected() || enablePanel2MenuItem.isSelected() || enablePanel3MenuItem.isSelected())) {
			JOptionPane.showMessageDialog(AirViewer.this, "At least one chart must be enabled.\n"
					+ "Enabling Real-time Chart (recommended).", "Chart Chooser Error", JOptionPane.ERROR_MESSAGE);
			// This fires the item listener again, so the method re-enters once with panel 3
			// selected.
			enablePanel3MenuItem.setSelected(true);
		}

		final Component[] components = { enablePanel1MenuItem, enablePanel2MenuItem, enablePanel3MenuItem };
		for (int i = 0; i < components.length; i++) {
			final String name = components[i].getName();
			if (prefs.containsKey(name)) {
				final JCheckBoxMenuItem component = (JCheckBoxMenuItem) components[i];
				prefs.setProperty(name, component.isSelected() ? "true" : "false");
			}
		}

		saveAndApplyPreferences();

	}

	/**
	 * Builds the toolbar; deviceInfo, totalRfFrames and rfFps are written later by initDevice,
	 * handleFrame and the statistics pass.
	 */
	private void addToolbar() {
		final JLabel jLabel = new JLabel();
		deviceInfo = new JLabel();
		final JToolBar.Separator jSeparator = new JToolBar.Separator();
		final JToolBar.Separator jSeparator1 = new JToolBar.Separator();
		final JLabel jLabel2 = new JLabel();
		final JLabel jLabel3 = new JLabel();
		totalRfFrames = new JLabel();
		rfFps = new JLabel();

		toolbar = new JToolBar();
		final JPanel jPanel = new JPanel();
		resetDataButton = new JButton();

		toolbar.setRollover(true);
		toolbar.setName("toolbar");
		jLabel.setText("Device:");

		jLabel.setName("deviceInfoLabel");
		toolbar.add(jLabel);

		deviceInfo.setText(" locating ...");
		deviceInfo.setName("deviceInfo");
		toolbar.add(deviceInfo);

		jSeparator.setName("toolbarSeparator1");
		toolbar.add(jSeparator);

		jLabel3.setText(" Total RF Frames:");
		jLabel3.setName("totalRfFramesLabel");
		toolbar.add(jLabel3);

		totalRfFrames.setText(" calculating ...");
		totalRfFrames.setName("totalRfFrames");
		toolbar.add(totalRfFrames);

		jSeparator1.setName("toolbarSeparator2");
		toolbar.add(jSeparator1);

		jLabel2.setText(" FPS:");

		jLabel2.setName("rfFpsLabel");
		toolbar.add(jLabel2);

		rfFps.setText(" calculating ...");

		rfFps.setName("rfFps");
		toolbar.add(rfFps);

		jPanel.setName("toolbarButtonsPanel");
		jPanel.setLayout(new BorderLayout());

		resetDataButton.setText("Reset All Data");
		resetDataButton.setFocusable(false);
		resetDataButton.setHorizontalTextPosition(SwingConstants.CENTER);
		resetDataButton.setName("resetDataButton");
		resetDataButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		// The reset is posted rather than run inside the listener, so the button's own event
		// finishes first.
		resetDataButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						resetAllData();
					}
				});
			}
		});
		jPanel.add(resetDataButton, BorderLayout.AFTER_LINE_ENDS);

		toolbar.add(jPanel);
		getContentPane().add(toolbar, BorderLayout.PAGE_START);
	}

	/**
	 * Applies trace visibility and shading to the real-time plot and rebuilds the chart grid; it
	 * needs realtimePlot and datasets, so it works only after createDatasets and
	 * createGraphPanels.
	 */
	private void applyPreferences() {

		final boolean currentTraceEnabled = "true".equals(prefs.getProperty("currentTrace.enabled"));
		final boolean avgTraceEnabled = "true".equals(prefs.getProperty("avgTrace.enabled"));
		final boolean avgTraceShaded = "true".equals(prefs.getProperty("avgTrace.shaded"));
		final boolean maxTraceEnabled = "true".equals(prefs.getProperty("maxTrace.enabled"));
		final boolean maxTraceShaded = "true".equals(prefs.getProperty("maxTrace.shaded"));

		realtimePlot.getRenderer(0).setSeriesVisible(0, currentTraceEnabled);

		// renderer type: area (shaded) or lines
		final UbntXYAreaRenderer avgTraceRenderer = new UbntXYAreaRenderer(avgTraceShaded ? UbntXYAreaRenderer.AREA
				: UbntXYAreaRenderer.LINES);
		// The shaded area is drawn down to deviceRssiMin, the bottom of the device's range.
		avgTraceRenderer.setDrawingBaseline(deviceRssiMin);
		avgTraceRenderer.setOutline(true);
		avgTraceRenderer.setSeriesPaint(0, Color.green);
		avgTraceRenderer.setSeriesVisible(0, avgTraceEnabled);

		final UbntXYAreaRenderer maxTraceRenderer = new UbntXYAreaRenderer(maxTraceShaded ? UbntXYAreaRenderer.AREA
				: UbntXYAreaRenderer.LINES);
		maxTraceRenderer.setDrawingBaseline(deviceRssiMin);
		maxTraceRenderer.setOutline(true);
		maxTraceRenderer.setSeriesPaint(0, Color.blue);
		maxTraceRenderer.setSeriesVisible(0, maxTraceEnabled);

		// Datasets 1 and 2 get fresh renderers on each call; dataset 0, the current trace, keeps
		// the renderer from createRealtimeChart with its visibility set above.
		realtimePlot.setDataset(1, datasets.get("avg"));
		realtimePlot.setRenderer(1, avgTraceRenderer);

		realtimePlot.setDataset(2, datasets.get("max"));
		realtimePlot.setRenderer(2, maxTraceRenderer);

		panel1Enabled = "true".equals(prefs.getProperty("chart.panel1.enabled"));
		panel2Enabled = "true".equals(prefs.getProperty("chart.panel2.enabled"));
		panel3Enabled = "true".equals(prefs.getProperty("chart.panel3.enabled"));

		waterfallChartEnabled = "true".equals(prefs.getProperty("chart.panel1.waterfall"));

		numEnabledPanels = 0;
		if (panel1Enabled) {
			numEnabledPanels++;
		}
		if (panel2Enabled) {
			numEnabledPanels++;
		}
		if (panel3Enabled) {
			numEnabledPanels++;
		}

		fillGraphsPanel();
	}

	/**
	 * This method is handles the aboutMenu
	 * 
	 * @param evt - ActionEvent object.
	 */
	private void aboutMenuItemActionPerformed(ActionEvent evt) {
		aboutDialog.setVisible(true);
	}

	/**
	 * A new dialog each time; initData runs first so its band list exists when setConfigDialogData
	 * selects the saved entry.
	 */
	private void configMenuItemActionPerformed(ActionEvent evt) {
		final ConfigDialog configDialog = new ConfigDialog(AirViewer.this, rootPaneCheckingEnabled);
		configDialog.setRFScanDevice(rfScanDevice);
		configDialog.initData();
		setConfigDialogData(configDialog);
		configDialog.setResizable(false);
		configDialog.setVisible(true);
	}

	/**
	 * This method handles the exitMenu
	 */
	private void exitMenuItemActionPerformed(ActionEvent evt) {
		setVisible(false);
		dispose();
		System.exit(0);
	}

	/**
	 * Return enclosing ConfigDialog for given component.
	 * 
	 * @param component
	 * @return ConfigDialog enclosing or null if 'component' is not enclosed by a ConfigDialog.
	 */
	private ConfigDialog getConfigDialogParent(Component component) {
		for (; !(component instanceof ConfigDialog) && null != component; component = component.getParent()) {
		}
		return (ConfigDialog) component;
	}

	/**
	 * Clamps begin and end to the device's maximum span, aligns begin down to a 5 MHz step from
	 * the span start, widens an empty range by 5 MHz and rounds the span up to a multiple of 5 by
	 * moving end. Without a device only the last step runs. For example, with a span starting at
	 * 2400, a request of 2403..2417 gets begin 2400 and span 17, so end grows by 3 to 2420.
	 */
	private int getAdjustedRangeValueMHz(int begin, int end, boolean returnBegin) {

		rangeAdjusterDebugMessage("getAdjustedRangeValueMHz(" + begin + ", " + end + ", " + returnBegin + ")");
		if (null != rfScanDevice) {
			rangeAdjusterDebugMessage("rfScanDevice.getMaximumSpan() = " + rfScanDevice.getMaximumSpan());

			if (begin < (int) rfScanDevice.getMaximumSpan().getBeginMHz()) {
				rangeAdjusterDebugMessage("begin " + begin + " less than hw limit " + (int) rfScanDevice.getMaximumSpan().getBeginMHz() + ".  set to hw limit.");
				begin = (int) rfScanDevice.getMaximumSpan().getBeginMHz();
			}

			if (begin > (int) rfScanDevice.getMaximumSpan().getEndMHz()) {
				rangeAdjusterDebugMessage("begin " + begin + " greater than hw limit " + (int) rfScanDevice.getMaximumSpan().getBeginMHz() + ".  set to hw limit.");
				begin = (int) rfScanDevice.getMaximumSpan().getEndMHz();
			}

			if (end < (int) rfScanDevice.getMaximumSpan().getBeginMHz()) {
				rangeAdjusterDebugMessage("end " + end + " less than hw limit " + (int) rfScanDevice.getMaximumSpan().getBeginMHz() + ".  set to hw limit.");
				end = (int) rfScanDevice.getMaximumSpan().getBeginMHz();
			}

			if (end > (int) rfScanDevice.getMaximumSpan().getEndMHz()) {
				rangeAdjusterDebugMessage("end " + end + " greater than hw limit " + (int) rfScanDevice.getMaximumSpan().getBeginMHz() + ".  set to hw limit.");
				end = (int) rfScanDevice.getMaximumSpan().getEndMHz();
			}

			// Offset from the span start; after clamping it is never negative, so the remainder
			// lies in 0..4.
			int beginSlackToAlignWith5MHz = begin - (int) rfScanDevice.getMaximumSpan().getBeginMHz();

			if (beginSlackToAlignWith5MHz % 5 != 0) {
				rangeAdjusterDebugMessage("start " + begin + " not aligned to 5MHz boundary.  adjusted to "
						+ (begin - (beginSlackToAlignWith5MHz % 5)) + ".");
				begin = begin - (beginSlackToAlignWith5MHz % 5);
			}

			// A zero-width range grows by 5 MHz: downward when it sits at the span's end,
			// otherwise upward.
			if (begin == end) {
				rangeAdjusterDebugMessage("start " + begin + " same as end + " + end + ".");
				if (begin == (int) rfScanDevice.getMaximumSpan().getEndMHz()) {
					rangeAdjusterDebugMessage("expanding to 5MHz span by reducing begin MHz to " + (begin - 5) + ".");
					begin = begin - 5;
				} else {
					rangeAdjusterDebugMessage("expanding to 5MHz span by increasing end MHz to " + (end + 5) + ".");
					end = end + 5;
				}
			}
		}

		int span = end - begin;

		if (span % 5 != 0) {
			end = end + (5 - (span % 5));
			rangeAdjusterDebugMessage("span " + span + " is not an even multiple of 5Mhz.  Expanding end to " + end
					+ ".");
		}

		return returnBegin ? begin : end;
	}

	/**
	 * Asks for a file, as the chart's own "Save png as..." does, and writes the chart's data there as
	 * CSV: a header, then a row per data item with the series name, x, y and, for XYZ data, z. A
	 * combined plot is written subplot by subplot.
	 */
	void saveChartAsCsv(ChartPanel chartPanel) {
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(chartPanel.getDefaultDirectoryForSaveAs());
		fileChooser.setFileFilter(new FileNameExtensionFilter("CSV files (*.csv)", "csv"));
		if (fileChooser.showSaveDialog(chartPanel) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String filename = fileChooser.getSelectedFile().getPath();
		// ".csv" is appended when the chosen name lacks it.
		if (!filename.endsWith(".csv")) {
			filename = filename + ".csv";
		}
		final Plot plot = chartPanel.getChart().getPlot();
		final List<?> plots = plot instanceof CombinedDomainXYPlot ? ((CombinedDomainXYPlot) plot).getSubplots()
				: Collections.singletonList(plot);
		try {
			final PrintWriter out = new PrintWriter(filename, "UTF-8");
			// The header gets a z column only when the first subplot's first dataset is XYZ, as
			// for the waveform chart.
			out.println("series,x,y" + (((XYPlot) plots.get(0)).getDataset() instanceof XYZDataset ? ",z" : ""));
			for (final Object subplot : plots) {
				for (int d = 0; d < ((XYPlot) subplot).getDatasetCount(); d++) {
					final XYDataset dataset = ((XYPlot) subplot).getDataset(d);
					// Empty dataset slots are skipped; a row reads like "Current,2412.0,-85.0".
					for (int series = 0; null != dataset && series < dataset.getSeriesCount(); series++) {
						for (int item = 0; item < dataset.getItemCount(series); item++) {
							out.println(dataset.getSeriesKey(series) + "," + dataset.getXValue(series, item) + ","
									+ dataset.getYValue(series, item) + (dataset instanceof XYZDataset ? ","
											+ ((XYZDataset) dataset).getZValue(series, item) : ""));
						}
					}
				}
			}
			out.close();
		} catch (final IOException e) {
			LOGGER.error("Problems trying to save chart data to " + filename, e);
			JOptionPane.showMessageDialog(AirViewer.this, "Unable to save " + filename + ": " + e.getMessage(),
					"Save csv as...", JOptionPane.ERROR_MESSAGE);
		}
	}

	private int getAdjustedBeginMHz(int adjustedBeginMHz, int adjustedEndMHz) {
		return getAdjustedRangeValueMHz(adjustedBeginMHz, adjustedEndMHz, true);
	}

	private int getAdjustedEndMHz(int adjustedBeginMHz, int adjustedEndMHz) {
		return getAdjustedRangeValueMHz(adjustedBeginMHz, adjustedEndMHz, false);
	}

	/**
	 * Walks the dialog's component tree and writes values into prefs under component names. Plain
	 * containers are descended; ItemSelectable components such as checkboxes and combo boxes are
	 * read instead, because they are Containers too. Returns false at the first invalid custom
	 * range after showing an error; values written before then stay in prefs.
	 */
	private boolean getConfigDialogData(Container container) {
		final Component[] components = container.getComponents();
		Component component = null;
		for (int i = 0; i < components.length; i++) {
			component = components[i];
			if (component instanceof Container && !(component instanceof ItemSelectable)) {
				if (!getConfigDialogData((Container) component)) {
					return false;
				}
			} else {
				final String name = component.getName();
				// Toggle values are stored only under names already in prefs, so unknown buttons
				// are ignored.
				if (prefs.containsKey(name)) {
					String value;
					if (component instanceof JCheckBox) {
						value = ((JCheckBox) component).isSelected() ? "true" : "false";
						prefs.setProperty(name, value);
					} else if (component instanceof JToggleButton) {
						value = ((JToggleButton) component).isSelected() ? "true" : "false";
						prefs.setProperty(name, value);
					}
				}
				if (component instanceof JComboBox) {
					// A range item is stored by its label; a string item as is, except the
					// custom-band entry, which becomes "custom: <begin>..<end>" from the dialog's
					// fields; no selection stores an empty string.
					final JComboBox comboBox = (JComboBox) component;

					// ** save selected band (and if custom, range too)
					if (null != comboBox.getSelectedItem() && comboBox.getSelectedItem() instanceof RFScanRange) {
						final RFScanRange selectedRange = (RFScanRange) comboBox.getSelectedItem();

						prefs.setProperty(name, selectedRange.getLabel());

					} else if (null != comboBox.getSelectedItem() && comboBox.getSelectedItem() instanceof String) {
						String s = (String) comboBox.getSelectedItem();

						if (s.equals(ConfigDialog.CUSTOM_BAND)) {
							// ** build scan range string from text field
							// values
							final ConfigDialog configDialogParent = getConfigDialogParent(container);

							if (null != configDialogParent) {

								int requestedBeginMHz = 0, requestedEndMHz = 0;

								try {
									requestedBeginMHz = Integer.valueOf(configDialogParent.getBandBeginMHz());
								} catch (final NumberFormatException e) {
									JOptionPane.showMessageDialog(AirViewer.this,
											"Invalid start frequency: " + configDialogParent.getBandBeginMHz()
													+ ".\n", "Band Selection Error", JOptionPane.ERROR_MESSAGE);
									return false;
								}

								try {
									requestedEndMHz = Integer.valueOf(configDialogParent.getBandEndMHz());
								} catch (final NumberFormatException e) {
									JOptionPane.showMessageDialog(AirViewer.this,
											"Invalid end frequency: " + configDialogParent.getBandEndMHz() + ".\n",
											"Band Selection Error", JOptionPane.ERROR_MESSAGE);
									return false;
								}

								// Begin must be strictly below end, so 2400..2400 is rejected
								// before adjustment.
								if (requestedBeginMHz >= requestedEndMHz) {
									JOptionPane.showMessageDialog(AirViewer.this,
											"Invalid range: " + configDialogParent.getBandBeginMHz() + ".."
													+ configDialogParent.getBandEndMHz() + ".\n",
											"Band Selection Error", JOptionPane.ERROR_MESSAGE);
									return false;
								}

								final int adjustedBeginMHz = getAdjustedBeginMHz(requestedBeginMHz, requestedEndMHz);
								// The end is adjusted against the already adjusted begin.
								final int adjustedEndMHz = getAdjustedEndMHz(adjustedBeginMHz, requestedEndMHz);

								// The user is told when adjustment changed the values; the
								// adjusted range is what gets stored.
								if (adjustedBeginMHz != requestedBeginMHz || adjustedEndMHz != requestedEndMHz) {
									JOptionPane.showMessageDialog(AirViewer.this,
											"Your range was automatically adjusted to: " + adjustedBeginMHz + ".."
													+ adjustedEndMHz + ".\n", "Band Selection Adjusted",
											JOptionPane.ERROR_MESSAGE);
								}

								s = "custom: " + adjustedBeginMHz + ".." + adjustedEndMHz;

								// ** remember this range for the next time the config dialog opens
								prefs.setProperty(getLastCustomBandSelectionPropertyName(), s);
							}
						}

						prefs.setProperty(name, s);
					} else {
						prefs.setProperty(name, "");
					}
				}
			}
		}

		return true;
	}

	/**
	 * Reverse of getConfigDialogData: selects toggles and combo entries from prefs by component
	 * name, restores a saved custom range into the dialog fields, and for the dialog itself
	 * enables dependent components and loads the last custom range.
	 */
	private void setConfigDialogData(Container container) {
		final Component[] components = container.getComponents();
		Component component = null;
		for (int i = 0; i < components.length; i++) {
			component = components[i];

			if (component instanceof Container && !(component instanceof ItemSelectable)) {
				setConfigDialogData((Container) component);
			} else {

				if (null == component.getName()) {
					continue;
				}

				final String propertyValue = prefs.getProperty(component.getName());

				if (null != propertyValue) {
					// ** found an appropriate property
					if (component instanceof JToggleButton) {
						// ** true for button types
						final boolean isSelected = propertyValue.equals("true") || propertyValue.equals("yes");
						((JToggleButton) component).setSelected(isSelected);
					} else if (component instanceof JComboBox) {
						final JComboBox comboBox = (JComboBox) component;

						// ** restore selected band (and if custom, range too)
						boolean success = false;
						// A saved value matches a range item by label, a string item by text, or,
						// when it starts with "custom: ", the custom-band entry; an unmatched
						// value is cleared and the first item selected.
						for (int ii = 0, n = comboBox.getItemCount(); ii < n; ii++) {
							if (comboBox.getItemAt(ii) instanceof RFScanRange) {
								final RFScanRange itemRange = (RFScanRange) comboBox.getItemAt(ii);

								if (null != itemRange.getLabel() && itemRange.getLabel().equals(propertyValue)) {
									comboBox.setSelectedIndex(ii);
									success = true;
									break;
								}
							} else if (comboBox.getItemAt(ii) instanceof String) {
								String s = (String) comboBox.getItemAt(ii);

								if (s.equals(propertyValue)) {
									comboBox.setSelectedIndex(ii);
									success = true;
									break;
								} else if (propertyValue.startsWith("custom: ") && s.equals(ConfigDialog.CUSTOM_BAND)) {
									success = true;
									comboBox.setSelectedIndex(ii);
									s = propertyValue;
									// The pattern splits "custom: 2400..2480" into "2400" and
									// "2480"; text that doesn't match comes back unchanged and
									// fails to parse.
									String start = s.replaceFirst("custom: ([0-9.]*)[.][.]([0-9.]*)", "$1");
									String end = s.replaceFirst("custom: ([0-9.]*)[.][.]([0-9.]*)", "$2");
									int beginMHz = 0, endMHz = 0;
									try {
										beginMHz = Integer.valueOf(start);
										endMHz = Integer.valueOf(end);
									} catch (final NumberFormatException e) {
										// A bad or reversed saved range leaves the custom entry
										// selected but the dialog's fields unset.
										continue;
									}
									if (beginMHz >= endMHz) {
										continue;
									}
									Component comp = component;
									while (!(comp instanceof ConfigDialog) && null != comp) {
										comp = comp.getParent();
									}
									if (comp instanceof ConfigDialog) {
										((ConfigDialog) comp).setBandBeginMHz(beginMHz);
										((ConfigDialog) comp).setBandEndMHz(endMHz);
									}
									break;
								}
							}
						}
						if (!success) {
							prefs.setProperty(component.getName(), "");
							comboBox.setSelectedIndex(0);
						}
					}
				}
			}
		}

		// This part runs only at the top-level call, after every child component is set.
		if (container instanceof ConfigDialog) {

			((ConfigDialog) container).enableDisableComponentsAfterLoading();

			String s = (String) prefs.get(getLastCustomBandSelectionPropertyName());
			if (null != s && s.length() > 0) {
				String start = s.replaceFirst("custom: ([0-9.]*)[.][.]([0-9.]*)", "$1");
				String end = s.replaceFirst("custom: ([0-9.]*)[.][.]([0-9.]*)", "$2");
				try {
					int beginMHz = Integer.valueOf(start);
					int endMHz = Integer.valueOf(end);
					// The last custom range goes through the same adjustment as new input, so it
					// is brought into the current device's span; a reversed or unparsable one is
					// cleared.
					if (beginMHz < endMHz) {
						// ** make sure we discard bad history data...
						beginMHz = getAdjustedBeginMHz(beginMHz, endMHz);
						endMHz = getAdjustedEndMHz(beginMHz, endMHz);

						((ConfigDialog) container).setLastCustomRange(new BasicSpan(HzMath.MHz_TO_Hz(beginMHz), HzMath
								.MHz_TO_Hz(endMHz)));
					} else {
						prefs.setProperty(getLastCustomBandSelectionPropertyName(), "");
					}
				} catch (final NumberFormatException e) {
					prefs.setProperty(getLastCustomBandSelectionPropertyName(), "");
				}
			}
		}
	}

	/**
	 * Called once frames begin: starts the 2 s statistics timer and a 1 s DeviceWatcher whose
	 * baseline is the current response count, removes the "Calculating ..." notes and re-enables
	 * the reset button.
	 */
	public void framesStarting() {
		final TimerTask statsTask = new TimerTask() {
			public void run() {
				synchronized (resettingLock) {
					if (resettingAllData) {
						return;
					}
				}
				updatePanel1Chart();
			}
		};

		waterfallChart.framesStarting();

		// ** Handle Timer for reporting stats.
		if (null != sampleStatsTimer) {
			sampleStatsTimer.cancel();
			sampleStatsTimer.purge();
			sampleStatsTimer = null;
		}
		sampleStatsTimer = new Timer(getClass().getSimpleName() + ".sampleStatsTimer");
		sampleStatsTimer.schedule(statsTask, 1L * 2000L, 1L * 2000L); // update every 2 seconds

		// ** Timer for detecting a stopped device
		if (null != deviceWatcherTimer) {
			deviceWatcherTimer.cancel();
			deviceWatcherTimer.purge();
			deviceWatcherTimer = null;
		}
		deviceWatcherTimer = new Timer(getClass().getSimpleName() + ".deviceWatcherTimer");
		deviceWatcherTask = new DeviceWatcher(totalResponseCnt);
		deviceWatcherTimer.schedule(deviceWatcherTask, 1000L, 1000L);

		// Both notes are set together by resetAllData, so one check covers both.
		if (channelUsageAnnot != null) {
			((XYPlot) channelUsageChart.getPlot()).removeAnnotation(channelUsageAnnot);
			((XYPlot) waveformChart.getPlot()).removeAnnotation(waveformAnnot);
		}

		resetDataButton.setEnabled(true);
		resetDataButton.setText("Reset All Data");

		hideStatusWindow("End of framesStarting.  Should be running now.");
	}

	/**
	 * Returns Double.MAX_VALUE for an empty array.
	 */
	private static double min(final double[] array) {
		double min = Double.MAX_VALUE;
		for (int i = 0; i < array.length; i++) {
			if (array[i] < min) {
				min = array[i];
			}
		}
		return min;
	}

	/**
	 * Real-time y-axis limits in dBm, kept by the clamping setters below.
	 */
	private int realtimeRangeMax = -10;

	private int realtimeRangeMin = -100;

	private void resetRealtimeRange() {
		setRealtimeRange(-100, -10);
	}

	/**
	 * Fixes the real-time y-axis at the clamped limits with auto range off, so new frames don't
	 * rescale it.
	 */
	private void setRealtimeRange(int newMin, int newMax) {
		setRealtimeRangeMin(newMin);
		setRealtimeRangeMax(newMax);

		if (realtimePlot != null) {
			NumberAxis rangeAxis = (NumberAxis) realtimePlot.getRangeAxis();
			if (null != rangeAxis) {
				rangeAxis.setRange(realtimeRangeMin, realtimeRangeMax);
				rangeAxis.setLowerMargin(0.0D);
				rangeAxis.setUpperMargin(0.0D);
				rangeAxis.setAutoRangeIncludesZero(false);
				rangeAxis.setAutoRange(false);
			}
		}
	}

	/**
	 * Waveform y-axis limits in dBm, set through the clamping setters below.
	 */
	private int waveformRangeMax = 0;

	private int waveformRangeMin = -110;

	private void resetWaveformRange() {
		setWaveformRange(-110, 0);
	}

	/**
	 * The axis gets 5 dB of headroom above the maximum, so a maximum of -10 shows up to -5.
	 */
	private void setWaveformRange(int newMin, int newMax) {
		setWaveformRangeMin(newMin);
		setWaveformRangeMax(newMax);

		if (waveformChart != null) {
			XYPlot waveformPlot = (XYPlot) waveformChart.getPlot();
			if (waveformPlot != null) {
				NumberAxis rangeAxis = (NumberAxis) waveformPlot.getRangeAxis();
				if (null != rangeAxis) {
					rangeAxis.setRange(waveformRangeMin, waveformRangeMax + 5);
					rangeAxis.setLowerMargin(0.0D);
					rangeAxis.setAutoRange(false);
				}
			}
		}
	}

	private void setRealtimeRangeMax(int newRangeMax) {
		realtimeRangeMax = newRangeMax;
		if (realtimeRangeMax < -10) {
			realtimeRangeMax = -10;
		}
		if (realtimeRangeMax > -10) {
			realtimeRangeMax = -10;
		}
	}

	/**
	 * Keeps the lower limit in -130..-100: -90 becomes -100 and -140 becomes -130, so the axis
	 * always reaches at least -100.
	 */
	private void setRealtimeRangeMin(int newRangeMin) {
		realtimeRangeMin = newRangeMin;
		if (realtimeRangeMin < -130) {
			realtimeRangeMin = -130;
		}
		if (realtimeRangeMin > -100) {
			realtimeRangeMin = -100;
		}
	}

	private void setWaveformRangeMax(int newRangeMax) {
		waveformRangeMax = newRangeMax;
		if (waveformRangeMax < -10) {
			waveformRangeMax = -10;
		}
		if (waveformRangeMax > -10) {
			waveformRangeMax = -10;
		}
	}

	/**
	 * Same -130..-100 clamp as the real-time minimum; the noise floor passed in by
	 * updatePanel1Chart is pulled into this band.
	 */
	private void setWaveformRangeMin(int newRangeMin) {
		waveformRangeMin = newRangeMin;
		if (waveformRangeMin < -130) {
			waveformRangeMin = -130;
		}
		if (waveformRangeMin > -100) {
			waveformRangeMin = -100;
		}
	}

	/**
	 * Noise floor is the lowest per-sample average, truncated toward zero, plus 5 dB; a lowest
	 * average of -97.3 gives -97 + 5 = -92.
	 */
	public int calculateNoiseFloor() {
		noiseFloor = (int) min(realtimePowerAverages) + 5;
		return noiseFloor;
	}

	// waveform points: X = MHz, Y = RSSI, Z = hit count
	final java.util.List<Double> xArr = new LinkedList<Double>();

	/**
	 * The x, y and z lists are filled together under the waveformChart lock and copied to arrays
	 * on the event thread under the same lock, so the three always have equal length.
	 */
	final java.util.List<Double> yArr = new LinkedList<Double>();

	final java.util.List<Double> zArr = new LinkedList<Double>();

	/**
	 * Array behind the "series" waveform data; reallocated only when the point count changes.
	 */
	double[][] waveformChartSeries = null;

	private AvgData averageData;

	/**
	 * Frames-per-second estimate: the mean of the last three per-interval rates, each rate being
	 * frames since the previous update over the seconds since it.
	 */
	class AvgData {

		private int index;

		private double sum_of_averages;

		/**
		 * Ring of the last three rates; index points at the slot the next update overwrites.
		 */
		private double[] averages = new double[3];

		private double last_sample_seconds_since_start;

		private long last_sample_total_frame_count;

		private double fps;

		private int num_averages;

		public AvgData() {
		}

		public void reset() {
			Arrays.fill(averages, 0);
			index = 0;
			sum_of_averages = 0;
			last_sample_seconds_since_start = 0;
			last_sample_total_frame_count = 0;
			fps = 0d;
			num_averages = 0;
		}

		/**
		 * Example: rates of 10, 12 and 14 give 12.0; a next rate of 20 replaces the 10 and gives
		 * (12 + 14 + 20) / 3 = 15.33, rounded to 15.3.
		 */
		public void update(double seconds_since_start, long total_frame_count) {

			double elapsed_time_s = seconds_since_start - last_sample_seconds_since_start;
			double accumulated_frames = total_frame_count - last_sample_total_frame_count;

			// The running sum drops the rate leaving the ring and adds the new one, so no loop
			// over the ring is needed.
			sum_of_averages -= averages[index];
			sum_of_averages += (averages[index] = accumulated_frames / elapsed_time_s);

			// Until three rates exist, the mean divides by the number collected so far.
			if (num_averages < 3)
				num_averages++;

			// A zero elapsed time makes the rate infinite or NaN, which BigDecimal rejects with
			// NumberFormatException; FPS then shows 0.
			try {
				fps = new BigDecimal(sum_of_averages / num_averages).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			} catch (NumberFormatException e) {

				System.err.println("sum_of_averages : " + sum_of_averages);
				System.err.println("num_averages : " + num_averages);
				e.printStackTrace(System.err);

				fps = 0;
			}

			last_sample_total_frame_count = total_frame_count;
			last_sample_seconds_since_start = seconds_since_start;

			if (++index == averages.length)
				index = 0;

		}

		public double getFPS() {
			return fps;
		}
	}

	/**
	 * Statistics pass run every 2 s by sampleStatsTimer: recomputes noise floor and FPS, ages and
	 * reads each tracker above the noise floor into waveform points, adds each sample's weighted
	 * hits to the channels covering it, then on the event thread swaps the waveform series,
	 * updates usage percentages and repaints.
	 */
	public void updatePanel1Chart() {

		final Date now = new Date();

		// Notifications are turned back on by the final event-thread step below, so each chart
		// redraws once per pass.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// avoid continuous redraws/updates of graphs
				waveformChart.setNotify(false);
				channelUsageSeries.setNotify(false);
			}
		});

		calculateNoiseFloor();

		// First tracker slot at or above the noise floor; noise floor -92 with deviceRssiMin -120
		// starts at slot 28, and lower slots are neither aged nor plotted.
		int trackersStart = noiseFloor - deviceRssiMin;

		double secSinceStart = (now.getTime() - dataStartTimestamp.getTime()) / 1000L;

		averageData.update(secSinceStart, totalFrameCnt);
		rfFps.setText(" " + averageData.getFPS() + " ");

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setWaveformRange(noiseFloor, highestRssi);
				final XYPlot channelUsagePlot = (XYPlot) channelUsageChart.getPlot();
				final NumberAxis channelUsageRangeAxis = (NumberAxis) channelUsagePlot.getRangeAxis();
				channelUsageRangeAxis.setAutoRange(true);
			}
		});

		// This lock guards the x, y and z lists against the event-thread copy below.
		synchronized (waveformChart) {
			xArr.clear();
			yArr.clear();
			zArr.clear();
			int dataIndex = 0;

			for (final Iterator<Integer> i = waveformSampleStatistics.keySet().iterator(); i.hasNext();) {
				double totalTrackersCount = 0d;

				final Integer waveformIndex = i.next();

				final RssiTracker[] trackers = waveformSampleStatistics.get(waveformIndex);
				final double mhz = getMHzForWaveformChartIndex(waveformIndex);

				if (trackers.length == 0) {
					continue;
				}

				int freqCnt = 0;
				// Slots are walked upward; slot index + deviceRssiMin gives the RSSI.
				for (int index = trackersStart; index < trackers.length; index++) {
					// convert tracker position to rssi
					final Integer rssi = index + deviceRssiMin;
					RssiTracker tracker = null;
					try {
						tracker = trackers[index];
					} catch (final ArrayIndexOutOfBoundsException t) {
						// reading too far into trackers
					}

					if (tracker == null) {
						continue;
					}

					Integer count = null;
					final long trackerUpdatedSince = (now.getTime() - tracker.getLastUpdated().getTime());
					// A tracker not hit for maxAgeMillis (90 s) loses one count per pass, so at
					// one pass every 2 s a count of 100 takes about 200 s more to reach zero.
					final Boolean decrementCount = trackerUpdatedSince > maxAgeMillis;
					if (decrementCount) {
						count = tracker.decrementCount();
					} else {
						count = tracker.getCount();
						// ignore things below the noisefloor for hits map
						if (rssi >= noiseFloor) {
							highestHitCount = Math.max(highestHitCount, count);
						}
					}

					// A tracker that has decayed to zero after being plotted is removed from its
					// slot; a later hit creates a fresh one.
					if (count == 0 && tracker.getZValue() != null) {
						// fully decayed and already rendered; drop it
						trackers[index] = null;
					} else {
						totalHitCount += count;
						freqCnt += count;
						final Integer rssiAboveNoiseFloor = (rssi - noiseFloor);
						// Hits are weighted by their height above the noise floor relative to the
						// strongest reading: rssi -70, noise floor -92 and highest -50 give 22 /
						// 42, about 0.52 of the count.
						final Integer highestRssiAboveNoiseFloor = (highestRssi - noiseFloor);

						// apply scale value to hit count according to
						// position between maxRSSI and noisefloor.
						final double weightedCount = rssiAboveNoiseFloor.doubleValue() / highestRssiAboveNoiseFloor.doubleValue()
								* count.doubleValue();
						totalTrackersCount += weightedCount;

						final Double zValue = count.doubleValue();
						highestHitCount = Math.max(highestHitCount, count);

						xArr.add(mhz);
						yArr.add(rssi.doubleValue());
						zArr.add(zValue);
						dataIndex++;

						// The plotted count is kept on the tracker; a non-null value marks it as
						// drawn for the removal check above.
						tracker.setZValue(zValue);
					}
				}

				// Both grids match, so this waveform frequency is a key of the map built in
				// createDatasets.
				final List<Double> affectedChannels = channelUsageMHzToChannelListMap.get(mhz);

				// add this sample's weighted hits to every channel covering it
				for (final Iterator<Double> iterator = affectedChannels.iterator(); iterator.hasNext();) {
					final Double channelCenterFrequency = iterator.next();
					Double count;
					final Double old_count = channelUsageChannelHitCountsMap.get(channelCenterFrequency);
					if (old_count == null) {
						count = 0.0;
					} else {
						count = old_count;
					}
					count += totalTrackersCount;

					// Counts add up across passes and are cleared only by createDatasets and
					// resetAllData, so usage covers everything seen since then.
					channelUsageChannelHitCountsMap.put(channelCenterFrequency, count);
				}
			}

			// ** get total count of hits detected, over all channels.
			double totalChannelHitCountForAllChannels_accumulator = 0.0;
			for (final Iterator<Double> iterator = channelUsageChannelHitCountsMap.keySet().iterator(); iterator.hasNext();) {
				final Double channelCenterFrequency = iterator.next();
				final Double channelCnt = channelUsageChannelHitCountsMap.get(channelCenterFrequency);
				totalChannelHitCountForAllChannels_accumulator += channelCnt;
			}

			final double totalChannelHitCountForAllChannels = totalChannelHitCountForAllChannels_accumulator;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The previous pass's series is removed and re-added with new arrays;
					// DefaultXYZDataset ignores removing a key it lacks.
					waveformDataset.removeSeries("series");

					synchronized (waveformChart) {

						if (null == waveformChartSeries || waveformChartSeries[0].length != xArr.size()) {
							// really only need to recreate this array when
							// xArr.size() changes
							waveformChartSeries = new double[][] { new double[xArr.size()],
									new double[yArr.size()], new double[zArr.size()] };
						}

						Iterator<Double> ix = xArr.iterator();
						Iterator<Double> iy = yArr.iterator();
						Iterator<Double> iz = zArr.iterator();

						for (int i = 0; i < xArr.size(); i++) {
							waveformChartSeries[0][i] = ix.next();
							waveformChartSeries[1][i] = iy.next();
							waveformChartSeries[2][i] = iz.next();
						}

						waveformDataset.addSeries("series", waveformChartSeries);
					}

					// The paint scale is rebuilt only when the highest count grows; it doesn't
					// shrink until a reset.
					if (lastHighestHitCount < highestHitCount) {
						resetWaveformPaintScale(highestHitCount);
						lastHighestHitCount = highestHitCount;
					}

					if (channelDefinitions != null && channelUsageChannelHitCountsMap != null) {

						for (final Iterator<Double> iterator = channelUsageChannelHitCountsMap.keySet().iterator(); iterator
								.hasNext();) {
							final Double freq = iterator.next();
							final Channel chDef = channelDefinitionsMap.get(freq);
							if (null == chDef)
								LOGGER.error("FAILED TO FIND : " + freq + " in " + channelDefinitions);
							Double channelCenterFreq = HzMath.Hz_TO_MHz(chDef.getCenterFrequencyHz());

							// skip channels outside the current scan range
							if (channelOutOfRange(chDef)) {
								continue;
							}

							final Double channelCnt = channelUsageChannelHitCountsMap.get(channelCenterFreq);
							Double pctUsage = null;
							// Share of all accumulated hits, rounded half-up to one decimal: 30 of
							// 120 gives 25.0; with no hits yet every channel shows 0.0.
							if (totalChannelHitCountForAllChannels > 0.0) {
								pctUsage = channelCnt / totalChannelHitCountForAllChannels * 100.0;
								pctUsage = new BigDecimal(pctUsage).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
							} else {
								pctUsage = 0.0;
							}

							final double[] xintv = getXInterval(chDef);
							// Updates the bar whose x is this center frequency, with its interval
							// from getXInterval(Channel).
							channelUsageSeries.update(channelCenterFreq, new YWithXInterval(pctUsage, xintv[0], xintv[1]));

							highestChannelPctUsage = Math.max(pctUsage, highestChannelPctUsage);
						}
					}

					waveformChart.setNotify(true);
					channelUsageSeries.setNotify(true);
					summaryDataReady = true;

					// refresh GUI
					mainMenuBar.repaint();
					toolbar.repaint();
					channelUsagePanel.repaint();
					chartPanel2.repaint();
					realtimeChartPanel.repaint();
				}
			});
		}
	}

	/**
	 * Bar interval with channelUsageBarWidth on each side, right edge trimmed by 0.2 MHz: width 4
	 * at 2412 gives 2408..2415.8; with no width it is x - 1.7..x + 1.5.
	 */
	private double[] getXInterval(double x) {
		double[] interval = new double[2];
		if (null != channelUsageBarWidth) {
			interval[0] = x - channelUsageBarWidth;
			interval[1] = x + channelUsageBarWidth - 0.2;
		} else {
			// default value
			interval[0] = x - 1.7D;
			interval[1] = x + 1.5D;
		}
		return interval;
	}

	/**
	 * Half of the smaller of bandwidth and bar width on each side, right edge trimmed by 0.2 MHz
	 * and capped at endMHz: a 20 MHz channel at 2412 with width 4 gives 2410..2413.8.
	 * channelUsageBarWidth must be set, as initDevice does.
	 */
	private double[] getXInterval(Channel chDef) {

		double x = HzMath.Hz_TO_MHz(chDef.getCenterFrequencyHz());
		double halfWidth = Math.min(HzMath.Hz_TO_MHz(chDef.getBandwidthHz()), channelUsageBarWidth.doubleValue()) / 2.0;

		double[] interval = new double[2];

		interval[0] = x - halfWidth;
		interval[1] = Math.min(x + halfWidth - 0.2, endMHz);

		return interval;
	}

	/**
	 * Builds a lookup paint scale of colorBuckets colors for the waveform renderer, running from
	 * blue through cyan, green and yellow to red, each step more opaque. A hit count of i takes
	 * bucket i's color; values outside 0..colorBuckets use black, and zero buckets give an empty
	 * scale.
	 */
	private LookupPaintScale resetPaintScale(JFreeChart chart, int colorBuckets) {
		LookupPaintScale paintScale;

		// adjust paint buckets of waveform chart
		XYPlot xyPlot = (XYPlot) chart.getPlot();
		XYShapeRenderer renderer = (XYShapeRenderer) xyPlot.getRenderer();

		// guarantees at least 5 color changes
		int colorInc = 256 / (Math.max(colorBuckets, 5) / 5);

		// The step colorInc is 256 / (max(buckets, 5) / 5): 20 buckets give 64, while fewer than
		// 10 give 256, so each change jumps a channel straight to its limit.
		int red = 0;

		int green = 50;
		int blue = 100;
		int alpha = 100;
		int alphaProg = 2;

		double pct = 0.0;

		// colors grow more opaque with the hit count
		List<Color> colors = new ArrayList<Color>();

		// Each color is added before the change that follows it, so bucket 0 is always (0, 50,
		// 100) at alpha 100.
		for (int i = 0; i < colorBuckets; i++) {
			pct = (double) i / colorBuckets * 100.0;

			// < 4% = brighten blue
			// < 30% = blue to cyan
			// < 48% = cyan to green
			// < 78% = green to yellow
			// rest = yellow to red

			colors.add(new Color(red, green, blue, alpha));
			if (pct < 4) {
				blue = Math.min((blue + colorInc), 255);
			} else if (pct < 30) {
				alphaProg = 3;
				blue = 255;
				green = Math.min((green + colorInc), 255);
			} else if (pct < 48) {
				alphaProg = 4;
				green = 255;
				blue = Math.max((blue - colorInc), 0);
			} else if (pct < 78) {
				alphaProg = 5;
				blue = 0;
				red = Math.min((red + colorInc), 255);
			} else {
				alphaProg = 6;
				red = 255;
				green = Math.max((green - colorInc), 0);
			}
			alpha = Math.min((alpha + alphaProg), 255);
		}

		paintScale = new LookupPaintScale(0, colors.size(), Color.black);
		for (int i = 0; i < colors.size(); i++) {
			paintScale.add(i, colors.get(i));
		}

		renderer.setPaintScale(paintScale);

		return paintScale;
	}

	/**
	 * Rebuilds the waveform title row: "Waveform View" on the left and a "# of hits:" legend with
	 * i color steps on the right.
	 */
	private void resetWaveformPaintScale(int i) {
		final LookupPaintScale paintScale = resetPaintScale(waveformChart, i);

		NumberAxis scaleAxis = new NumberAxis();

		scaleAxis.setAxisLinePaint(Color.white);
		scaleAxis.setTickLabelFont(legendFont);
		scaleAxis.setTickLabelPaint(Color.white);
		scaleAxis.setTickMarksVisible(false);
		scaleAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		BlockContainer legend = new BlockContainer(new FlowArrangement(HorizontalAlignment.RIGHT, VerticalAlignment.CENTER,
				0d, 0d));

		LabelBlock label = new LabelBlock("# of hits:", legendFont, Color.white);
		label.setPadding(0, 0, 0, 5);

		PaintScaleLegend scaleLegend = new PaintScaleLegend(paintScale, scaleAxis);
		// The legend gets a sixth of the waveform panel's width, at most 250 pixels.
		scaleLegend.setWidth(Math.min(chartWidth / 6, 250));
		scaleLegend.setBackgroundPaint(darkGrayColor);
		scaleLegend.setStripOutlineVisible(false);
		scaleLegend.setSubdivisionCount(i);
		scaleLegend.setAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
		scaleLegend.setAxisOffset(0d);
		scaleLegend.setMargin(RectangleInsets.ZERO_INSETS);
		scaleLegend.setPadding(RectangleInsets.ZERO_INSETS);
		scaleLegend.setStripWidth(8);

		legend.add(label);
		legend.add(scaleLegend);

		CompositeTitle scaleLegendTitle = new CompositeTitle(legend);

		scaleLegendTitle.setHorizontalAlignment(HorizontalAlignment.RIGHT);
		scaleLegendTitle.setBackgroundPaint(darkGrayColor);
		scaleLegendTitle.setPosition(RectangleEdge.TOP);
		scaleLegendTitle.setMargin(0, 0, 10, 7);

		TextTitle textTitle = new TextTitle("Waveform View");
		textTitle.setPaint(Color.WHITE);
		textTitle.setPadding(RectangleInsets.ZERO_INSETS);
		textTitle.setFont(chartTitleFont);

		BlockContainer container = new BlockContainer(new BorderArrangement());

		container.add(textTitle, RectangleEdge.LEFT);
		container.add(scaleLegendTitle, RectangleEdge.RIGHT);
		container.add(new EmptyBlock(10000d, 0d));

		CompositeTitle chartTitle = new CompositeTitle(container);
		chartTitle.setFrame(new BlockBorder(RectangleInsets.ZERO_INSETS, darkGrayColor));
		chartTitle.setBackgroundPaint(darkGrayColor);
		chartTitle.setPosition(RectangleEdge.TOP);

		// Only the last subtitle is removed, which is the row added by the previous call; the
		// first call finds none.
		if (waveformChart.getSubtitleCount() > 0) {
			waveformChart.removeSubtitle(waveformChart.getSubtitle(waveformChart.getSubtitleCount() - 1));
		}
		waveformChart.addSubtitle(chartTitle);
	}

	/**
	 * Counts a not-ready reply as activity, so DeviceWatcher doesn't treat a busy device as
	 * silent.
	 */
	public void handleFrameNotReady() {
		totalResponseCnt++;
	}

	/**
	 * Downsamples the frame into trackers here, then posts the real-time trace update, the
	 * waterfall update and a final step that re-enables notifications and frees the queue slot.
	 * Returns false when the frame is dropped.
	 */
	public boolean handleFrame(final RssiFrame frame) {
		synchronized (resettingLock) {
			if (resettingAllData) {
				return false;
			}
		}

		if (null != deviceErrorDialog) {
			deviceErrorDialog.dispose();
			deviceErrorDialog = null;
		}
		hideStatusWindow("Start of handleFrame.  Should be running.");

		totalResponseCnt++;

		// With three frames still pending, this one is dropped; the count falls only in the last
		// posted step.
		if (queuedFrameCnt > 2) {
			return false;
		}

		queuedFrameCnt++;

		final List<Integer> rssiList = frame.getFrame();
		final int size = rssiList.size();

		// ** here's the object holding the downsampled data points.
		final RssiFrameImpl downsampled_frame = new RssiFrameImpl();
		downsampled_frame.setReceivedTimestamp(frame.getReceivedTimestamp());

		List<Integer> list = new ArrayList<Integer>(getSamplesQtyForWaterfallChart());
		downsampled_frame.setFrame(list);

		// ** downsampling: keep the maximum of each group of downsampling_ratio samples
		// ** so the number of samples fits upon the screen.
		int index = 0;
		// Each group of downsampling_ratio raw samples becomes its maximum, clamped to the
		// device's range: ratio 4 with -90, -85, -92 and -88 gives -85. A short last group is used
		// as is.
		for (int start = 0; start < size; start += downsampling_ratio) {
			
			int frameMax = Integer.MIN_VALUE;
			
			for (int k = start; k < (start + downsampling_ratio) && k < size; k++) {
				if(rssiList.get(k) > frameMax) {
					frameMax = rssiList.get(k);
				}
			}
			
			if (frameMax > deviceRssiMax)
				frameMax = deviceRssiMax;
			
			if (frameMax < deviceRssiMin)
				frameMax = deviceRssiMin;
			
			list.add(frameMax);

			// update the statistics for the waveform map
			final RssiTracker[] trackers = waveformSampleStatistics.get(index);
			// Tracker slot = clamped RSSI minus deviceRssiMin. For example, with deviceRssiMin
			// -120, a reading of -85 lands in slot 35. The arrays hold a slot for every level
			// from deviceRssiMin to deviceRssiMax, both included.
			int trackerIndex = (frameMax - deviceRssiMin);
			// Slots outside the tracker array are skipped.
			if((trackerIndex >= 0)&&(trackerIndex < trackers.length)) {
				if (null != trackers[trackerIndex]) {
					trackers[trackerIndex].incrementCount(frame.getReceivedTimestamp());
				} else {
					trackers[trackerIndex] = new RssiTracker(1, frame.getReceivedTimestamp());
				}
			}
			
			index++;
		}

		// The three posts run in this order on the event thread; each returns at once while a
		// reset is in progress.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (resettingLock) {
					if (resettingAllData) {
						return;
					}
				}
				// Counted before the averages, so the divisor includes this frame.
				totalFrameCnt++;

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(frame + " | totalFrameCnt: " + totalFrameCnt);
				}

				totalRfFrames.setText(" " + totalFrameCnt + " ");
				realtimeMaxRSSISeries.setNotify(false);
				realtimeAverageRSSISeries.setNotify(false);
				realtimeCurrentRSSISeries.setNotify(false);

				// Starting at -100 keeps the tracked minimum at or below -100.
				Integer f_lowestRssi = -100;
				for (int i = 0; i < rssiList.size(); i++) {
					int rssi = rssiList.get(i);

					if (rssi > deviceRssiMax)
						rssi = deviceRssiMax;
					if (rssi < deviceRssiMin)
						rssi = deviceRssiMin;

					f_lowestRssi = Math.min(f_lowestRssi, rssi);

					realtimeCurrentRSSISeries.updateByIndex(i, rssi);
					Number maxRssi = realtimeMaxRSSISeries.getY(i);

					maxRssi = Math.max(rssi, maxRssi.intValue());
					realtimeMaxRSSISeries.updateByIndex(i, maxRssi);

					Double avg = (double) rssi;

					synchronized (this) {

						Integer sum = realtimeRSSISumList.get(i);
						sum += rssi;
						realtimeRSSISumList.set(i, sum);
						try {
							avg = (double) (sum / totalFrameCnt);
						} catch (final ArithmeticException t) {
							// totalFrameCnt was wiped out by a reset;
							// keep the current rssi as the average
						}
					}

					realtimeAverageRSSISeries.updateByIndex(i, avg);
					realtimePowerAverages[i] = avg;

					highestRssi = Math.max(highestRssi, rssi);
					// A marked sample is redrawn each frame at its new RSSI: old shape and labels
					// are removed and new ones added; a click placeholder has null entries and
					// gets its first drawing here.
					if (realtimePlotShapeAnnotations.containsKey(i)) {
						final XYAnnotation[] markerAnnot = realtimePlotShapeAnnotations.get(i);
						XYAnnotation shapeAnnot = markerAnnot[0];
						XYTextAnnotation freqAnnot = (XYTextAnnotation) markerAnnot[1];
						XYTextAnnotation powerAnnot = (XYTextAnnotation) markerAnnot[2];

						if (null != shapeAnnot) {
							realtimePlot.removeAnnotation(shapeAnnot);
							realtimePlot.removeAnnotation(freqAnnot);
							realtimePlot.removeAnnotation(powerAnnot);
						}

						// Ellipse two sample gaps wide and 4 × numEnabledPanels times that tall: a
						// 0.5 MHz gap with three panels gives 1.0 MHz by 12 dB, centered on the
						// reading.
						double shapeW = getSamplesGapForRealTimeChart() * 2.0;
						double shapeH = shapeW * 4.0 * numEnabledPanels;

						double x = getMHzForRealTimeChartIndex(i) - (shapeW / 2d);
						double y = rssi - (shapeH / 2d);

						shapeAnnot = new XYShapeAnnotation(new Ellipse2D.Double(x, y, shapeW, shapeH),
								new BasicStroke(1), Color.red, Color.yellow);

						freqAnnot = new XYTextAnnotation(""
								+ mhzFormat.format(getMHzForRealTimeChartIndex(i)) + " MHz", x + shapeW, y + shapeH * 2d);
						freqAnnot.setPaint(Color.yellow);

						powerAnnot = new XYTextAnnotation("" + rssi + " dBm", x + shapeW, y + shapeH * 2.8d);
						powerAnnot.setPaint(Color.yellow);

						realtimePlot.addAnnotation(shapeAnnot);
						realtimePlot.addAnnotation(freqAnnot);
						realtimePlot.addAnnotation(powerAnnot);

						markerAnnot[0] = shapeAnnot;
						markerAnnot[1] = freqAnnot;
						markerAnnot[2] = powerAnnot;

						realtimePlotShapeAnnotations.put(i, markerAnnot);
					}
				}
				lowestRssi = Math.min(lowestRssi, f_lowestRssi);

				// The axis follows the observed extremes within the range setters' clamps.
				setRealtimeRange(lowestRssi, highestRssi);
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (resettingLock) {
					if (resettingAllData) {
						return;
					}
				}
				if (null != waterfallChart) {
					// The waterfall gets the downsampled frame built above.
					waterfallChart.handlePostRssiFrame(downsampled_frame);
				}
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (resettingLock) {
					if (resettingAllData) {
						return;
					}
				}
				realtimeMaxRSSISeries.setNotify(true);
				realtimeAverageRSSISeries.setNotify(true);
				realtimeCurrentRSSISeries.setNotify(true);
				// Frees the slot counted in handleFrame.
				queuedFrameCnt--;
			}
		});

		return true;
	}

	/**
	 * Locator progress text goes to the status window, which is shown if hidden.
	 */
	public void handleStatusMessage(String message) {
		setProgressLabelText(message);
		showStatusWindow("handleStatusMessage invoked.");
	}

	/**
	 * A channel is out of range unless both edges lie in beginMHz..endMHz: with a scan of
	 * 2400..2480, a 20 MHz channel at 2472 spans 2462..2482 and is out.
	 */
	public boolean channelOutOfRange(Channel chDef) {

		final double centerChannelFreq = HzMath.Hz_TO_MHz(chDef.getCenterFrequencyHz());
		final double spread = HzMath.Hz_TO_MHz(chDef.getBandwidthHz());

		final double chBegin = centerChannelFreq - (spread / 2);
		final double chEnd = centerChannelFreq + (spread / 2);
		if (chBegin < beginMHz || chBegin > endMHz || chEnd < beginMHz || chEnd > endMHz) {
			return true;
		}

		return false;

	}

	/**
	 * Sizes every data structure to the current range and channel list: tracker arrays per
	 * displayed sample, the sample-to-channel map, real-time series seeded at deviceRssiMin, the
	 * waveform placeholder, the three real-time datasets, usage and channel bars, and the
	 * waterfall datasets. setRange, channelDefinitions and waterfallChart must be set first.
	 */
	public void createDatasets() {

		datasets = new HashMap<String, XYSeriesCollection>();

		// Integer arithmetic: deviceRssiMin -120 gives -120 + 1 * 20 = -100, while any minimum
		// above -100 adds nothing because abs / 100 is 0.
		noiseFloor = deviceRssiMin
				+ Math.abs(deviceRssiMin) / 100 * 20;

		realtimePowerAverages = new double[getSamplesQtyForRealTimeChart()];

		// A synchronized map, since handleFrame and the statistics task both read and write it.
		waveformSampleStatistics = Collections.synchronizedSortedMap(new TreeMap<Integer, RssiTracker[]>());
		realtimeRSSISumList = new ArrayList<Integer>();

		realtimeCurrentRSSISeries = new XYSeries("Current");
		realtimeMaxRSSISeries = new XYSeries("Maximum");
		realtimeAverageRSSISeries = new XYSeries("Average");

		channelUsageSeries = new UbntXIntervalSeries("Channel Usage");
		channelViewSeries = new UbntXIntervalSeries("Channels");

		// The placeholder arrays are kept across calls and reallocated only when the sample count
		// changes.
		if (null == waveformDatasetSeriesData) {
			waveformDatasetSeriesData = new double[3][];
		}
		if (null == waveformDatasetSeriesData[0] || waveformDatasetSeriesData[0].length != getSamplesQtyForWaveformChart()) {
			waveformDatasetSeriesData[0] = new double[getSamplesQtyForWaveformChart()];
		}
		if (null == waveformDatasetSeriesData[1] || waveformDatasetSeriesData[1].length != getSamplesQtyForWaveformChart()) {
			waveformDatasetSeriesData[1] = new double[getSamplesQtyForWaveformChart()];
		}
		if (null == waveformDatasetSeriesData[2] || waveformDatasetSeriesData[2].length != getSamplesQtyForWaveformChart()) {
			waveformDatasetSeriesData[2] = new double[getSamplesQtyForWaveformChart()];
		}

		Arrays.fill(waveformDatasetSeriesData[1], deviceRssiMin);

		// ** create the per-sample waveform statistics.
		int index = 0;

		// With a non-positive RSSI span, the range falls back to 0..0 and each tracker array has
		// the one slot for 0.
		if (deviceRssiMax <= deviceRssiMin) {
			LOGGER.error("FAILURE: deviceRssiMax <= deviceRssiMin.  deviceRssiMax: "+deviceRssiMax+" <= deviceRssiMin:"+deviceRssiMin);
			// resort to 0..0 for ranges.
			deviceRssiMax = 0;
			deviceRssiMin = 0;
		}
		for (int i = 0; i < getSamplesQtyForWaveformChart(); i++) {
			final double mhz = getMHzForWaveformChartIndex(i);

			// One slot per RSSI level, both ends included: -120..0 gives 121 slots.
			waveformSampleStatistics.put(index, new RssiTracker[deviceRssiMax - deviceRssiMin + 1]);

			waveformDatasetSeriesData[0][index] = mhz;
			index++;
		}

		// map each channel usage sample frequency to the channels covering it
		for (int i = 0; i < getSamplesQtyForChannelUsageChart(); i++) {
			final double mhz = getMHzForChannelUsageChartIndex(i);

			// The map is final and reused, so a list already present for this frequency is emptied
			// rather than replaced.
			List<Double> list = channelUsageMHzToChannelListMap.get(mhz);
			if (null == list) {
				list = new ArrayList<Double>();
				channelUsageMHzToChannelListMap.put(mhz, list);
			} else {
				list.clear(); // re-used, so clear it.
			}

			for (int j = 0; j < channelDefinitions.size(); j++) {
				final Channel channel = channelDefinitions.get(j);

				if (channelOutOfRange(channel)) {
					continue;
				}

				final double channelMHz = HzMath.Hz_TO_MHz(channel.getCenterFrequencyHz());
				final double channelWidthMHz = HzMath.Hz_TO_MHz(channel.getBandwidthHz());

				// A sample belongs to every in-range channel whose band, edges included, contains
				// it, so overlapping channels all get its hits: 2410.0 falls in a 20 MHz channel
				// at 2412, which spans 2402..2422.
				if ((mhz >= (channelMHz - (channelWidthMHz / 2))) && (mhz <= (channelMHz + (channelWidthMHz / 2)))) {
					list.add(channelMHz);
				}
			}
		}

		for (int i = 0; i < getSamplesQtyForRealTimeChart(); i++) {
			final double mhz = getMHzForRealTimeChartIndex(i);
			realtimeCurrentRSSISeries.add(mhz, new Integer(deviceRssiMin));
			realtimeMaxRSSISeries.add(mhz, new Integer(deviceRssiMin));
			realtimeAverageRSSISeries.add(mhz, new Integer(deviceRssiMin));
			// One zero per raw sample, matching the indices handleFrame updates.
			realtimeRSSISumList.add(0);
		}

		waveformDataset = new DefaultXYZDataset();
		waveformDataset.addSeries("null-series", waveformDatasetSeriesData);

		XYSeriesCollection currentRealtimeData = new XYSeriesCollection();
		currentRealtimeData.addSeries(realtimeCurrentRSSISeries);
		currentRealtimeData.setIntervalWidth(0D);
		datasets.put("current", currentRealtimeData);
		
		XYSeriesCollection maxRealtimeData = new XYSeriesCollection();
		maxRealtimeData.addSeries(realtimeMaxRSSISeries);
		maxRealtimeData.setIntervalWidth(0D);
		datasets.put("max", maxRealtimeData);

		XYSeriesCollection avgRealtimeData = new XYSeriesCollection();
		avgRealtimeData.addSeries(realtimeAverageRSSISeries);
		avgRealtimeData.setIntervalWidth(0D);
		datasets.put("avg", avgRealtimeData);

		// ** initialize map to frequency/hitCounts value
		channelUsageChannelHitCountsMap.clear();
		// Only in-range channels get bars and a hit-count entry; usage bars start at 0 and channel
		// bars have a fixed height of 3.
		for (int i = 0; i < channelDefinitions.size(); i++) {
			final Channel channel = channelDefinitions.get(i);
			final double d = HzMath.Hz_TO_MHz(channel.getCenterFrequencyHz());

			if (channelOutOfRange(channel)) {
				continue;
			}

			final double[] xintv = getXInterval(channel);

			channelUsageSeries.add(d, xintv[0], xintv[1], 0.0);
			channelViewSeries.add(d, xintv[0], xintv[1], 3.0);
			channelUsageChannelHitCountsMap.put(d, 0.0);
		}

		// create waterfall datasets
		waterfallChart.createDataSets();
	}

	/**
	 * Reset button, disabled during a reset or device re-find and re-enabled by framesStarting.
	 */
	private JButton resetDataButton;

	/**
	 * Enabled chart slots, counted by applyPreferences; sets the grid rows and the marker ellipse
	 * height.
	 */
	int numEnabledPanels;

	/**
	 * Stops collection and rebuilds everything for the current device: it sets resettingAllData,
	 * stops timers and scan and clears counters and statistics at once, then posts event-thread
	 * steps that reseed the charts, re-open and re-initialise the device, start scanning, and
	 * finally schedule a new watcher and clear the flag. invokeLater runs them in posting order,
	 * so each sees the previous one done.
	 */
	private void resetAllData() {
		// A request made while a reset is under way is ignored.
		if (resettingAllData) {
			return;
		}
		resettingAllData = true;

		resetDataButton.setEnabled(false);
		resetDataButton.setText("Resetting ...");

		// a full reset is taking place; stop the periodic timers, they are
		// restarted at the end of the reset.
		if (null != sampleStatsTimer) {
			sampleStatsTimer.cancel();
			sampleStatsTimer.purge();
			sampleStatsTimer = null;
		}

		if (null != deviceWatcherTimer) {
			deviceWatcherTimer.cancel();
			deviceWatcherTimer.purge();
			deviceWatcherTimer = null;
		}

		// The new watcher timer gets its task only in the last step below, once the device runs
		// again.
		deviceWatcherTimer = new Timer(viewer.getClass().getSimpleName() + ".deviceWatcherTimer");

		averageData.reset();

		setStatusLabelText("Resetting all chart data.  Please wait ...");

		showStatusWindow("resetAllData invoked.");

		if (rfScanDevice != null) {
			rfScanDevice.stopScan();
		}

		summaryDataReady = false;

		// RESET-DEPENDENT DATA
		realtimePowerAverages = new double[getSamplesQtyForRealTimeChart()];

		totalFrameCnt = 0;
		totalResponseCnt = 0;
		queuedFrameCnt = 0;
		dataStartTimestamp = new Date();
		lowestRssi = Integer.MAX_VALUE;
		highestRssi = Integer.MIN_VALUE;
		resetRealtimeRange();
		resetWaveformRange();

		highestChannelPctUsage = 0.0;
		highestHitCount = 0;
		lastHighestHitCount = 5;

		totalRfFrames.setText(" " + totalFrameCnt + " ");
		rfFps.setText(" calculating ...");

		// RESET SNAPSHOT DATA SETS

		channelUsageChannelHitCountsMap.clear();

		// ** reset waveform sample statistics
		waveformSampleStatistics.clear();
		// Tracker arrays are recreated for the current sample count and RSSI span.
		for (int i = 0; i < getSamplesQtyForWaveformChart(); i++) {
			waveformSampleStatistics.put(i, new RssiTracker[deviceRssiMax - deviceRssiMin + 1]);
		}

		// reset channel usage series to the sample frequencies
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				channelUsageSeries.clear();
				for (int i = 0; i < getSamplesQtyForChannelUsageChart(); i++) {
					final double mhz = getMHzForChannelUsageChartIndex(i);
					channelUsageSeries.add(mhz, mhz, mhz, 0.0);
				}
			}
		});

		// ** clear data sets
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				waveformDataset.removeSeries("series");
				// The "Calculating ..." note stays until framesStarting removes it.
				waveformAnnot = setCenteredXyAnnot((XYPlot) waveformChart.getPlot(), "Calculating ...", Color.white);
				resetWaveformPaintScale(lastHighestHitCount);
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				realtimeCurrentRSSISeries.clear();
				realtimeMaxRSSISeries.clear();
				realtimeAverageRSSISeries.clear();

				for (int i = 0; i < getSamplesQtyForRealTimeChart(); i++) {
					final double mhz = getMHzForRealTimeChartIndex(i);
					realtimeCurrentRSSISeries.add(mhz, new Integer(deviceRssiMin));
					realtimeMaxRSSISeries.add(mhz, new Integer(deviceRssiMin));
					realtimeAverageRSSISeries.add(mhz, new Integer(deviceRssiMin));
					// The sum list grows if needed so every raw sample index has an entry.
					while (realtimeRSSISumList.size() < i + 1) {
						realtimeRSSISumList.add(0);
					}
					realtimeRSSISumList.set(i, 0);
				}
			}
		});

		// ** reset stats & usage data
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				channelUsageSeries.clear();

				if (null != channelDefinitions) {
					for (int i = 0; i < channelDefinitions.size(); i++) {
						final Channel chDef = channelDefinitions.get(i);
						final double channelCenterFreq = HzMath.Hz_TO_MHz(chDef.getCenterFrequencyHz());
						if (!channelOutOfRange(chDef)) {
							final double[] xintv = getXInterval(channelCenterFreq);

							channelUsageSeries.add(channelCenterFreq, xintv[0], xintv[1], 0.0);
						}
					}
				}
				final XYPlot plot = (XYPlot) channelUsageChart.getPlot();
				final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
				rangeAxis.setRange(0.0, 20.0);
				final NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
				domainAxis.setUpperMargin(0.025);
				domainAxis.setLowerMargin(0.025);

				channelUsageAnnot = setCenteredXyAnnot((XYPlot) channelUsageChart.getPlot(), "Calculating ...", Color.white);
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				waterfallChart.createDataSets();
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// A failed re-open is only printed; initialisation runs next regardless.
					rfScanDevice.reOpen();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				rfScanDevice.initialize();
				// initDevice rebuilds the datasets, chart panels and layout for whatever range the
				// device now reports.
				initDevice();
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				rfScanDevice.startScan();
			}
		});

		// ** lastly, restart the device watcher and allow data handling again
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// startScan's framesStarting may have scheduled a watcher already; it is replaced,
				// so a single watcher handles an unresponsive device.
				if (null != deviceWatcherTask) {
					deviceWatcherTask.cancel();
				}
				// The baseline is the response count now, so only later responses prove the device
				// alive.
				deviceWatcherTask = new DeviceWatcher(totalResponseCnt);
				deviceWatcherTimer.schedule(deviceWatcherTask, 1000L, 1000L);

				resettingAllData = false;

			}
		});
	}

	/**
	 * Places the note at the center of the fifth channel, or at x 0 when there are four channels
	 * or fewer.
	 */
	private XYAnnotation setCenteredXyAnnot(XYPlot plot, String annotText, Color paint) {
		XYTextAnnotation a = null;

		final ValueAxis rangeAxis = plot.getRangeAxis();

		double annotX = 0;

		if (null != channelDefinitions && channelDefinitions.size() > 4) {
			final Channel chDef = channelDefinitions.get(4);
			annotX = HzMath.Hz_TO_MHz(chDef.getCenterFrequencyHz());
		}

		// The middle of the range axis. For example, a 0..20 axis gives 10, and -110..-5 gives -57.5.
		double annotY = (rangeAxis.getUpperBound() + rangeAxis.getLowerBound()) / 2d;

		a = new XYTextAnnotation(annotText, annotX, annotY);

		a.setPaint(paint);
		plot.addAnnotation(a);
		return a;
	}

	/**
	 * Builds a combined plot sharing one MHz axis: the trace subplot takes 14 of 15 weight units
	 * and the channel strip 1. The chart's legend moves into a title row beside "Real-time View".
	 * Needs the datasets and channelViewSeries from createDatasets.
	 */
	public JFreeChart createRealtimeChart() {
		final NumberAxis upperXAxis = new NumberAxis("MHz");
		upperXAxis.setLabelPaint(Color.white);
		upperXAxis.setTickMarkPaint(Color.white);
		upperXAxis.setTickLabelPaint(Color.white);
		upperXAxis.setLowerMargin(0D);
		upperXAxis.setUpperMargin(0D);
		upperXAxis.setAutoRangeIncludesZero(false);

		final NumberAxis upperYAxis = new NumberAxis("Power Level (dBm)");
		upperYAxis.setLabelPaint(Color.white);
		upperYAxis.setTickMarkPaint(Color.white);
		upperYAxis.setTickLabelPaint(Color.white);
		resetRealtimeRange();

		final XYItemRenderer upperRenderer = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
		upperRenderer.setSeriesPaint(0, Color.yellow);

		realtimePlot = new XYPlot(datasets.get("current"), null, upperYAxis, upperRenderer);
		// Reverse order paints dataset 0, the current trace, over the average and maximum added by
		// applyPreferences.
		realtimePlot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
		realtimePlot.setBackgroundPaint(Color.black);
		realtimePlot.setDomainGridlinesVisible(false);
		realtimePlot.setRangeGridlinePaint(Color.white);
		realtimePlot.setOrientation(PlotOrientation.VERTICAL);
		realtimePlot.setForegroundAlpha(0.6F);

		final CombinedDomainXYPlot combXyPlot = new CombinedDomainXYPlot(upperXAxis);
		combXyPlot.setGap(2);
		combXyPlot.add(realtimePlot, 14);
		combXyPlot.add(createChannelsMouseBarPlot(), 1);
		combXyPlot.setOrientation(PlotOrientation.VERTICAL);

		final JFreeChart chart = new JFreeChart(combXyPlot);
		chart.setBackgroundPaint(darkGrayColor);

		// The legend is taken from the chart and removed from it, then placed in the title row
		// below.
		final LegendTitle legend1 = chart.getLegend();
		legend1.setBackgroundPaint(darkGrayColor);
		legend1.setFrame(new BlockBorder(new RectangleInsets(0D, 0D, 0D, 10D), darkGrayColor));
		legend1.setItemPaint(Color.WHITE);
		legend1.setItemFont(legendFont);
		chart.removeLegend();

		chart.setPadding(new RectangleInsets(0d, 0d, 0d, 10d));

		TextTitle textTitle = new TextTitle("Real-time View");
		textTitle.setPaint(Color.WHITE);
		textTitle.setPadding(RectangleInsets.ZERO_INSETS);
		textTitle.setFont(chartTitleFont);

		BlockContainer container = new BlockContainer(new BorderArrangement());
		container.add(textTitle, RectangleEdge.LEFT);
		container.add(legend1, RectangleEdge.RIGHT);
		// A very wide empty block fills the middle, pushing the text left and the legend right.
		container.add(new EmptyBlock(10000d, 0d));

		CompositeTitle chartTitle = new CompositeTitle(container);
		chartTitle.setFrame(new BlockBorder(RectangleInsets.ZERO_INSETS, darkGrayColor));
		chartTitle.setBackgroundPaint(darkGrayColor);
		chartTitle.setPosition(RectangleEdge.TOP);

		chart.addSubtitle(chartTitle);
		return chart;
	}

	/**
	 * Builds the channel strip: bars of height 3 for in-range channels, with tooltips naming the
	 * channel and its center.
	 */
	private XYPlot createChannelsMouseBarPlot() {
		final NumberAxis upperXAxis = new NumberAxis();

		upperXAxis.setTickLabelsVisible(false);
		upperXAxis.setTickMarksVisible(false);

		final XIntervalSeriesCollection combinedSeriesCollection = new XIntervalSeriesCollection();
		combinedSeriesCollection.addSeries(channelViewSeries);

		final XYBarRenderer barSeriesRenderer = new XYBarRenderer();
		barSeriesRenderer.setSeriesPaint(0, new Color(55, 110, 120));
		barSeriesRenderer.setShadowVisible(false);
		barSeriesRenderer.setBaseItemLabelsVisible(true);
		barSeriesRenderer.setBaseItemLabelPaint(Color.white);
		barSeriesRenderer.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
		barSeriesRenderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,
				TextAnchor.BOTTOM_CENTER));
		XYToolTipGenerator ttGen = new XYToolTipGenerator() {
			public String generateToolTip(XYDataset dataset, int series, int item) {

				String tooltip = null;
				Double chCtrFreq = (Double) dataset.getX(series, item);
				Channel chDef = channelDefinitionsMap.get(chCtrFreq);
				if (chDef != null) {
					int channelIndex = channelDefinitions.indexOf(chDef);
					String channelIndexHrs = chDef.getLabel();
					tooltip = "Channel " + channelIndexHrs + " center: " + mhzShortFormat.format(chCtrFreq) + " MHz";
				} else {
					tooltip = "Unknown Channel";
				}
				return tooltip;
			}
		};
		barSeriesRenderer.setBaseToolTipGenerator(ttGen);

		channelViewPlot = new XYPlot(combinedSeriesCollection, null, upperXAxis, barSeriesRenderer);
		channelViewPlot.setOrientation(PlotOrientation.VERTICAL);
		channelViewPlot.setBackgroundPaint(Color.black);
		channelViewPlot.setDomainGridlinesVisible(false);
		channelViewPlot.setRangeGridlinesVisible(false);
		channelViewPlot.setOrientation(PlotOrientation.VERTICAL);

		// Labels are added for every listed channel, at mid-bar height 1.5.
		for (int i = 0; i < channelDefinitions.size(); i++) {
			Channel chDef = channelDefinitions.get(i);
			XYTextAnnotation annot = new XYTextAnnotation(chDef.getLabel(), HzMath.Hz_TO_MHz(chDef.getCenterFrequencyHz()),
					1.5D);
			annot.setPaint(Color.BLACK);
			channelViewPlot.addAnnotation(annot, false);
		}

		return channelViewPlot;
	}

	/**
	 * Waveform point width by displayed sample count, wider for fewer samples: 128 samples give 9,
	 * 250 give 7.
	 */
	public double getDefaultShapeWidth() {
		int qty = getSamplesQtyForWaveformChart();
		double size = 7; // default if > 160
		if (qty <= 16)
			size = 68;
		else if (qty <= 32)
			size = 35;
		else if (qty <= 48)
			size = 22;
		else if (qty <= 64)
			size = 17;
		else if (qty <= 80)
			size = 14;
		else if (qty <= 96)
			size = 13;
		else if (qty <= 112)
			size = 10;
		else if (qty <= 128)
			size = 9;
		else if (qty <= 144)
			size = 8;
		else if (qty <= 160)
			size = 7;

		return size;
	}

	private JFreeChart createWaveformChart() {
		final NumberAxis upperXAxis = new NumberAxis("MHz");
		upperXAxis.setLabelPaint(Color.white);
		upperXAxis.setTickMarkPaint(Color.white);
		upperXAxis.setTickLabelPaint(Color.white);
		upperXAxis.setLowerMargin(0D);
		upperXAxis.setUpperMargin(0D);
		upperXAxis.setAutoRangeIncludesZero(false);

		final NumberAxis upperYAxis = new NumberAxis("Power Level (dBm)");
		upperYAxis.setLabelPaint(Color.WHITE);
		upperYAxis.setTickMarkPaint(Color.WHITE);
		upperYAxis.setTickLabelPaint(Color.WHITE);

		resetWaveformRange();
		final XYShapeRenderer scatterRenderer = new XYShapeRenderer();

		double rectWidth = getDefaultShapeWidth();

		// Ellipse rectWidth wide and rectWidth / 2.5 tall, centered horizontally on the point:
		// width 9 gives 3.6 tall, spanning -4.5..4.5 across.
		final Ellipse2D.Double circleShape = new Ellipse2D.Double(rectWidth / 2.0 * -1.0, rectWidth / 2.0 * -0.5, rectWidth,
				rectWidth / 2.5);

		// Point colors come from the paint scale that resetPaintScale sets on this renderer,
		// looked up by the z hit count.
		final XYPlot xyPlot = new XYPlot(waveformDataset, upperXAxis, upperYAxis, scatterRenderer);
		scatterRenderer.setSeriesShape(0, circleShape);
		scatterRenderer.setSeriesShape(1, circleShape);
		xyPlot.setRenderer(1, scatterRenderer);
		xyPlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		xyPlot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
		xyPlot.setBackgroundPaint(Color.BLACK);
		xyPlot.setDomainGridlinesVisible(false);
		xyPlot.setRangeGridlinePaint(Color.GRAY);
		xyPlot.setOrientation(PlotOrientation.VERTICAL);
		xyPlot.setNoDataMessagePaint(Color.WHITE);
		xyPlot.setNoDataMessage("Calibrating ...");

		final JFreeChart chart = new JFreeChart(xyPlot);

		chart.removeLegend();
		chart.setBackgroundPaint(darkGrayColor);

		chart.setPadding(new RectangleInsets(0D, 0D, 0D, 10D));

		return chart;
	}

	private JFreeChart createChannelUsageChart() {
		final NumberAxis upperXAxis = new NumberAxis("Channels");

		upperXAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		upperXAxis.setLabelPaint(Color.white);
		upperXAxis.setTickMarkPaint(Color.white);
		upperXAxis.setTickLabelPaint(Color.white);
		upperXAxis.setLowerMargin(0D);
		upperXAxis.setUpperMargin(0D);
		upperXAxis.setAutoRangeIncludesZero(false);

		final NumberAxis upperYAxis = new NumberAxis("% of Usage");
		upperYAxis.setLabelPaint(Color.white);
		upperYAxis.setTickMarkPaint(Color.white);
		upperYAxis.setTickLabelPaint(Color.white);

		upperYAxis.setLowerMargin(0D);
		// 40 % headroom above the tallest bar leaves room for the value labels.
		upperYAxis.setUpperMargin(0.4D);

		final XIntervalSeriesCollection combinedSeriesCollection = new XIntervalSeriesCollection();
		combinedSeriesCollection.addSeries(channelUsageSeries);

		final XYBarRenderer hitBarRenderer = new XYBarRenderer();
		hitBarRenderer.setSeriesPaint(0, Color.blue);
		hitBarRenderer.setBaseItemLabelsVisible(true);
		hitBarRenderer.setBaseItemLabelPaint(Color.white);
		hitBarRenderer.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
		hitBarRenderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,
				TextAnchor.BOTTOM_CENTER));
		// ChannelUsageChartMouseListener parses this "Channel <label> center: <MHz> MHz" text to
		// find the channel, so both must change together.
		hitBarRenderer.setBaseToolTipGenerator(new XYToolTipGenerator() {
			public String generateToolTip(XYDataset dataset, int series, int item) {

				String tooltip = null;
				Double chCtrFreq = (Double) dataset.getX(series, item);
				Channel chDef = channelDefinitionsMap.get(chCtrFreq);
				if (chDef != null) {
					tooltip = "Channel " + chDef.getLabel() + " center: " + mhzShortFormat.format(chCtrFreq) + " MHz";
				} else {
					tooltip = "Unknown Channel";
				}
				return tooltip;
			}
		});

		final XYPlot xyPlot = new XYPlot(combinedSeriesCollection, upperXAxis, upperYAxis, hitBarRenderer);

		xyPlot.setOrientation(PlotOrientation.VERTICAL);
		xyPlot.setBackgroundPaint(Color.black);
		xyPlot.setDomainGridlinesVisible(false);
		xyPlot.setRangeGridlinePaint(Color.white);
		xyPlot.setOrientation(PlotOrientation.VERTICAL);
		xyPlot.setForegroundAlpha(0.6f);
		xyPlot.setNoDataMessagePaint(Color.white);
		xyPlot.setNoDataMessage("Calibrating ...");

		final JFreeChart chart = new JFreeChart(xyPlot);

		TextTitle textTitle = new TextTitle("Channel Usage View");
		textTitle.setPaint(Color.WHITE);
		textTitle.setPadding(RectangleInsets.ZERO_INSETS);
		textTitle.setFont(chartTitleFont);

		BlockContainer container = new BlockContainer(new BorderArrangement());
		container.add(textTitle, RectangleEdge.LEFT);
		container.add(new EmptyBlock(10000d, 0d));

		CompositeTitle chartTitle = new CompositeTitle(container);
		chartTitle.setFrame(new BlockBorder(RectangleInsets.ZERO_INSETS, darkGrayColor));
		chartTitle.setBackgroundPaint(darkGrayColor);
		chartTitle.setPosition(RectangleEdge.TOP);

		chart.addSubtitle(chartTitle);

		chart.setBackgroundPaint(darkGrayColor);
		chart.setPadding(new RectangleInsets(0D, 10D, 0D, 10D));
		chart.removeLegend();

		return chart;
	}

	/**
	 * Removes the drawn marker for sample iRT and returns true; returns false when there is none
	 * or only a placeholder without a shape. The map entry goes at once; plot removal is posted to
	 * the event thread.
	 */
	private Boolean clearRealTimeFrequencyMarker(final Integer iRT) {
		Boolean cleared = false;
		synchronized (realtimePlotShapeAnnotations) {
			final XYAnnotation[] markerAnnot = realtimePlotShapeAnnotations.get(iRT);
			if (null != markerAnnot) {
				final XYAnnotation shapeAnnot = markerAnnot[0];
				final XYAnnotation textAnnot = markerAnnot[1];
				final XYAnnotation powerAnnot = markerAnnot[2];

				if (null != shapeAnnot) {
					realtimePlotShapeAnnotations.remove(iRT);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							realtimePlot.removeAnnotation(shapeAnnot);
							realtimePlot.removeAnnotation(textAnnot);
							realtimePlot.removeAnnotation(powerAnnot);
						}
					});
					cleared = true;
				}
			}
		}
		return cleared;
	}

	/**
	 * Shows a cursor line and frequency label at the sample under the mouse; clicks toggle a
	 * lasting marker there. As a TimerTask it clears the cursor after 3 s without moves.
	 */
	private class RealtimeChartMouseListener extends TimerTask implements ChartMouseListener {
		private ChartPanel panel;

		/**
		 * Raw sample index under the mouse; -1 until the first move.
		 */
		private int iRT = -1;

		private ValueMarker xMarker;

		private XYTextAnnotation freqAnnot;

		private Date lastUpdated;

		public RealtimeChartMouseListener(ChartPanel chartPanel) {
			panel = chartPanel;
		}

		/**
		 * When no drawn marker was removed, a placeholder is stored and handleFrame draws it on
		 * the next frame.
		 */
		public void chartMouseClicked(ChartMouseEvent event) {
			if (iRT != -1 && !clearRealTimeFrequencyMarker(iRT)) {
				realtimePlotShapeAnnotations.put(iRT, new XYAnnotation[3]);
			}
		}

		public void chartMouseMoved(ChartMouseEvent event) {

			final int x = event.getTrigger().getX();
			final int y = event.getTrigger().getY();

			// ** Get X & Y coordinates of chart already translated to java2d
			final Point2D p = panel.translateScreenToJava2D(new Point(x, y));
			final XYPlot plot = (XYPlot) panel.getChart().getPlot();
			final ChartRenderingInfo info = panel.getChartRenderingInfo();
			final Rectangle2D dataArea = info.getPlotInfo().getDataArea();
			final double actualMHz = plot.getDomainAxis().java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());

			// Index is the offset from beginMHz over the sample gap, truncated: 2412.3 MHz with
			// beginMHz 2400 and a 0.5 MHz gap gives 24.
			iRT = (int) ((actualMHz - beginMHz) / getSamplesGapForRealTimeChart());

			// ** ignore positions outside the rendered samples
			if (iRT < 0 || iRT > getSamplesQtyForRealTimeChart() - 1)
				return;

			if (null != xMarker) {
				realtimePlot.removeDomainMarker(xMarker);
				realtimePlot.removeAnnotation(freqAnnot);
			}

			Paint markerPaint = null;

			// Yellow marks a sample that already has a marker, red one that doesn't.
			if (null != realtimePlotShapeAnnotations.get(iRT)) {
				markerPaint = Color.yellow;
			} else {
				markerPaint = Color.red;
			}

			try {
				xMarker = new ValueMarker(actualMHz, markerPaint, new BasicStroke(2));
				realtimePlot.addDomainMarker(xMarker, Layer.FOREGROUND);

				final double freqAnnotY = highestRssi - 5;
				// The label goes 5 gaps left of the cursor when more than 12 gaps from beginMHz,
				// otherwise 5 gaps right, keeping it inside the plot near the left edge.
				final double freqAnnotX = actualMHz - (getSamplesGapForRealTimeChart() * 12D) > beginMHz ? actualMHz
						- (getSamplesGapForRealTimeChart() * 5D) : actualMHz + (getSamplesGapForRealTimeChart() * 5D);
				freqAnnot = new XYTextAnnotation("" + mhzFormat.format(getMHzForRealTimeChartIndex(iRT)) + " MHz",
						freqAnnotX, freqAnnotY);
				freqAnnot.setPaint(Color.yellow);
				realtimePlot.addAnnotation(freqAnnot);

				lastUpdated = new Date();

			} catch (final NullPointerException t) {
				// this is in case realtime plot gets rebuilt asynchronously.
			}
		}

		public void run() {
			// As in ChannelViewerMouseListener, the markers are removed on the event thread.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(this);
				return;
			}
			synchronized (resettingLock) {
				if (resettingAllData) {
					return;
				}
			}
			if (null == lastUpdated) {
				return;
			}
			final Date now = new Date();
			// Runs every 3 s, so a marker can stay up to about 6 s after the last move.
			final boolean eraseMarker = (now.getTime() - lastUpdated.getTime()) > 3000;
			if (eraseMarker && null != xMarker) {
				realtimePlot.removeDomainMarker(xMarker);
				realtimePlot.removeAnnotation(freqAnnot);
			}
		}
	}

	/**
	 * Highlights the channel under the mouse with a shaded band and center line on the usage,
	 * waveform and real-time plots, plus a label on the usage plot; as a TimerTask it removes them
	 * 3 s after the last move.
	 */
	private class ChannelUsageChartMouseListener extends TimerTask implements ChartMouseListener {
		private ChartPanel panel;

		private Integer iRT;

		private IntervalMarker chRangeMarker;

		private ValueMarker centerFreqMarker;

		private XYTextAnnotation channelAnnot;

		private Date lastUpdated;

		public ChannelUsageChartMouseListener(ChartPanel channelUsagePanel) {
			panel = channelUsagePanel;
		}

		public void chartMouseClicked(ChartMouseEvent event) {
			if (null != iRT) {
			}
		}

		public void chartMouseMoved(ChartMouseEvent event) {

			ChartEntity chartEntity = event.getEntity();
			if (null == chartEntity) {
				return;
			}

			XYPlot plot = (XYPlot) panel.getChart().getPlot();
			final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();

			// The same marker objects sit on all three plots, so each plot must drop them.
			if (null != chRangeMarker) {
				plot.removeDomainMarker(chRangeMarker);
				plot.removeDomainMarker(centerFreqMarker);

				((XYPlot) viewer.waveformChart.getPlot()).removeDomainMarker(chRangeMarker);
				((XYPlot) viewer.waveformChart.getPlot()).removeDomainMarker(centerFreqMarker);

				viewer.realtimePlot.removeDomainMarker(chRangeMarker);
				viewer.realtimePlot.removeDomainMarker(centerFreqMarker);

				plot.removeAnnotation(channelAnnot);
			}

			String tooltip = chartEntity.getToolTipText();

			if (null == tooltip) {
				return;
			}

			// Takes the label from the usage chart's tooltip format: "Channel 6 center: 2437 MHz"
			// gives "6".
			String label = tooltip.replaceAll("Channel (.*) center.*", "$1");

			Channel chDef = null, tmp = null;

			// The first channel with that label is used.
			for (int ichDef = 0; ichDef < channelDefinitions.size(); ichDef++) {
				tmp = channelDefinitions.get(ichDef);
				if (tmp.getLabel().equals(label)) {
					chDef = tmp;
					break;
				}
			}

			final double chCtrFreq = HzMath.Hz_TO_MHz(chDef.getCenterFrequencyHz());

			final double spread = HzMath.Hz_TO_MHz(chDef.getBandwidthHz());
			final double chBegin = chCtrFreq - (spread / 2D);
			final double chEnd = chCtrFreq + (spread / 2D);

			chRangeMarker = new IntervalMarker(chBegin, chEnd);
			chRangeMarker.setPaint(Color.BLUE);
			chRangeMarker.setAlpha(0.2F);
			centerFreqMarker = new ValueMarker(chCtrFreq, Color.YELLOW, new BasicStroke(1));

			plot.addDomainMarker(chRangeMarker, Layer.FOREGROUND);
			plot.addDomainMarker(centerFreqMarker, Layer.FOREGROUND);

			(viewer.waveformChart.getXYPlot()).addDomainMarker(chRangeMarker);
			(viewer.waveformChart.getXYPlot()).addDomainMarker(centerFreqMarker);

			viewer.realtimePlot.addDomainMarker(chRangeMarker);
			viewer.realtimePlot.addDomainMarker(centerFreqMarker);

			// The label sits 1 unit below the top of the usage axis.
			final double freqAnnotY = rangeAxis.getUpperBound() - 1D;
			final double freqAnnotX = chCtrFreq;
			channelAnnot = new XYTextAnnotation("Channel " + chDef.getLabel() + "         "
					+ mhzShortFormat.format(chCtrFreq) + " MHz", freqAnnotX, freqAnnotY);
			channelAnnot.setPaint(Color.YELLOW);
			plot.addAnnotation(channelAnnot);

			lastUpdated = new Date();
		}

		public void run() {
			// As in ChannelViewerMouseListener, the markers are removed on the event thread.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(this);
				return;
			}
			synchronized (resettingLock) {
				if (resettingAllData) {
					return;
				}
			}
			if (null == lastUpdated) {
				return;
			}
			final Date now = new Date();
			final boolean eraseMarker = (now.getTime() - lastUpdated.getTime()) > 3000;
			if (eraseMarker && null != chRangeMarker) {
				final XYPlot plot = (XYPlot) panel.getChart().getPlot();
				plot.removeDomainMarker(chRangeMarker);
				plot.removeDomainMarker(centerFreqMarker);

				((XYPlot) viewer.waveformChart.getPlot()).removeDomainMarker(chRangeMarker);
				((XYPlot) viewer.waveformChart.getPlot()).removeDomainMarker(centerFreqMarker);

				viewer.realtimePlot.removeDomainMarker(chRangeMarker);
				viewer.realtimePlot.removeDomainMarker(centerFreqMarker);

				plot.removeAnnotation(channelAnnot);
			}
		}
	}

	/**
	 * Watches the device for received responses and tries to recover an
	 * unresponsive device.
	 */
	private class DeviceWatcher extends TimerTask {
		/**
		 * Recovery attempts since the device was last seen sending.
		 */
		private int attemptCnt = 0;

		/**
		 * True while the latest check saw new responses.
		 */
		private boolean deviceSending = false;

		// response count at the last check
		private int lastFrameCnt;

		// last time the device was found sending
		private Date lastTimeCheckedOutOK;

		// last time a recovery was attempted
		private Date lastTimeRetried;

		public DeviceWatcher(int lastFrameCnt) {
			LOGGER.info("*** Creating new DeviceWatcher ... lastFrameCnt: " + lastFrameCnt);
			this.lastFrameCnt = lastFrameCnt;
			lastTimeCheckedOutOK = new Date();
			lastTimeRetried = new Date();
		}

		/**
		 * Each second: new responses mark the device alive and close dialogs; silence beyond
		 * unresponsiveDeviceMaxMillis starts recovery at most every 1.5 s. With
		 * maxReOpenRecoveryAttempts 3, attempts 1 and 2 only re-initialise and restart the scan,
		 * attempts 3 and 4 re-open first, and the next pass hands over to findRfScanDevice.
		 */
		public void run() {
			synchronized (resettingLock) {
				if (resettingAllData) {
					return;
				}
			}

			// one timestamp for all calculations in this pass
			final Date now = new Date();

			final long millisSinceLastCheckOK = (now.getTime() - lastTimeCheckedOutOK.getTime());
			final long millisSinceLastRetry = (now.getTime() - lastTimeRetried.getTime());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("deviceSending: " + deviceSending + ", lastFrameCnt: " + lastFrameCnt
						+ ", millisSinceLastCheckOK: " + millisSinceLastCheckOK + ", attemptCnt: " + attemptCnt);
			}

			// device is sending new frames
			if (lastFrameCnt < totalResponseCnt) {
				lastTimeCheckedOutOK = now;
				lastFrameCnt = totalResponseCnt;
				deviceSending = true;
				attemptCnt = 0;
				
				if (null != deviceErrorDialog) {
					// the device works again, so close any device error dialog.
					LOGGER.info("Device error dialog is up but because device is sending normally now we're closing it.");
					deviceErrorDialog.dispose();
					deviceErrorDialog = null;
				}
				hideStatusWindow("DeviceWatcher has detected frames received.");
				return;
			}

			deviceSending = false;

			// not silent for too long yet
			final Boolean tooLong = millisSinceLastCheckOK > unresponsiveDeviceMaxMillis;
			if (!tooLong) {

				return;
			}

			// throttle recovery attempts
			if (millisSinceLastRetry < 1500) {
				return;
			}
			lastTimeRetried = now;

			// still within the allowed re-open attempts
			if (attemptCnt <= maxReOpenRecoveryAttempts) {
				attemptCnt++;
				String msg = "AirView device appears unresponsive.  Re-initializing ... (attempt# " + attemptCnt + ")";
				LOGGER.warn(msg);
				setStatusLabelText("Handling unresponsive device ...");
				showStatusWindow("unresponsive device, start showing recovery window.");

				// give intermediary steps a chance to recover...
				if (attemptCnt >= maxReOpenRecoveryAttempts) {
					connectionDebugMessage("DeviceWatcher: attempt " + attemptCnt + " of " + maxReOpenRecoveryAttempts);
					try {
						connectionDebugMessage("DeviceWatcher: invoking device reOpen");
						rfScanDevice.reOpen();
						connectionDebugMessage("DeviceWatcher: reOpen returned.");
					} catch (final Exception e) {
						msg = "DeviceIoException occured while trying to re-open device (ex: " + e.getMessage()
								+ "); delegating to findRfScanDevice() ... (attempt# " + attemptCnt + ")";
						connectionDebugMessage("DeviceWatcher: " + msg);
						// A failed re-open ends this pass; the next pass counts another attempt.
						return;
					}
					if (!rfScanDevice.isInitialized()) {
						connectionDebugMessage("DeviceWatcher: device wasn't initialized.");
						connectionDebugMessage("DeviceWatcher: retryDeviceFind invoked.");
						retryDeviceFind(msg);
						connectionDebugMessage("DeviceWatcher: retryDeviceFind returned.");
						// The restarter thread now replaces the device; this pass must not use it.
						return;
					}
				}

				connectionDebugMessage("initDevice invoked");
				initDevice();
				connectionDebugMessage("initDevice returned");
				if (!rfScanDevice.isInitialized()) {
					connectionDebugMessage("device wasn't initialized.  Bailing out.");
					return;
				}

				// assume full, good reset...
				connectionDebugMessage("DeviceWatcher: Resuming scans...");
				hideStatusWindow("DeviceWatcher has resumed scan for a valid rfScanDevice");
				rfScanDevice.startScan();
			} else {
				connectionDebugMessage("DeviceWatcher: Excessive attempts.  Invoking retryDeviceFind.");

				String msg = "Too many attempts to revive device; delegating to findRfScanDevice() ... (attempt# " + attemptCnt
						+ ")";

				connectionDebugMessage("DeviceWatcher: retryDeviceFind invoked.");
				retryDeviceFind(msg);
				connectionDebugMessage("DeviceWatcher: retryDeviceFind returned.");
			}
			connectionDebugMessage("DeviceWatcher: exiting");
		}

		/**
		 * Stops this watcher and the statistics timer, disables reset, and starts a thread running
		 * findRfScanDevice from the watcher path, which prompts at once; once a device is found,
		 * resetAllData restarts collection.
		 */
		private void retryDeviceFind(String msg) {
			connectionDebugMessage("DeviceWatcher: retryDeviceFind cancels timer for DeviceWatcher");
			resetDataButton.setEnabled(false);
			LOGGER.error(msg);
			// Cancelling ends this task's runs; framesStarting or resetAllData later make a new
			// watcher.
			cancel();
			if (null != AirViewer.this.sampleStatsTimer) {
				AirViewer.this.sampleStatsTimer.cancel();
				AirViewer.this.sampleStatsTimer.purge();
				AirViewer.this.sampleStatsTimer = null;
			}

			Thread deviceRestarter = new Thread(new Runnable() {
				public void run() {
					connectionDebugMessage("DeviceWatcher: findRfScanDevice invoked");
					findRfScanDevice(true);
					connectionDebugMessage("DeviceWatcher: findRfScanDevice returned");
					if (deviceSending) {
						LOGGER.info("Device has somehow recovered and is now sending data.  No need to continue recovery.");
						hideStatusWindow("DeviceWatcher has detected device is sending.");
						return;
					}

					if (null != rfScanDevice) {
						connectionDebugMessage("DeviceWatcher: resetAllData invoked");
						connectionDebugMessage("MAYBE THIS IS NOT NECESSARY!?!");
						resetAllData();
						connectionDebugMessage("DeviceWatcher: resetAllData returned");
						hideStatusWindow("DeviceWatcher thinks resetAllData returned, so it hides statusWindow");
					}
				}
			}, "deviceWatcher-restarter");
			deviceRestarter.start();
		}

		public boolean isDeviceSending() {
			return deviceSending;
		}
	}

	/**
	 * Returns the current instance of AirViewer
	 */
	static AirViewer getViewer() {
		return viewer;
	}

	/**
	 * Hit count for one RSSI level at one displayed frequency: raised by handleFrame up to
	 * getMaxHitCount, lowered one step per statistics pass once stale, and dropped after decaying
	 * to zero.
	 */
	private static class RssiTracker {
		/**
		 * Starts at 1, since a tracker is created by its first hit.
		 */
		private Integer count;
		private Date lastUpdated;

		RssiTracker(Integer count, Date lastUpdated) {
			this.count = count;
			this.lastUpdated = lastUpdated;
		}

		public Integer getCount() {
			return count;
		}

		public Date getLastUpdated() {
			return lastUpdated;
		}

		/**
		 * Count last plotted by the statistics pass; null until then.
		 */
		private Double zValue;

		public Double getZValue() {
			return zValue;
		}

		public void setZValue(Double zValue) {
			this.zValue = zValue;
		}

		/**
		 * If max hit count hasn't been reached, increase the hit count by one.
		 * 
		 * @return current count (if incremented or still at max)
		 */
		public Integer incrementCount(Date timestamp) {
			if (count < AirViewer.getViewer().getMaxHitCount()) {
				count++;
			}
			lastUpdated = timestamp;
			return count;
		}

		/**
		 * Decrement the hit count.
		 * 
		 * @return current hit count.
		 */
		public Integer decrementCount() {
			if (count > 0) {
				count--;
			}
			return count;
		}
		
	}

	/**
	 * @return the deviceLocator
	 */
	public RFScanDeviceLocator getDeviceLocator() {
		return deviceLocator;
	}

	/**
	 * @param deviceLocator the deviceLocator to set
	 */
	public void setDeviceLocator(RFScanDeviceLocator deviceLocator) {
		this.deviceLocator = deviceLocator;
	}

	/**
	 * Silence threshold in ms for DeviceWatcher; defaults to 2000.
	 */
	public void setUnresponsiveDeviceMaxMillis(long unresponsiveDeviceMaxMillis) {
		this.unresponsiveDeviceMaxMillis = unresponsiveDeviceMaxMillis;
	}

	public int getDeviceRssiMin() {
		return deviceRssiMin;
	}

	public Map<Double, Channel> getChannelDefinitionsMap() {
		return channelDefinitionsMap;
	}

	public int getMaxHitCount() {
		return maxHitCount;
	}

	public Integer getHighestRssi() {
		return highestRssi;
	}

	public int getNoiseFloor() {
		return noiseFloor;
	}

	public Date getDataStartTimestamp() {
		return dataStartTimestamp;
	}

	public boolean isSummaryDataReady() {
		return summaryDataReady;
	}

	/**
	 * Frequency label formats: four decimals for cursor and marker labels, whole MHz for channel
	 * tooltips and labels.
	 */
	private static DecimalFormat mhzFormat = new DecimalFormat("####.0000");

	private static DecimalFormat mhzShortFormat = new DecimalFormat("####");
}
