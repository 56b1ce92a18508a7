package com.cyvolio.cloud.database2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 类：字幕时间点，单位毫秒 */
public class CaptionTime {
	private static final Pattern CLOCK = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:[.,](\\d+))?");

	public int millis;

	public CaptionTime(int millis) {
		this.millis = millis;
	}

	/**
	 * "h:mm:ss.ms" reads hours, minutes, seconds and a decimal fraction of a second after a dot
	 * or comma, e.g. "0:01:02.50" (ASS) and "00:01:02,500" (SRT) both give 62500. Any other
	 * format or a value that does not match throws IllegalArgumentException.
	 */
	public CaptionTime(String format, String value) {
		Matcher m = CLOCK.matcher(value == null ? "" : value.trim());
		if (!"h:mm:ss.ms".equals(format) || !m.matches()) {
			throw new IllegalArgumentException("invalid caption time:" + value + " (" + format + ")");
		}
		String fraction = m.group(4) == null ? "0" : (m.group(4) + "00").substring(0, 3);
		this.millis = ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60 + Integer
				.parseInt(m.group(3))) * 1000 + Integer.parseInt(fraction);
	}
}
