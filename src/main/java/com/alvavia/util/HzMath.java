package com.alvavia.util;

/**
 * Conversions between Hz, MHz and GHz. Frequencies in Hz are whole numbers; a whole number of MHz
 * converts to an exact double.
 */
public class HzMath {

	/**
	 * For example, 5180000000 Hz gives 5180.0.
	 */
	public static double Hz_TO_MHz(long hz) {
		return hz / 1000000d;
	}

	public static long MHz_TO_Hz(double mhz) {
		// Rounds to the nearest Hz, so 5180.0000004 MHz gives 5180000000.
		return Math.round(mhz * 1000000d);
	}

	public static long GHz_TO_Hz(double ghz) {
		return Math.round(ghz * 1000000000d);
	}
}
