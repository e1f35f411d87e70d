package com.alvavia.util.ui;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Paints the content of a GraphicsPanel and gives its preferred size.
 */
public interface PaintDelegate {
	/**
	 * Receives the panel's graphics after its background has been painted.
	 */
	public void paint(Graphics2D g2);

	public Dimension getPreferredSize();
}
