package com.vellanix.fo.util;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads properties files.
 */
public final class PropertiesUtils {

	private PropertiesUtils() {
	}

	/**
	 * Reads the properties of the file at the given path.
	 *
	 * @param inPath the file path, relative to the working directory
	 * @return the properties; empty (and the error logged) when the file cannot be read
	 */
	public static Properties getPropertiesFromPath(String inPath) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(inPath)) {
			properties.load(in);
		} catch (IOException e) {
			SLF4JLoggerProxy.error(PropertiesUtils.class, "Cannot read properties.:" + inPath, e);
		}
		return properties;
	}
}
