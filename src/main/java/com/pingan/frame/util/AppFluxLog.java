/*
 * Offers FluxLogger's date format and log method under the names LOG_TIME_FORMAT and i.
 */
package com.pingan.frame.util;

import java.text.SimpleDateFormat;

/**
 * http.* 一代的流量日志名，同 FluxLogger
 */
public class AppFluxLog extends FluxLogger {

	public static final SimpleDateFormat LOG_TIME_FORMAT = dateFormat;

	public static void i(String tag, String msg) {
		log(tag, msg);
	}
}
