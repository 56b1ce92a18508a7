/*
 * Stand-in for the statistics SDK's log (com.cyvolio.stat.util.SdkLog, outside code that no
 * registry serves): writes to the Android log.
 */
package com.cyvolio.stat.util;

import android.util.Log;

public class SdkLog {
	public static void log(String tag, String method, String message) {
		Log.d(tag, method + ": " + message);
	}
}
