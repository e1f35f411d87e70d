/*
 * Hands painting and preferred size to the PaintDelegate given at construction; the standard
 * background is painted first, then the delegate draws over it.
 */
package com.alvavia.util.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Panel whose painting and preferred size come from a PaintDelegate.
 */
public class GraphicsPanel extends JPanel {

	private final PaintDelegate delegate;

	public GraphicsPanel(PaintDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		delegate.paint((Graphics2D) g);
	}

	@Override
	public Dimension getPreferredSize() {
		return delegate.getPreferredSize();
	}
}
