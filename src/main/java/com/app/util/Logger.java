package com.app.util;

/**
 * Logging is turned off: every method here does nothing.
 */
public class Logger {

	public static void verbose(String tag, String message) {
	}

	public static void debug(String tag, String message) {
	}

	/**
	 * Errors passed here are dropped as well, including ObjectQueue's dispatch failures.
	 */
	public static void error(String tag, String message) {
	}

	public static void info(String tag, String message) {
	}
}
