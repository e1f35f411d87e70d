package com.alvavia.util.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

public class UiUtils {

	/**
	 * Places the component in the middle of the screen.
	 */
	public static void centerComponent(Component component) {
		final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Uses the current size, so call it after pack. A 2000 wide window on a 1920 screen gives
		// -40, clamped to 0.
		component.setLocation(Math.max(0, (screen.width - component.getWidth()) / 2),
				Math.max(0, (screen.height - component.getHeight()) / 2));
	}
}
