/*
 * Reads build details from a classpath resource once init is called and formats them in toString.
 * Each line is split at its first colon into a trimmed key and value. A missing resource or read
 * error is only logged, leaving toString on its fallbacks.
 */
package com.alvavia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Build information read from a classpath resource in the "key: value" form of a version-control
 * info file.
 */
public class BuildInfo {
	private static final Logger LOGGER = Logger.getLogger(BuildInfo.class);

	private final String resource;

	private final Properties info = new Properties();

	public BuildInfo(String resource) {
		this.resource = resource;
	}

	public void init() {
		// Class.getResourceAsStream resolves a name without a leading slash relative to this
		// class's package.
		final InputStream in = BuildInfo.class.getResourceAsStream(resource);
		if (in == null) {
			LOGGER.warn("Build info resource " + resource + " not found.");
			return;
		}
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				final int colon = line.indexOf(':');
				// colon > 0 skips lines with no colon or an empty key; "Time: 12:30" keeps "12:30"
				// whole, and a repeated key keeps its last value.
				if (colon > 0) {
					info.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
			reader.close();
		} catch (final IOException e) {
			LOGGER.warn("Unable to read build info " + resource + ": " + e.getMessage());
		}
	}

	@Override
	public String toString() {
		// With nothing loaded this gives "r? (unknown date)".
		return "r" + info.getProperty("Revision", "?") + " (" + info.getProperty("Last Changed Date", "unknown date") + ")";
	}
}
