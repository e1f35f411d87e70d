/*
 * A Span that also carries a text label for display.
 */
package com.alvavia.device;

public interface NamedSpan extends Span {
  public String getLabel();
}
