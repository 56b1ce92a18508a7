/*
 * Sends traffic lines to Logger.i, so they are dropped whenever Logger.enabled is false.
 */
package com.pingan.frame.util;

import java.text.SimpleDateFormat;

/**
 * 流量日志：每次请求的上行、下行字节数
 */
public class FluxLogger {

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void log(String tag, String msg) {
		Logger.i(tag, msg);
	}
}
