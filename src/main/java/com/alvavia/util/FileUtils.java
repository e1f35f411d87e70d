package com.alvavia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Loads and saves properties files. The file a set of properties belongs to is kept in the
 * properties themselves, under PROPERTIES_FILEPATH_KEY.
 */
public class FileUtils {

	/**
	 * store writes this entry into the file along with the others.
	 */
	public static final String PROPERTIES_FILEPATH_KEY = "__propFilepath__";

	/**
	 * @throws FileNotFoundException when there is no file at the path
	 */
	public static Properties loadProperties(String path) throws IOException {
		final Properties properties = new Properties();
		final InputStream in = new FileInputStream(path);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		// Set after loading, so the path actually read replaces any path stored in the file.
		properties.put(PROPERTIES_FILEPATH_KEY, path);
		return properties;
	}

	/**
	 * Writes the properties to the file named under PROPERTIES_FILEPATH_KEY, creating its folder.
	 */
	public static void saveProperties(Properties properties, String comment) throws IOException {
		final String path = properties.getProperty(PROPERTIES_FILEPATH_KEY);
		if (path == null) {
			throw new IOException("No file path in the properties (" + PROPERTIES_FILEPATH_KEY + ")");
		}
		final File file = new File(path);
		// A bare file name has no parent and is written relative to the working directory. If
		// mkdirs fails, the FileOutputStream below throws.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// An existing file is overwritten.
		final OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, comment);
		} finally {
			out.close();
		}
	}
}
