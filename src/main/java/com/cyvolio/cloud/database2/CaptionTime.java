/*
 * Parses a caption clock time such as "1:02:03,250" into whole seconds held in millis: (1·60 +
 * 2)·60 + 3 = 3723, with the fraction ignored.
 */
package com.cyvolio.cloud.database2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 类：字幕时间点，单位秒（与播放器传给CaptionTextView的播放秒数相同） */
public class CaptionTime {
	/**
	 * Hours take any number of digits, minutes and seconds one or two, and none is range-checked,
	 * so "0:75:00" gives (0·60 + 75)·60 = 4500.
	 */
	private static final Pattern CLOCK = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:[.,](\\d+))?");

	public int millis;

	public CaptionTime(int millis) {
		this.millis = millis;
	}

	/**
	 * "h:mm:ss.ms" reads hours, minutes and seconds; a fraction after a dot or comma is dropped,
	 * e.g. "0:01:02.50" (ASS) and "00:01:02,500" (SRT) both give 62. Any other format or a value
	 * that does not match throws IllegalArgumentException.
	 */
	public CaptionTime(String format, String value) {
		Matcher m = CLOCK.matcher(value == null ? "" : value.trim());
		if (!"h:mm:ss.ms".equals(format) || !m.matches()) {
			throw new IllegalArgumentException("invalid caption time:" + value + " (" + format + ")");
		}
		// An hour count too long for int makes parseInt throw NumberFormatException, which is
		// itself an IllegalArgumentException.
		this.millis = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3));
	}
}
