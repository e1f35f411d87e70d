/*
 * A named frequency span that a device scans, adding the spacing between samples, a minimum and
 * maximum power level, and a description. The number of samples is derived from the span width and
 * that spacing, and toString lists all of these after the span text.
 */
package com.alvavia.device;

import com.alvavia.util.HzMath;

public class RFScanRange extends BasicNamedSpan implements NamedSpan {
  private final String description;
  private final long samplesGapHz;
  private final int minPowerLevel;
  private final int maxPowerLevel;

  public RFScanRange(Span span, String label, long samplesGapHz, int minPowerLevel, int maxPowerLevel, String description) {
    super(span, label);

    this.description = description;
    this.samplesGapHz = samplesGapHz;
    this.minPowerLevel = minPowerLevel;
    this.maxPowerLevel = maxPowerLevel;
  }

  public RFScanRange(NamedSpan namedSpan, long samplesGapHz, int minPowerLevel, int maxPowerLevel, String description) {
    this(namedSpan, namedSpan.getLabel(), samplesGapHz, minPowerLevel, maxPowerLevel, description);
  }

  public RFScanRange(NamedSpan span, long samplesGapHz, int minPowerLevel, int maxPowerLevel) {
    // The description falls back to the span's own toString text.
    this(span, samplesGapHz, minPowerLevel, maxPowerLevel, span.toString());
  }

  public final String getDescription() {
    return description;
  }

  public final long getSamplesGapHz() {
    return samplesGapHz;
  }

  public final double getSamplesGapMHz() {
    return HzMath.Hz_TO_MHz(getSamplesGapHz());
  }

  /**
   * Uses integer division, which truncates. For example, 2400000000 to 2483500000 Hz with a 500000
   * Hz gap gives 83500000 / 500000 = 167, and a 300000 Hz gap gives 278 (278.33 truncated). A zero
   * gap throws ArithmeticException.
   */
  public final int getSamplesQty() {
    return (int) ((getEndHz() - getBeginHz()) / getSamplesGapHz());
  }

  public final int getMinPowerLevel() {
    return minPowerLevel;
  }

  public final int getMaxPowerLevel() {
    return maxPowerLevel;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // super.toString is BasicNamedSpan's version, so the label and the MHz bounds appear here.
    sb.append(" span=" + super.toString());
    sb.append(" samplesGapMHz=" + getSamplesGapMHz());
    sb.append(" samplesQty=" + getSamplesQty());
    sb.append(" minPowerLevel=" + getMinPowerLevel());
    sb.append(" maxPowerLevel=" + getMaxPowerLevel());
    sb.append(" description=" + getDescription());

    return sb.toString();
  }
}
