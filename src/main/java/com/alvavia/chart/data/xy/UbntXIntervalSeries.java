/*
 * Extends JFreeChart's XIntervalSeries and overrides update only to pass the same call straight to
 * the superclass.
 */
package com.alvavia.chart.data.xy;

import org.jfree.data.xy.XIntervalSeries;

public class UbntXIntervalSeries extends XIntervalSeries {
  public UbntXIntervalSeries(Comparable key) {
    super(key);
  }

  @Override
  public void update(Comparable x, Object y) {
    super.update(x, y);
  }
}
