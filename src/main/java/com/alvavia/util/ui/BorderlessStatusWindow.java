package com.alvavia.util.ui;

import com.alvavia.app.AppConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Undecorated window with the splash logo, a spinner, a status line and a progress line. It may be
 * driven from any thread; the changes are made on the event thread.
 */
public class BorderlessStatusWindow extends JWindow {

	/**
	 * The spinner icon stands left of the status text.
	 */
	private final JLabel statusLabel = new JLabel("", AppConstants.animSpinnerIcon, SwingConstants.LEFT);

	/**
	 * A space rather than "" keeps the line's height before the first progress text arrives.
	 */
	private final JLabel progressLabel = new JLabel(" ");

	public BorderlessStatusWindow(String status) {
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		panel.add(new JLabel(AppConstants.splashLogoIcon), BorderLayout.CENTER);

		final JPanel labels = new JPanel(new GridLayout(2, 1));
		labels.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		statusLabel.setText(status);
		labels.add(statusLabel);
		labels.add(progressLabel);
		panel.add(labels, BorderLayout.PAGE_END);

		setContentPane(panel);
		setAlwaysOnTop(true);
		// pack comes first because centering uses the window's size.
		pack();
		UiUtils.centerComponent(this);
	}

	public void showYourself() {
		setVisibleLater(true);
	}

	public void hideYourself() {
		setVisibleLater(false);
	}

	/**
	 * May be called from any thread. invokeLater keeps calls in order, so the last text wins.
	 */
	public void setStatusLabelText(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statusLabel.setText(text);
			}
		});
	}

	public void setProgressLabelText(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressLabel.setText(text);
			}
		});
	}

	/**
	 * Queued like the label changes, so a show followed by a hide runs in that order.
	 */
	private void setVisibleLater(final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Showing an already visible window does nothing. Hiding one that is already
				// released does nothing either.
				if (visible && !isVisible()) {
					setVisible(true);
				} else if (!visible && isDisplayable()) {
					// released, not only hidden: a window manager maps again a window unmapped right
					// after it was mapped, and would leave it on screen unpainted
					dispose();
				}
			}
		});
	}
}
