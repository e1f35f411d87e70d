package com.alvavia.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

/**
 * Area renderer that fills between the series and a drawing baseline instead of the value 0, for
 * a vertical plot whose range lies wholly below zero. The other types draw as XYAreaRenderer does.
 */
public class UbntXYAreaRenderer extends XYAreaRenderer {

	/**
	 * In data units. With 0 the fill looks like XYAreaRenderer's. A value at the bottom of a
	 * negative dBm range fills down to the plot floor.
	 */
	private double drawingBaseline = 0;

	/** The area of the series being drawn, built up item by item. */
	private transient GeneralPath area;

	public UbntXYAreaRenderer(int type) {
		super(type);
	}

	public void setDrawingBaseline(double drawingBaseline) {
		this.drawingBaseline = drawingBaseline;
	}

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {
		// Only the area type is drawn here. Every other type goes unchanged to XYAreaRenderer.
		if (!getPlotArea()) {
			super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item,
					crosshairState, pass);
			return;
		}
		// A hidden item neither adds to the path nor closes it.
		if (!getItemVisible(series, item)) {
			return;
		}
		final double transX = domainAxis.valueToJava2D(dataset.getXValue(series, item), dataArea,
				plot.getDomainAxisEdge());
		final double transY = rangeAxis.valueToJava2D(dataset.getYValue(series, item), dataArea,
				plot.getRangeAxisEdge());
		final double transBaseline = rangeAxis.valueToJava2D(drawingBaseline, dataArea, plot.getRangeAxisEdge());

		// Item 0 starts a new path at the baseline, so the fill reaches down to it rather than to
		// zero.
		if (item == 0) {
			area = new GeneralPath();
			area.moveTo(transX, transBaseline);
		}
		area.lineTo(transX, transY);

		// The path closes on the last item. A series with a single item is never filled.
		if (item > 0 && item == dataset.getItemCount(series) - 1) {
			area.lineTo(transX, transBaseline);
			area.closePath();
			// The whole area takes the paint of the last item.
			g2.setPaint(getItemPaint(series, item));
			g2.fill(area);
			if (isOutline()) {
				g2.setStroke(lookupSeriesOutlineStroke(series));
				g2.setPaint(lookupSeriesOutlinePaint(series));
				g2.draw(area);
			}
		}
	}
}
