/*
 * Keeps an estimate of server time based on the HTTP Date header and formats timestamps.
 */
package com.cyvolio.cloud.util;

import com.cyvolio.cloud.XlShareApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;

public class TimeUtil {
	static SimpleDateFormat dateFormat;

	static {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	}

	/**
	 * Uses only the first header whose name is exactly "Date", and the match is case-sensitive.
	 * The value is parsed in RFC 1123 form in GMT with the US locale, so English day and month
	 * names parse. If parsing fails, it throws before either stored field changes. If there is no
	 * Date header, nothing changes.
	 */
	public static void syncServerTime(Header[] headers) throws ParseException {
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].getName().equals("Date")) {
				String headerValue = headers[i].getValue();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

				XlShareApplication.startDate = sdf.parse(headerValue);
				XlShareApplication.lastUpdateTime = System.currentTimeMillis();
				break;
			}
		}
	}
	
	/**
	 * Server time plus the local time elapsed since the last sync. Example: if the server date
	 * parsed to 1,000,000 ms when the local clock read 5,000, then a local clock of 8,000 gives
	 * 1,003,000. Before any sync it returns the local clock.
	 */
	public static long getCorrectedTime()
	{
		long time = System.currentTimeMillis();
		LogUtil.logError("System.currentTimeMillis():", String.valueOf(time) );
		if (XlShareApplication.startDate != null && XlShareApplication.lastUpdateTime != 0)
		{
			time = (System.currentTimeMillis() - XlShareApplication.lastUpdateTime);
			time += XlShareApplication.startDate.getTime();
			LogUtil.logError("XlShareApplication time:", String.valueOf(time) );
		}
		
		return time;
	}

	/**
	 * Get date in string type with specified format from timestamp in numeric
	 * type
	 */
	public static String formatTime(long timeStamp, String format) {
		Date date = new Date(timeStamp);
		return formatDate(date, format);
	}

	/**
	 * Get date in string type with specified format from date in Date type
	 */
	public static String formatDate(Date time, String format) {
		// Builds a new formatter on every call with the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(time);
	}
}
