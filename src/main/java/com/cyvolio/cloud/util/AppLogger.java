/*
 * Wraps LogUtil for one class, tagging each message with that class's simple name; log is the same
 * as debug.
 */
package com.cyvolio.cloud.util;

/**
 * The logger of one class: its messages go to LogUtil tagged with the class's simple name.
 */
public class AppLogger {
	private final String tag;

	public AppLogger(Class<?> clazz) {
		tag = clazz.getSimpleName();
	}

	public void debug(String msg) {
		LogUtil.logDebug(tag, msg);
	}

	public void log(String msg) {
		debug(msg);
	}

	public void info(String msg) {
		LogUtil.logInfo(tag, msg);
	}
}
