package com.vellanix.fo.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static logging entry points over slf4j. The category is a {@code Class}, or any object whose
 * class names the logger.
 */
public final class SLF4JLoggerProxy {

	private SLF4JLoggerProxy() {
	}

	private static Logger getLogger(Object inCategory) {
		return LoggerFactory.getLogger(inCategory instanceof Class ? (Class<?>) inCategory : inCategory.getClass());
	}

	/**
	 * Whether debug logging is enabled for the category.
	 */
	public static boolean isDebugEnabled(Object inCategory) {
		return getLogger(inCategory).isDebugEnabled();
	}

	/**
	 * Logs at debug level; the message takes {@code {}} parameters.
	 */
	public static void debug(Object inCategory, String inMessage, Object... inParams) {
		getLogger(inCategory).debug(inMessage, inParams);
	}

	/**
	 * Logs at info level; the message takes {@code {}} parameters.
	 */
	public static void info(Object inCategory, String inMessage, Object... inParams) {
		getLogger(inCategory).info(inMessage, inParams);
	}

	/**
	 * Logs at warn level; the message takes {@code {}} parameters.
	 */
	public static void warn(Object inCategory, String inMessage, Object... inParams) {
		getLogger(inCategory).warn(inMessage, inParams);
	}

	/**
	 * Logs at error level; the message takes {@code {}} parameters, and a last {@code Throwable}
	 * parameter is logged with its stack trace.
	 */
	public static void error(Object inCategory, String inMessage, Object... inParams) {
		getLogger(inCategory).error(inMessage, inParams);
	}

	/**
	 * Logs a throwable at error level.
	 */
	public static void error(Object inCategory, Throwable inThrowable) {
		getLogger(inCategory).error(String.valueOf(inThrowable.getMessage()), inThrowable);
	}

	/**
	 * Logs a throwable and a message at error level.
	 */
	public static void error(Object inCategory, Throwable inThrowable, String inMessage) {
		getLogger(inCategory).error(inMessage, inThrowable);
	}
}
