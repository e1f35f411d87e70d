/*
 * Adds an immutable label to a BasicSpan. The copy constructors take the Hz bounds from another
 * span, and the NamedSpan one takes its label too.
 */
package com.alvavia.device;

public class BasicNamedSpan extends BasicSpan implements NamedSpan {
  public final String label;

  public BasicNamedSpan(Span span, String label) {
    super(span);
    this.label = label;
  }

  public BasicNamedSpan(NamedSpan span) {
    // The same span is passed twice: once for its bounds and once to read its label.
    this(span, span.getLabel());
  }

  public BasicNamedSpan(long beginHz, long endHz, String label) {
    super(beginHz, endHz);
    this.label = label;
  }

  @Override
  public final String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return "Span " + getLabel() + " { " + getBeginMHz() + " .. " + getEndMHz() + " } MHz";
  }
}
