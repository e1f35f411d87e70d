/*
 * Holds an immutable frequency interval as begin and end in Hz, with MHz views. Equality is by
 * bounds against any Span implementation.
 */
package com.alvavia.device;

import com.alvavia.util.HzMath;

public class BasicSpan implements Span {
  private final long beginHz;
  private final long endHz;

  public BasicSpan(long beginHz, long endHz) {
    this.beginHz = beginHz;
    this.endHz = endHz;
  }

  public BasicSpan(Span span) {
    this(span.getBeginHz(), span.getEndHz());
  }

  @Override
  public final long getBeginHz() {
    return beginHz;
  }

  @Override
  public final long getEndHz() {
    return endHz;
  }

  @Override
  public final double getBeginMHz() {
    return HzMath.Hz_TO_MHz(beginHz);
  }

  @Override
  public final double getEndMHz() {
    return HzMath.Hz_TO_MHz(endHz);
  }

  @Override
  public boolean spanEquals(Span o) {
    // Only the Hz bounds are compared, so a named span equals an unnamed one with the same bounds,
    // whatever the labels.
    return o.getBeginHz() == beginHz && o.getEndHz() == endHz;
  }

  @Override
  public boolean equals(Object other) {
    // instanceof is false for null, so equals(null) returns false.
    if (other instanceof Span) {
      Span o = (Span) other;

      return spanEquals(o);
    }
    return false;
  }

  @Override
  public String toString() {
    return "Span { " + getBeginMHz() + " .. " + getEndMHz() + " } MHz";
  }
}
