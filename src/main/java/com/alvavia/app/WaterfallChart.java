/*
 * Draws a waterfall of per-frequency RSSI peaks over elapsed time with JFreeChart: each frequency
 * point is an x, each chart update is a row of points at one time, and colour shows amplitude
 * above the noise floor. handlePostRssiFrame folds incoming frames into a running-maximum array
 * and, at a growing interval, puts it on a bounded queue. The timer task started by framesStarting
 * takes lists off that queue and posts each one to the Swing event thread, which calls
 * updateWaterfallChart under this object's lock. Once 120 series exist, cleanupRecords merges
 * older series pairwise into summaries to keep the count near that level. The legend is rebuilt
 * whenever the amplitude grows or the panel is resized. createChartPanel and createDataSets must
 * run before framesStarting, and initData must have sized the peaks array before frames arrive.
 */
package com.alvavia.app;

import com.alvavia.device.RssiFrame;

import java.awt.Color;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.block.EmptyBlock;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYShapeRenderer;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

/**
 * The WaterfallChart class contains logic related to the unfiltered Waterfall Chart,
 * which plots RSSI peaks per frequency over elapsed time.
 */
public class WaterfallChart {
	 
	/**
	 * ElapsedTimeFormat picks between these two: one decimal for labels under 10, whole numbers
	 * otherwise.
	 */
	public static NumberFormat NUMBERFORMAT_ONE_DECIMAL = new DecimalFormat("#.#");
	public static NumberFormat NUMBERFORMAT_NO_DECIMAL = new DecimalFormat("#");
	public static String AXISLABEL_ELAPSED_TIME = "Elapsed Time";
	
	private static Logger LOGGER = Logger.getLogger(WaterfallChart.class);

	private AirViewer viewer;
	private Color darkGrayColor = new Color(50,50,50);
	private ChartPanel chartPanel;
	/**
	 * Number of frequency points per record; it sizes mhzXs, rssiPeaks and each new record's ys
	 * and zs, and bounds the loop in merge.
	 */
	private int samplesQty;
	/**
	 * Starting value for a peak slot that holds nothing yet when a frame is merged into it.
	 */
	private int deviceRssiMin;
	/**
	 * One array of frequencies shared as the xs of every record; createWaterfallRecord compares
	 * against this reference to tell whether a pooled record belongs to the current data set.
	 */
	protected double[] mhzXs;
	private JFreeChart chart;
	private DefaultXYZDataset waterfallDataset;
	private XYPlot waterfallPlot;
	/**
	 * Running per-index maximum of the frames received since the last list was queued;
	 * handlePostRssiFrame swaps in a fresh array after each hand-off, so the queued list's backing
	 * array is no longer written.
	 */
	private Integer[] rssiPeaks;
	
	public WaterfallChart(AirViewer viewer){
		LOGGER.info("WaterfallChart() ...");
		this.viewer = viewer;
	}

	/**
	 * Resets all per-run state from the viewer; createDataSets calls it before building the first
	 * series. chartUpdateInterval restarts at 100 ms, and lastEffectiveAmplitude restarts at 20,
	 * which gives the first paint scale a step of 256 / (20 / 5) = 64.
	 */
	public void initData() {
		rssiPeaks = new Integer[viewer.getSamplesQtyForWaterfallChart()];
		dataStartTimestamp = viewer.getDataStartTimestamp();
		samplesQty = viewer.getSamplesQtyForWaterfallChart();
		deviceRssiMin = viewer.getDeviceRssiMin();
		lastZPeakUpdate = dataStartTimestamp;
		lastChartUpdate = dataStartTimestamp;
		earliestRecordTimestamp = dataStartTimestamp;
		lastEffectiveAmplitude = 20;
		chartUpdateInterval = 100L;
		lastRemovedIdx = -1;
		lastSummarizedIdx = -1;
		lastSummRemovedIdx = -1;
		returnCleanupIdx = -1;
		summLevelIdx = 0;
		processSummarized = false;
		totalSeriesCnt = 0;
		waterfallRecordCnt = 0;

		levelStack.clear();
		// Lists queued for the earlier data set are dropped, as they may hold another sample count.
		rssiPeaksQueue.clear();
		// A new array is a new reference, so records pooled under the old one are rejected by
		// createWaterfallRecord.
		mhzXs = new double[samplesQty];
		for(int sampIdx = 0; sampIdx < samplesQty; sampIdx++){
			mhzXs[sampIdx] = viewer.getMHzForWaterfallChartIndex(sampIdx);
		}
	}
	
	/**
	 * Builds the chart, wraps it in a panel and adds a CSV save entry to the panel's popup menu.
	 * The ChartPanel flags turn off the properties editor and zooming while keeping save, print
	 * and tooltips. The resize listener keeps chartWidth current, and the legend width is derived
	 * from it.
	 */
	public ChartPanel createChartPanel() {
		
		chart = createWaterfallChart();
		
		chartPanel = new ChartPanel(chart, false,true,true,false,true);
		JPopupMenu popupMenu = chartPanel.getPopupMenu();
		
		JMenuItem saveCsvItem = new JMenuItem("Save csv as..."); 
	      // Inserted at position 2 of the popup menu; the loop below then renames the built-in
	      // save item so the two save choices can be told apart.
	      popupMenu.insert(saveCsvItem, 2); 
	      MenuElement[] elements = popupMenu.getSubElements(); 
	      for (int i = 0; i < elements.length; i++) { 
	         if (elements[i] instanceof JMenuItem) { 
	            JMenuItem item = (JMenuItem) elements[i]; 
	            if (item.getText().equals("Save as...")) { 
	            	item.setText("Save png as...");
	            	break;
	            }
	         }
	      }
	      saveCsvItem.addActionListener(new ActionListener() { 
	          public void actionPerformed(ActionEvent e) { 
	             viewer.saveChartAsCsv(chartPanel);
	        } 
	     });
		
		chartPanel.setMouseZoomable(false);
		// With a null entity collection the panel records no per-item chart entities while
		// rendering.
		chartPanel.getChartRenderingInfo().setEntityCollection(null);
		Border border = new EtchedBorder();
		chartPanel.setBorder(border);
		chartPanel.setBackground(darkGrayColor);
		chartPanel.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e)
		    {
		    	chartWidth = e.getComponent().getWidth();
		    	// lastEffectiveAmplitude is 0 until initData runs, so the legend is rebuilt only
		    	// once an amplitude is known; the rebuild picks up the new chartWidth.
		    	if(lastEffectiveAmplitude > 0){
		    		resetWaterfallChartPaintScale(lastEffectiveAmplitude);
		    	}
		    }
		});
		
		return chartPanel;
	}
	
	/**
	 * Synchronized with the update task's chart changes. Stops any running update task first, so
	 * no queued list is plotted against the new data set, then resets state and creates a dataset
	 * holding one initial series under index 0, which framesStarting removes again by name. That
	 * record is never put into chartRecords, so cleanupRecords never pairs it.
	 */
	public synchronized void createDataSets(){
		LOGGER.info("Creating Waterfall chart data sets ...");

		cancelTimer();
		initData();
		WaterfallRecord r = createWaterfallRecord(totalSeriesCnt);
		// Every y gets the current time so the initial series has a valid place on the date axis;
		// its zs stay 0.
		Arrays.fill(r.getYs(), new Date().getTime());
		waterfallDataset = new DefaultXYZDataset();
		waterfallDataset.addSeries("series-"+totalSeriesCnt, r.getData());
		// update items dependent on the data set, if they exist
		if(waterfallPlot != null){
			waterfallPlot.setDataset(waterfallDataset);
		}
		if(chart != null){
			// lastEffectiveAmplitude is 20 right after initData, so the legend is rebuilt at that
			// amplitude; updateWaterfallChart can widen it later.
			resetWaterfallChartPaintScale(lastEffectiveAmplitude);
		}
	}
	
	/**
	 * Received timestamp of the frame that triggered the last hand-off; the next hand-off waits
	 * until chartUpdateInterval has passed since then.
	 */
	private Date lastZPeakUpdate = null;
	/**
	 * Bounded hand-off from the frame producer to the update task, with a capacity of 10 lists.
	 */
	private BlockingQueue<List<Integer>> rssiPeaksQueue = new ArrayBlockingQueue<List<Integer>>(10);
	private int lastEffectiveAmplitude;
	private Timer waterfallUpdateTimer;
	private int chartWidth;
	/**
	 * Ceiling for chartUpdateInterval, which starts at 100 ms after initData and reaches this
	 * value after 49 updates.
	 */
	private long standardChartUpdateInterval = 5000;
	private long chartUpdateInterval = 250;
	private Date dataStartTimestamp;
	/**
	 * Index of the last original record folded into a summary; cleanupRecords pairs originals
	 * starting one above it.
	 */
	private int lastRemovedIdx = -1;
	/**
	 * Index at which the most recent summary was stored; each new summary takes the next index.
	 */
	private int lastSummarizedIdx = -1;
	/**
	 * When true, the next cleanup round pairs summaries rather than originals.
	 */
	private boolean processSummarized = false;
	/**
	 * Index of the last summary consumed by a summary-pairing pass; that pass resumes one above
	 * it.
	 */
	private int lastSummRemovedIdx = -1;
	private Date lastChartUpdate;
	private int totalSeriesCnt = 0;
	private long waterfallRecordCnt = 0;
	private Date earliestRecordTimestamp;
	/**
	 * Series count at which cleanupRecords starts merging; from then on each round that finds a
	 * pair merges it before the new series is added, holding the count at this level.
	 */
	private int maxChartRecords = 120;
	/**
	 * Where the last summary-pairing pass ended; the next such pass resumes here unless its cursor
	 * already stands at this index.
	 */
	private int returnCleanupIdx = -1;
	/**
	 * Counts how often summary pairing restarted from a levelStack entry; entries are pushed only
	 * once it exceeds 1.
	 */
	private int summLevelIdx = 0;
	/**
	 * Restart points for summary pairing, taken from the head; -1 means restart from index 0 and
	 * is held at most once.
	 */
	private Deque<Integer> levelStack = new ArrayDeque<Integer>();
	/**
	 * Live records by index; summarizeData keeps it in step with the dataset's series.
	 */
	private Map<Integer, WaterfallRecord> chartRecords = new HashMap<Integer, WaterfallRecord>();
	
	/**
	 * Marks the update task to quit, which also makes its pending event-thread runnables skip
	 * their update, then cancels and drops the timer. Does nothing when no task or timer exists.
	 */
	public synchronized void cancelTimer(){
		if(waterfallUpdateTimerTask != null){
			waterfallUpdateTimerTask.die();
			waterfallUpdateTimerTask = null;
		}
		if(waterfallUpdateTimer != null){
			waterfallUpdateTimer.cancel();
			waterfallUpdateTimer.purge();
			waterfallUpdateTimer = null;
		}
	}
	
	/**
	 * Turns one queued peaks list into a new series, on the event thread under this object's lock.
	 * It takes the series count before adding, refreshes the noise floor and the elapsed-time
	 * unit, and merges old series when the chart is full. It then fills a record whose ys all hold
	 * this update's time and whose zs are amplitudes above the noise floor. Notification stays off
	 * throughout, so the chart redraws once, when it is turned back on at the end.
	 */
	private void updateWaterfallChart(List<Integer> rssiPeaks) {
		
		chart.setNotify(false); // prevent rapid graphical updates
		waterfallRecordCnt += 1;
		int seriesCnt = waterfallDataset.getSeriesCount();
		int noiseFloor = viewer.getNoiseFloor();
		// A floor above -60 dBm is not used as it stands; the viewer recalculates it.
		if(noiseFloor > -60){
			noiseFloor = viewer.calculateNoiseFloor(); // force recalculation to get a valid number
		}
		lastChartUpdate = new Date();
		// Must follow the lastChartUpdate assignment, since the unit is chosen from the time
		// between the earliest record and this update.
		calculateElapsedDivisor();

		// Uses the count taken before this record is added, so merging begins on the update that
		// finds 120 series already present.
		cleanupRecords(seriesCnt);
		
		WaterfallRecord record = createWaterfallRecord(totalSeriesCnt);
		double[] ys = record.getYs();
		double[] zs = record.getZs();
		// The paint scale only widens. With a highest RSSI of -40 and a floor of -95 the amplitude
		// is 55, and if the last one was 20 the legend is rebuilt for 55; a smaller amplitude
		// leaves the scale as it is.
		int effectiveAmplitude = viewer.getHighestRssi().intValue() - noiseFloor;
		if(lastEffectiveAmplitude < effectiveAmplitude){
			LOGGER.info("ADJUSTING paintscale to effectiveAmplitude " + effectiveAmplitude);
			lastEffectiveAmplitude = effectiveAmplitude;
			resetWaterfallChartPaintScale(effectiveAmplitude);
		}

		for(int sampIdx = 0; sampIdx < samplesQty; sampIdx++){

			ys[sampIdx] = lastChartUpdate.getTime();
			
			Integer peak = rssiPeaks.get(sampIdx);
			// Amplitude above the noise floor, clamped at 0: a peak of -70 over a floor of -95
			// gives 25, and a peak of -100 gives 0. A null peak is taken as 0 before the
			// subtraction.
			int rssiAmplitude = Math.max(((((peak != null) ? peak : 0 ) - noiseFloor)),0);
			zs[sampIdx] = rssiAmplitude;
			
		}
		chartRecords.put(record.getIndex(), record);
		waterfallDataset.addSeries(record.getName(), record.getData());
		
		Shape shape = getSeriesShape();
		// The shape shrinks as waterfallRecordCnt grows, until it reaches the defaults. While it
		// is still larger than the defaults, every series index up to seriesCnt gets the new
		// shape; otherwise only the entry at seriesCnt is set.
		if((shape.getBounds2D().getWidth() > getDefaultShapeWidth())
				|| (shape.getBounds2D().getHeight() > defaultShapeHeight)){
			LOGGER.debug("&&& Resetting series shape for "+seriesCnt+" series ...");
			// Since everything shrinks, reset all the series if the size goes up
			for(int i = 0; i <= seriesCnt; i++){
				waterfallPlot.getRenderer().setSeriesShape(i, shape);
			}
		}
		else{
			waterfallPlot.getRenderer().setSeriesShape(seriesCnt, shape);
		}
		// Slows hand-offs as the chart fills: 100 ms after initData, plus 100 ms per update, up to
		// 5000 ms.
		if(chartUpdateInterval < standardChartUpdateInterval){
			chartUpdateInterval += 100L;
		}

		seriesCnt = waterfallDataset.getSeriesCount();
		LOGGER.info("INSERTED rssiPeaks record. seriesKey: \""+ record.getName() + "\", seriesCount: "+seriesCnt+", rssiPeaks: " + rssiPeaks);
		// The next new record takes this index, and with it the name series-N that keys its
		// dataset series.
		totalSeriesCnt++;
		chart.setNotify(true);
	}
	
	/**
	 * Pool of records for reuse; createWaterfallRecord takes from its end.
	 */
	private LinkedList<WaterfallRecord> instancePool = new LinkedList<WaterfallRecord>();
	
	/**
	 * Returns a record with zeroed ys and zs. A pooled record is reused only if its xs is the
	 * current mhzXs array by reference; otherwise the whole pool is discarded. A new record gets
	 * index totalSeriesCnt, fresh ys and zs, and mhzXs itself as its xs, so all records share one
	 * frequency array.
	 */
	private WaterfallRecord createWaterfallRecord(int totalSeriesCnt) {
		WaterfallRecord r = null;
		synchronized(instancePool){
			if(instancePool.size() > 0){
				r = instancePool.removeLast();
				if(r.getXs() != mhzXs){
					instancePool.clear();
					// recycled data has no valid xs, so throw it out
					r = null;
				}
			}
		}
		if(r != null){
			// assume that xs and name are set correctly. 
			Arrays.fill(r.getYs(), 0);
			Arrays.fill(r.getZs(), 0);
		}
		else{
			r = new WaterfallRecord(totalSeriesCnt, new double[mhzXs.length], new double[mhzXs.length]);
		}
		return r;
	}
	
	/**
	 * Merges record2 into record1 and stores the result under newIdx. Both series are removed by
	 * their old names first, because setIndex renames record1. Both map entries are removed before
	 * the put, because newIdx can equal one of the old indices: records 0 and 1 merge into index
	 * 0. record2 leaves the chart.
	 */
	private WaterfallRecord summarizeData(WaterfallRecord record1, WaterfallRecord record2, int newIdx){
		// Look Up our friends and put 'em together...
		waterfallDataset.removeSeries(record1.getName());
		waterfallDataset.removeSeries(record2.getName());
		chartRecords.remove(record1.getIndex());
		chartRecords.remove(record2.getIndex());
		 
		record1.setIndex(newIdx);
		record1.merge(record2);
		
		waterfallDataset.addSeries(record1.getName(), record1.getData());
		chartRecords.put(record1.getIndex(), record1);
		
		return record1;
	}

	
	/**
	 * Merges at most one pair per call once the series count reaches maxChartRecords. Originals
	 * are paired oldest first: 0+1 into index 0, 2+3 into 1, 4+5 into 2, with lastRemovedIdx
	 * moving to 1, 3, 5. When the original cursor finds no pair, a lone leftover is folded into
	 * the newest summary. Later calls then pair summaries from lastSummRemovedIdx + 1 and write
	 * the results from lastSummarizedIdx + 1.
	 */
	private void cleanupRecords(int seriesCnt) {
        
		Boolean cleanupData = (seriesCnt >= maxChartRecords);
		if(cleanupData){
			boolean cleanupOccured = false;
			if(processSummarized){
				
				// Summary pairing looks at the two summaries just above the last one consumed.
				int chkIdx = lastSummRemovedIdx + 1;
				WaterfallRecord rec1 = chartRecords.get(chkIdx);
				WaterfallRecord rec2 = chartRecords.get(chkIdx+1);
				
				if((rec1 != null) && (rec2 != null)){
					// summarize 2 successive Summarized records
					lastSummRemovedIdx = rec2.getIndex();
					lastSummarizedIdx++; // bump to the next summary sequence (the index of the summarized waterfallDataset record)
					summarizeData(rec1, rec2, lastSummarizedIdx);
					cleanupOccured = true;
				}
				else{
					// The summary pass has run out of pairs. A lone last summary is moved up to
					// the next summary index, and returnCleanupIdx records where this pass ended
					// so the next pass can resume there.
					processSummarized = false;
					// we skip cleanup this round and must adjust 
					// our next cleanup location...
					
					// Attach rec1 if it is the final one ...
					int nextLevelDelta = 0;
					if((rec1 != null) && (rec2 == null)){
						lastSummarizedIdx++;
						waterfallDataset.removeSeries(rec1.getName());
						chartRecords.remove(rec1.getIndex());
						rec1.setIndex(lastSummarizedIdx);
						waterfallDataset.addSeries(rec1.getName(), rec1.getData());
						chartRecords.put(rec1.getIndex(), rec1);
						nextLevelDelta = 1;
					}
					
						returnCleanupIdx = lastSummarizedIdx;
						// The entry points one below a moved lone summary, so a restart from it
						// begins at that summary. It is pushed only once summLevelIdx passes 1 and
						// while -1 is not queued.
						int nextStackEntry = returnCleanupIdx - nextLevelDelta;
						if((summLevelIdx > 1)
								&& (!levelStack.contains(-1))){
							levelStack.addLast(nextStackEntry);
						}
				}
			}
			
			// Original pairing runs whenever summary pairing merged nothing this round, including
			// the round in which it ran out of pairs. If it finds neither a pair nor a lone
			// record, nothing is merged and the series count grows by one.
			if(cleanupOccured == false){
				int chkIdx = lastRemovedIdx + 1;
				WaterfallRecord rec1 = chartRecords.get(chkIdx);
				WaterfallRecord rec2 = chartRecords.get(chkIdx+1);
				
				if((rec1 != null) && (rec2 != null)){
					// combine two records into summary...
					lastRemovedIdx = rec2.getIndex();
					lastSummarizedIdx++;
					summarizeData(rec1, rec2, lastSummarizedIdx);
					
				}
				else {
					// A lone newest original is folded into the latest summary and the original
					// cursor moves past it. Either way, the next round switches to summary
					// pairing.
					if((rec1 != null) && (rec2 == null)){
						WaterfallRecord summary = chartRecords.get(lastSummarizedIdx);
						summary = summarizeData(summary, rec1, lastSummarizedIdx);
						lastRemovedIdx = rec1.getIndex();
					}
					processSummarized = true;
					// If the summary cursor already sits where the last summary pass ended,
					// pairing restarts at the levelStack head. The deque is never empty here
					// because -1 is added when absent, so the unboxing gets a value; on the first
					// switch both indices are still -1, and pairing restarts from index 0.
					if(lastSummRemovedIdx == returnCleanupIdx){
						LOGGER.info("@@@@@@");
						if(!levelStack.contains(-1)){
							levelStack.addLast(-1);
						}
						int nextCheckIdx = levelStack.poll();
						lastSummRemovedIdx = nextCheckIdx;
						lastSummarizedIdx = nextCheckIdx;
						summLevelIdx++;
					}
					else{
						// Otherwise the next summary pass starts right where the previous one
						// ended, so it covers the summaries written since.
						lastSummRemovedIdx = returnCleanupIdx;
						lastSummarizedIdx = returnCleanupIdx;
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the legend at the last recorded amplitude.
	 */
	public void resetWaterfallChartPaintScale(){
		resetWaterfallChartPaintScale(lastEffectiveAmplitude);
	}
	
	/**
	 * Builds one colour per amplitude unit, from dim blue through blue, cyan, green and yellow to
	 * red with rising opacity, and installs it both as the renderer's paint scale and as the
	 * legend in a replacement title bar. step uses integer division: amplitude 55 gives 256 / 11 =
	 * 23 per unit, and amplitude 20 gives 64. Each colour is stored before the channels move, so
	 * index 0 is always the starting dim colour.
	 */
	private void resetWaterfallChartPaintScale(int amplitude) {
		XYShapeRenderer waterfallRenderer = ((XYShapeRenderer) ((XYPlot) chart.getPlot()).getRenderer());
		int step = (256 / (amplitude / 5));
		List<Color> colors = new ArrayList<Color>();
		int red = 40; int green = 40; int blue = 60; int alpha = 70;
		int alphaStep = 2;
		double percent = 0;
		// Bands by position: below 10% blue rises, to 38% green rises, to 53% blue falls, to 82%
		// red rises, then green falls at full opacity. Alpha grows by the band's step, capped at
		// 255.
		for(int idx = 0; idx < amplitude; idx++){
			percent = ((double) idx / amplitude) * 100;
			colors.add(new Color(red, green, blue, alpha));
			if(percent < 10){
				blue = Math.min((blue + step), 255);
			}
			else if (percent < 38){
				blue = 255;
				alphaStep = 2;
				green = Math.min((green + step), 255);
			}
			else if (percent < 53){
				green = 255;
				alphaStep = 3;
				blue = Math.max((blue - step), 0);
			}
			else if (percent < 82){
				blue = 0; 
				alphaStep = 5;
				red = Math.min((red + step), 255);
			}
			else{
				red = 255;
				alpha = 255;
				green = Math.max((green - step), 0);
			}
			alpha = Math.min(alpha + alphaStep, 255);
		}
		
		// A value v maps to the colour at the largest index not above v; values outside 0 to
		// amplitude get the default dim colour.
		LookupPaintScale scale = new LookupPaintScale(0d, colors.size(), new Color(40, 40, 60, 70));
		for(int idx = 0; idx < colors.size(); idx++){
			scale.add(idx, colors.get(idx));
		}
		waterfallRenderer.setPaintScale(scale);
		
		NumberAxis scaleAxis = new NumberAxis();
		scaleAxis.setAxisLinePaint(Color.white);
		scaleAxis.setTickLabelFont(viewer.legendFont);
		scaleAxis.setTickLabelPaint(Color.WHITE);
		scaleAxis.setTickMarksVisible(false);
		scaleAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		scaleAxis.setNumberFormatOverride(new PowerLevelNumberFormat());
		LabelBlock block = new LabelBlock("Power (dBm):", viewer.legendFont, Color.WHITE);
		block.setPadding(0,0,0,5.0);
		
		PaintScaleLegend legend = new PaintScaleLegend(scale, scaleAxis);
		
		// A sixth of the panel width, capped at 250: 900 px gives 150. chartWidth is 0 until the
		// first resize event.
		legend.setWidth(Math.min(chartWidth / 6, 250));
		legend.setBackgroundPaint(darkGrayColor);
		legend.setStripOutlineVisible(false);
		legend.setSubdivisionCount(amplitude);
		legend.setAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
		legend.setAxisOffset(3.0);
		legend.setMargin(new RectangleInsets(0, 0, 0, 0));
		legend.setPadding(new RectangleInsets(0, 0, 0, 0));
		legend.setStripWidth(8);
		
        BlockContainer container = new BlockContainer(new FlowArrangement(
        		HorizontalAlignment.RIGHT, VerticalAlignment.CENTER, 0.0, 0.0));
        container.add(block);
        container.add(legend);
        
        CompositeTitle compositeTitle = new CompositeTitle(container);
        compositeTitle.setHorizontalAlignment(HorizontalAlignment.RIGHT);
        compositeTitle.setBackgroundPaint(darkGrayColor);
        compositeTitle.setPosition(RectangleEdge.TOP);
        compositeTitle.setMargin(0, 0, 10, 7);
 
        TextTitle topTitle = new TextTitle("Waterfall View");
        topTitle.setPaint(Color.WHITE);
        topTitle.setPadding(RectangleInsets.ZERO_INSETS);
        topTitle.setFont(AirViewer.chartTitleFont);
        
        BlockContainer titleContainer = new BlockContainer(new BorderArrangement());
        titleContainer.add(topTitle, RectangleEdge.LEFT);
        titleContainer.add(compositeTitle, RectangleEdge.RIGHT);
        // The wide empty block fills the centre of the border arrangement, pushing the caption to
        // the left and the legend to the right.
        titleContainer.add(new EmptyBlock(10000.0, 0.0));
 
        CompositeTitle newTitle = new CompositeTitle(titleContainer);
        newTitle.setFrame(new BlockBorder(RectangleInsets.ZERO_INSETS, darkGrayColor));
        newTitle.setBackgroundPaint(darkGrayColor);
        newTitle.setPosition(RectangleEdge.TOP);
        
		// The last subtitle is taken to be the title bar from an earlier rebuild, and removing it
		// keeps rebuilds from stacking title bars. createWaterfallChart removes the chart legend,
		// so the first rebuild finds no subtitle.
		if(chart.getSubtitleCount() > 0){
			chart.removeSubtitle(chart.getSubtitle(chart.getSubtitleCount()-1));
		}
 
		chart.addSubtitle(newTitle);
	}
	
	/**
     * A class to provide custom formatting of title total power level
     * based on configured or calculated noiseFloor levels.
     */
    private class PowerLevelNumberFormat extends NumberFormat {

		private NumberFormat formatter = NumberFormat.getNumberInstance();

		/**
		 * Legend ticks are amplitudes above the noise floor, and adding the current floor shows
		 * them in dBm: tick 20 with a floor of -95 reads -75. Only this double overload shifts the
		 * value; longs and parsing go straight to the default number format.
		 */
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			number = number + viewer.getNoiseFloor(); // convert from a zero-based amplitude offset to a RSSI level in dBm
			return formatter.format(number, toAppendTo, pos);
		}


		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return formatter.format(number, toAppendTo, pos);
		}

		public Number parse(String source, ParsePosition parsePosition) {
			return formatter.parse(source, parsePosition);
		}
    }
    
    /**
     * Field initializers run before the constructor body assigns viewer, so these use the 8.0
     * fallback: defaultShapeHeight stays 3.2 for the life of the object, and shapeWidth starts at
     * 8.
     */
    private double defaultShapeHeight = getDefaultShapeWidth() / 2.5;
    private double shapeWidth = getDefaultShapeWidth();
    private double shapeHeight = defaultShapeHeight;
    
	private double getDefaultShapeWidth() {
		if(null != viewer){
			return viewer.getDefaultShapeWidth();
		}
		else{
			return 8.0;
		}
	}

	/**
	 * Shapes start large and shrink with the update count, using long division. Update 1 gives 30
	 * by 110 and update 2 gives 15 by 55; from update 4 the width stays at the default, and from
	 * update 28 the height stays at 3.2. waterfallRecordCnt is incremented before this runs, so it
	 * is at least 1.
	 */
	private Shape getSeriesShape() {
		shapeWidth = Math.max((30L / waterfallRecordCnt), getDefaultShapeWidth());
		shapeHeight = Math.max((110L / waterfallRecordCnt), defaultShapeHeight);
		double delta = shapeWidth/2.0;
		// Horizontally centred on the point, with the top edge a quarter of the width above it.
		return new Ellipse2D.Double(-delta, -(delta/2.0), shapeWidth, shapeHeight); 
	}
	
	/**
	 * Called for each received frame. Merges each value into rssiPeaks as a running maximum,
	 * starting from deviceRssiMin where nothing is stored, so a frame must not have more values
	 * than samplesQty. Merging goes on while the viewer is not ready, so peaks gathered then reach
	 * the first queued list. Once chartUpdateInterval has passed since the last hand-off, the
	 * array is queued as a list and replaced.
	 */
	public void handlePostRssiFrame(RssiFrame frame) {

		List<Integer> frameValues = frame.getFrame();
		for(int i = 0; i < frameValues.size(); i++){
			Integer current = rssiPeaks[i];
			Integer value = frameValues.get(i);
			Integer merged = Math.max(((current == null) ? deviceRssiMin : current), value);
			rssiPeaks[i] = merged;
		}

		if(!viewer.isSummaryDataReady()){
			// don't charge ahead until the AirViewer is ready ...
			return;
		}
		Date receivedTimestamp = frame.getReceivedTimestamp();
		// With an interval of 300 ms and a last hand-off at t = 1000, a frame at 1250 is only
		// merged, while one at 1301 is queued.
		Boolean shouldUpdate = lastZPeakUpdate == null 
				|| (receivedTimestamp.getTime() - lastZPeakUpdate.getTime() > chartUpdateInterval);
		
		if(shouldUpdate){
			// Arrays.asList wraps the array itself, which is why a new array takes its place after
			// the hand-off.
			List<Integer> list = Arrays.asList(rssiPeaks);
	    	try {
	    		// put() blocks when the queue holds 10 lists, until the update task takes one.
	    		rssiPeaksQueue.put(list);
				LOGGER.debug("PUTTING rssiPeaks list into queue ... (queue size: "+rssiPeaksQueue.size()+")");
			} catch (InterruptedException e) {
				LOGGER.warn("Interrupted while trying to put rssiPeaks list in queue.");
				// On interrupt the array and lastZPeakUpdate are kept, so later frames keep
				// merging into it and the next frame tries again.
				return;
			}
			rssiPeaks = new Integer[samplesQty];
			lastZPeakUpdate = receivedTimestamp;
		}
	}

	/**
     * Autonomously updates waterfall chart series based on queued rssi ZArray data
     * don't over-initialize or the Waterfall will fork!!!!
     */
    public class WaterfallUpdateTimerTask extends TimerTask {

		/**
		 * Set by die and checked both by the loop and by each posted runnable.
		 */
		public boolean quit = false;
    	
		@Override
		public void run() {

	    	// The task runs once on the timer thread and loops here; the 500 ms poll bounds how
	    	// long a die call waits before the loop notices it.
	    	while(!quit){
	    		// Wait up to 500 ms for the next rssiPeaks record
	    		List<Integer> rssiPeaks = null;
				try {
					LOGGER.debug("Waiting to take rssiPeaks record ...");
					rssiPeaks = rssiPeaksQueue.poll(500, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					LOGGER.info("Interrupted while waiting to take rssiPeaks record.  Cancelling timer ...");
					// An interrupted task tears down the outer timer itself.
					waterfallUpdateTimer.cancel();
					waterfallUpdateTimer.purge();
					waterfallUpdateTimer = null;
					return;
				} 
				// null means the poll timed out; only update when a record arrived
				if(null != rssiPeaks){
					final List<Integer> peaks = rssiPeaks;
					// The chart is changed on the event thread, which paints and resizes it, and
					// under this chart's lock, which createDataSets holds. A list taken before
					// this task was told to quit is not plotted.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							synchronized(WaterfallChart.this){
								if(!quit){
									updateWaterfallChart(peaks);
								}
							}
						}
					});
				}
			}
		}
		
		public void die(){
			quit = true;
		}
	}
    
    WaterfallUpdateTimerTask waterfallUpdateTimerTask;
	
	/**
	 * Starts a fresh update task for a new run of frames. It removes the initial series by name,
	 * since that series is not tracked in chartRecords, then replaces any running task and timer.
	 */
	public synchronized void framesStarting(){

		try{
			waterfallDataset.removeSeries("series-0"); // first series is purge
		}
		catch(NullPointerException e){
			// assume the data set is not yet created, so no problem ...
		}
		synchronized(this){

			cancelTimer();
			waterfallUpdateTimerTask = new WaterfallUpdateTimerTask();
			// The named Timer runs its own thread, and the one task scheduled on it holds that
			// thread until it quits.
			waterfallUpdateTimer = new Timer(getClass().getSimpleName() + ".updateTimer");
			// run the task once, immediately; it keeps looping until told to quit
			waterfallUpdateTimer.schedule(waterfallUpdateTimerTask, 0L);
		}
	}
	
	/**
	 * Builds the chart around waterfallDataset, which is null until createDataSets runs and sets
	 * it on the plot. Frequency runs along x and time along a date axis whose tick labels are ages
	 * from ElapsedTimeFormat; once a paint scale is set, z picks each point's colour.
	 */
	public JFreeChart createWaterfallChart() {

		LOGGER.info("Creating Waterfall chart ...");
		
		NumberAxis xAxis = new NumberAxis("MHz");
		xAxis.setLabelPaint(Color.white);
		xAxis.setTickMarkPaint(Color.white);
		xAxis.setTickLabelPaint(Color.white);
		xAxis.setLowerMargin(0.0);
		xAxis.setUpperMargin(0.0);
		xAxis.setAutoRangeIncludesZero(false);

		DateAxis yAxis = new DateAxis("Time");
		yAxis.setLabelPaint(Color.WHITE);
		yAxis.setTickMarkPaint(Color.WHITE);
		yAxis.setTickLabelPaint(Color.WHITE);
		yAxis.setLowerMargin(0.0);
		yAxis.setUpperMargin(0.0);
		// Inverted, so earlier timestamps are drawn nearer the top.
		yAxis.setInverted(true);
		yAxis.setDateFormatOverride(new ElapsedTimeFormat());
		
		XYShapeRenderer waterfallRenderer = new XYShapeRenderer();
		double delta = getDefaultShapeWidth() / 2.0;
		Shape shape = new Ellipse2D.Double(-delta, -(delta/2.0), getDefaultShapeWidth(), defaultShapeHeight);
		
		waterfallPlot = new XYPlot(waterfallDataset, xAxis, yAxis, waterfallRenderer);
		// Only series 0 gets a shape here; updateWaterfallChart sets shapes for later series.
		waterfallRenderer.setSeriesShape(0, shape);
		waterfallPlot.setRenderer(waterfallRenderer);

		waterfallPlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		waterfallPlot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
		waterfallPlot.setBackgroundPaint(new Color(0,0,130,40));
		waterfallPlot.setDomainGridlinesVisible(true);
		waterfallPlot.setRangeGridlinesVisible(true);
		waterfallPlot.setOrientation(PlotOrientation.VERTICAL);
		waterfallPlot.setNoDataMessagePaint(Color.WHITE);
		waterfallPlot.setNoDataMessage("Gathering Data ...");
		
		JFreeChart chart = new JFreeChart(waterfallPlot);

		// initially hide the legend until we have data
		chart.removeLegend();
		chart.setBackgroundPaint(darkGrayColor);
		chart.setPadding(new RectangleInsets(0.0, 0.0, 0.0, 10));
		
		// Left off until the first updateWaterfallChart turns notification back on.
		chart.setNotify(false); // prevent rapid graphical updates

		return chart;
		
	}
	
	/**
	 * Absolute pattern, used only by ElapsedTimeFormat.parse.
	 */
	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	/**
	 * Milliseconds per tick-label unit, chosen by calculateElapsedDivisor.
	 */
	private BigDecimal elapsedDivisor = new BigDecimal(1000);
	/**
	 * Picks the label unit from the span since earliestRecordTimestamp. For example, 90 minutes is
	 * 5,400,000 ms, which is over 120,000 but within 7,200,000, so the divisor is 60000 and the
	 * axis reads minutes. Each bound is a product of ints that fits in an int.
	 */
	private void calculateElapsedDivisor() {
		
		double elapsedTime = lastChartUpdate.getTime() - earliestRecordTimestamp.getTime();
		DateAxis axis = (DateAxis)waterfallPlot.getRangeAxis();
		// The limits are 120 s, 120 min and 48 h. The divisor chosen here sets the unit
		// ElapsedTimeFormat uses for tick labels.
		if(elapsedTime <= (24*5*1000)){  // 2 minutes worth
			elapsedDivisor = new BigDecimal(1000);
			axis.setLabel(AXISLABEL_ELAPSED_TIME + " (seconds)");
		}
		else if (elapsedTime <= (24*5*60*1000)){ // 2 hours worth
			elapsedDivisor = new BigDecimal(60000);
			axis.setLabel(AXISLABEL_ELAPSED_TIME + " (minutes)");
		}
		else if (elapsedTime <= (24*2*60*60*1000)){ // 2 days worth
			elapsedDivisor = new BigDecimal(3600000);
			axis.setLabel(AXISLABEL_ELAPSED_TIME + " (hours)");
		}
		else{
			elapsedDivisor = new BigDecimal(86400000);
			axis.setLabel(AXISLABEL_ELAPSED_TIME + " (days)");
		}
	}
	
    /**
     * Tick labels show how long before the latest update a tick lies, in units of elapsedDivisor,
     * rounded half up to one decimal: 4,250 ms with divisor 1000 gives 4.3, and 75,000 ms gives
     * 75. Because ages are measured from lastChartUpdate, the same tick gets a new label after
     * each update.
     */
    class ElapsedTimeFormat extends DateFormat {

    	NumberFormat numberFormat;
    	
		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {

			double elapsedTime = new BigDecimal(lastChartUpdate.getTime() - date.getTime())
			.divide(elapsedDivisor, 1, RoundingMode.HALF_UP).doubleValue();
			
			if(elapsedTime < 10){
				numberFormat = WaterfallChart.NUMBERFORMAT_ONE_DECIMAL;
			}
			else{
				numberFormat = WaterfallChart.NUMBERFORMAT_NO_DECIMAL;
			}
			return new StringBuffer(numberFormat.format(elapsedTime));
		}

		@Override
		public Date parse(String source, ParsePosition pos) {
			return dateFormat.parse(source, pos);
		}
    }
	
    /**
     * A chart series held as an index plus one {xs, ys, zs} array, handed to the dataset under the
     * name series-index. setIndex keeps index and name together, so re-indexing a record changes
     * the key it must be added under.
     */
    private class WaterfallRecord {
		
		private int index;
    	private String name;
		private double[][] data;

		public WaterfallRecord(int idx, double[][] newData){
    		setIndex(idx);
    		data = newData;
    	}
    	
    	public WaterfallRecord(int idx, double[] ys, double[] zs){
    		this(idx, new double[][]{mhzXs, ys, zs});
    	}
    	
		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
			this.name = "series-"+index;
		}

		public String getName() {
			return name;
		}
		
		/**
		 * All ys of a record hold one time, so the first one stands for the whole row.
		 */
		public double getY(){
			return getYs()[0];
		}
		
		public void setY(double y){
			Arrays.fill(getYs(), y);
		}
		
		public double[] getXs(){
			return data[0];
		}
		
		public double[] getYs(){
			return data[1];
		}
		
		public double[] getZs(){
			return data[2];
		}
		
		public double[][] getData(){
    		return data;
    	}

		/**
		 * Averages the two rows' times and keeps the larger z per frequency: times 1000 and 3000
		 * give 2000 for every y, and zs of 5 and 9 give 9. The loop runs over samplesQty, so both
		 * zs arrays must be at least that long.
		 */
		public void merge(WaterfallRecord r) {
			double y = (this.getY() + r.getY()) / 2;
			this.setY(y);
			double[] zs = this.getZs();
			double[] rzs = r.getZs();
			int i = samplesQty;
			while(--i >= 0){
				double z = zs[i];
				double rz = rzs[i];
				zs[i] = (z > rz) ? z : rz;
			}
		}
	}

	public JFreeChart getChart() {
		return chart;
	}

	public ChartPanel getChartPanel() {
		return chartPanel;
	}
	
}
