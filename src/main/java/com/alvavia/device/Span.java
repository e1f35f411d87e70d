/*
 * Frequency interval with bounds in Hz and MHz, comparable by bounds to another Span.
 */
package com.alvavia.device;

public interface Span {
  public long getBeginHz();

  public long getEndHz();

  public double getBeginMHz();

  public double getEndMHz();

  boolean spanEquals(Span o);
}
