/*
 * Highlights the channel under the mouse on a chart. Each mouse move over an entity parses a
 * frequency from its tooltip, looks up that channel, and draws a translucent band for its
 * bandwidth and a line at its centre on the main plot and on every extra plot. A shared timer runs
 * this task every 3 s and removes the markers when no move has refreshed them for more than 3 s.
 * Markers are changed only on the event thread, so the two paths never touch the plots at the same
 * time.
 */
package com.alvavia.app;

import com.alvavia.device.Channel;
import com.alvavia.util.HzMath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;

public class ChannelViewerMouseListener extends TimerTask implements ChartMouseListener {
    
    private AirViewer viewer;
    private XYPlot mainPlot;
    private IntervalMarker chRangeMarker;
    private ValueMarker centerFreqMarker;
    /**
     * Stays null until the first highlight, so timer ticks before then do nothing.
     */
    private Date lastUpdated;
    /**
     * May be null, in which case only mainPlot gets markers.
     */
    private XYPlot[] plotsToUpdate;
    private Map<Double,Channel> channelDefinitionsMap;
    // One daemon thread serves every listener; AirViewer cancels the task of a listener it replaces.
    private static final Timer timer = new Timer(ChannelViewerMouseListener.class.getSimpleName() + ".channelViewerTimer", true);
    
    /**
     * A TimerTask can be scheduled only once, so each listener serves a single chart.
     */
    public ChannelViewerMouseListener(AirViewer viewer, XYPlot mainPlot, XYPlot[] plotsToUpdate) {
        
        this.viewer = viewer; 
        this.mainPlot = mainPlot;
        this.plotsToUpdate = plotsToUpdate;
        
        // Keyed by the frequency parsed from a tooltip; a lookup succeeds only when that parsed
        // Double equals a key exactly.
        channelDefinitionsMap = viewer.getChannelDefinitionsMap();
        
        // The timer checks every 3 s, starting immediately.
        // release marker after 3s if it is not updated sooner by mouse moved events
        timer.schedule(this, 0, 3000);
    }
    
    /**
     * The timer calls this on its own thread, and the method then runs again on the event thread.
     */
    public void run() {
        
        // The markers are removed on the event thread, which moves them on hover and paints the plots.
        if (!SwingUtilities.isEventDispatchThread()) {
            // A TimerTask is a Runnable, so this same object is queued to run on the event thread.
            SwingUtilities.invokeLater(this);
            return;
        }
        if (lastUpdated == null) {
            return;
        }

        Date now = new Date();
        // Example: with the last move at 10,000 ms, a tick at 13,000 keeps the markers and a tick
        // at 13,001 removes them.
        boolean eraseMarker = (now.getTime() - lastUpdated.getTime() > 3000);
        if (eraseMarker) {
            if (chRangeMarker != null) {
                mainPlot.removeDomainMarker(chRangeMarker);
                mainPlot.removeDomainMarker(centerFreqMarker);
                if (plotsToUpdate != null) {
                    for (int i = 0; i < plotsToUpdate.length; i++) {
                        plotsToUpdate[i].removeDomainMarker(chRangeMarker);
                        plotsToUpdate[i].removeDomainMarker(centerFreqMarker);
                    }
                }
            }
        }
    }
    
    /**
     * Clicks are ignored; only moves change the highlight.
     */
    public void chartMouseClicked(ChartMouseEvent event) {
        
    }
    
    public void chartMouseMoved(ChartMouseEvent event) {
        
        ChartEntity chartEntity = event.getEntity();
        if (chartEntity != null) {
            
            // remove any found markers
            // The previous markers are removed first, so at most one channel is highlighted at a
            // time.
            if (chRangeMarker != null) {
                mainPlot.removeDomainMarker(chRangeMarker);
                mainPlot.removeDomainMarker(centerFreqMarker);
                if (plotsToUpdate != null) {
                    for (int i = 0; i < plotsToUpdate.length; i++) {
                        plotsToUpdate[i].removeDomainMarker(chRangeMarker);
                        plotsToUpdate[i].removeDomainMarker(centerFreqMarker);
                    }
                }
            }
            
            String tooltip = chartEntity.getToolTipText();
            // After an entity with no tooltip, the old markers are already gone and nothing new is
            // drawn.
            if (tooltip == null) {
                return;
            }
            
            // The fourth whitespace-separated token of the tooltip is read as the frequency, for
            // example 2437.0 from "a b c 2437.0".
            StringTokenizer stok = new StringTokenizer(tooltip);
            stok.nextToken();
            stok.nextToken();
            stok.nextToken();
            double freq = Double.valueOf(stok.nextToken());
            
            Channel chDef = channelDefinitionsMap.get(freq);
            
            Double chCtrFreq = HzMath.Hz_TO_MHz(chDef.getCenterFrequencyHz());
            Double spread = HzMath.Hz_TO_MHz(chDef.getBandwidthHz());
            // Example: a centre of 2412 and a spread of 20 give a band from 2402 to 2422.
            double chBegin = chCtrFreq - spread / 2;
            double chEnd = chCtrFreq + spread / 2;
            
            chRangeMarker = new IntervalMarker(chBegin, chEnd);
            chRangeMarker.setPaint(Color.BLUE);
            // An alpha of 0.2 keeps the plotted data visible beneath the blue band.
            chRangeMarker.setAlpha(0.20f);
            
            centerFreqMarker = new ValueMarker(chCtrFreq, Color.YELLOW, new BasicStroke(1.0f));
            
            mainPlot.addDomainMarker(chRangeMarker, Layer.FOREGROUND);
            mainPlot.addDomainMarker(centerFreqMarker, Layer.FOREGROUND);
            
            // The same marker objects are added to each plot, so one removal call per plot clears
            // them later.
            if (plotsToUpdate != null) {
                for (int i = 0; i < plotsToUpdate.length; i++) {
                    plotsToUpdate[i].addDomainMarker(chRangeMarker, Layer.FOREGROUND);
                    plotsToUpdate[i].addDomainMarker(centerFreqMarker, Layer.FOREGROUND);
                }
            }
            // Restarts the 3 s countdown that run checks.
            lastUpdated = new Date();
        }
    }
}
