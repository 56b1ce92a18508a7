/*
 * Adds two things to ToastUtil's helpers: a storage path taken from LogUtil, and a splitter that
 * cuts an episode URL into the parts before and after its episode number, so that a caller can
 * rebuild the URL for another episode.
 */
package com.cyvolio.cloud.util;

/**
 * The common helpers of ToastUtil, plus the storage path and the split of an episode URL that the
 * player screens use.
 */
public class StorageUtil extends ToastUtil {

	/** The folder of the app's logs, ending with "/": LogUtil makes its CLOUDPLAY/LOG/ there. */
	public static String getStoragePath() {
		return LogUtil.logDir;
	}

	/**
	 * Splits an episode URL around its episode number, the last run of digits in the file name
	 * before its extension: ".../show_12.mp4" gives {".../show_", ".mp4"}. A file name without
	 * one gives {url, null}.
	 */
	public static String[] splitEpisodeUrl(String url) {
		int slash = url.lastIndexOf('/');
		int dot = url.lastIndexOf('.');
		int end = dot > slash ? dot : url.length();
		int digitsEnd = end;
		// Walks back from the extension over non-digits, so "show_12a.mp4" still finds 12.
		// Stopping at slash + 1 keeps the search inside the file name.
		while (digitsEnd > slash + 1 && !Character.isDigit(url.charAt(digitsEnd - 1))) {
			digitsEnd--;
		}
		if (digitsEnd == slash + 1) {
			return new String[] { url, null };
		}
		int digitsStart = digitsEnd;
		while (digitsStart > slash + 1 && Character.isDigit(url.charAt(digitsStart - 1))) {
			digitsStart--;
		}
		return new String[] { url.substring(0, digitsStart), url.substring(digitsEnd) };
	}
}
