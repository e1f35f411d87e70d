package com.alvavia.util;

public class StringUtils {

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String s) {
		// Whitespace is not empty: " " gives false.
		return s == null || s.length() == 0;
	}
}
