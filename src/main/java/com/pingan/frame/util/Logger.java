/*
 * Wraps android.util.Log with a short and a long name per level, the long one calling the short;
 * each checks the shared enabled flag at call time.
 */
package com.pingan.frame.util;

import android.util.Log;

/**
 * 框架日志，enabled 为 false 时不输出
 */
public class Logger {

	/**
	 * Public and static, so one assignment silences every later call, including those made through
	 * AppLog and FluxLogger.
	 */
	public static boolean enabled = true;

	public static void verbose(String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (enabled) {
			Log.w(tag, msg);
		}
	}

	public static void warn(String tag, String msg) {
		w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}
}
