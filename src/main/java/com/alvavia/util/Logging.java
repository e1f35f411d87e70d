package com.alvavia.util;

import org.apache.log4j.PropertyConfigurator;

public class Logging {

	/**
	 * Configures log4j from the log4j.properties shipped in the resources.
	 */
	public static void init() {
		// An absolute resource path, found at the classpath root from any package.
		PropertyConfigurator.configure(Logging.class.getResource("/log4j.properties"));
	}
}
