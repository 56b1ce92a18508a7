/*
 * Holds the fields of one playback session, which StatisticsReporter reads back through the
 * getters. setPlayInfo must run first: it takes group and channel code from the play URL's query,
 * keeps the session id and starts the clock. Each report method returns false and sends nothing
 * while the channel code is missing or empty; otherwise it forwards this object to the shared
 * reporter.
 */
package com.cyvolio.cloud.provider.stats;

import android.net.Uri;
import android.os.SystemClock;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;

import java.util.HashMap;

public class ReportEvent {
	/**
	 * 0 means no failure; markError sets it to 1, reportEnd sends it, and setPlayTime skips
	 * reporting while it is nonzero.
	 */
	public int errorCode = 0;
	private String sign;
	private String group;
	private String sessionId;
	private String channelCode;
	private int seq;
	private String encodedUrl;
	private long startSeconds;
	private long durationSeconds;
	private StatisticsReporter reporter;
	public long bufferTime;
	public long loadTime;
	/** Figures that the players' media server reports while playing. */
	public long downloadedBytes;
	public long reportedBytes;
	public long downloadedSize;
	public long lastDownloadedSize;
	public int serverState;
	public int count;

	public ReportEvent() {
		reporter = StatisticsReporter.getInstance();
	}

	/**
	 * A null URL returns early and keeps all earlier fields. cc is kept as the session id only if
	 * it is exactly 40 characters, otherwise null. seq is track plus one, so track 0 gives 1. The
	 * timers and errorCode reset for the new play.
	 */
	public void setPlayInfo(String cc, int track, String url) {
		if (url == null)
			return;

		HashMap<String, String> keyValMap = parseParams(url);
		if (keyValMap == null) {
			return;
		}
		sessionId = cc;
		if (sessionId != null && sessionId.length() != 40) {
			sessionId = null;
		}
		group = keyValMap.get("g");
		channelCode = keyValMap.get("cc");
		sign = ToastUtil.computeSign(url);

		seq = track + 1;
		sign = ToastUtil.computeSign(url);
		encodedUrl = Uri.encode(url);
		// Whole seconds of uptime, so time in deep sleep is not counted.
		startSeconds = SystemClock.uptimeMillis() / 1000;
		durationSeconds = 0;
		bufferTime = 0;
		loadTime = 0;
		errorCode = 0;
	}

	// 默认处理'='
	private HashMap<String, String> parseParams(String url) {
		// Splits the text after the first "?", or the whole string when there is none. For
		// "a=1&b", "b" is skipped. A value containing "=" is cut at its first "=".
		String[] kvPairs = url.substring(url.indexOf('?') + 1).split("&");
		if (kvPairs == null || kvPairs.length == 0) {
			return null;
		}
		HashMap<String, String> keyValMap = new HashMap<String, String>();
		for (int i = 0; i < kvPairs.length; i++) {
			String kvPair = kvPairs[i];
			// A pair with an empty value such as "cc=" splits to one part and is skipped, leaving
			// channelCode null; for a repeated key the later pair wins.
			String[] kv = kvPair.split("=");
			if (kv == null || kv.length < 2) {
				continue;
			}
			String key = kv[0];
			String val = kv[1];
			keyValMap.put(key, val);
		}
		return keyValMap;
	}

	public boolean reportCode(int ret) {
		if (channelCode == null || channelCode.equals("")) {
			return false;
		}
		// A zero code is not sent.
		if (ret == 0)
			return false;
		return reporter.reportCode(this, ret);
	}

	public boolean reportProgress(long time, int ret) {
		if (channelCode == null || channelCode.equals("")) {
			return false;
		}
		if (time == 0)
			return false;
		return reporter.reportProgress(this, time, ret);
	}

	public boolean setAverageSpeed(float bytesPerSeconds) {
		if (channelCode == null || channelCode.equals("")) {
			return false;
		}
		if (bytesPerSeconds == 0)
			return false;
		return reporter.reportRate(this, bytesPerSeconds);
	}

	public boolean setPlayTime(int playSeconds, int waitTime) {
		LogUtil.logDebug("test", "testcc:"+channelCode+",error:"+errorCode+",duration:"+playSeconds+",progress:"+waitTime);
		if (channelCode == null || channelCode.equals("")) {
			return false;
		}
		if (errorCode != 0 || playSeconds == 0 || waitTime == 0)
			return false;
		// Whole seconds since setPlayInfo: a start at 1000 s and a call at 1090 s gives 90, which
		// the reporter reads through getDuration.
		durationSeconds = SystemClock.uptimeMillis() / 1000 - startSeconds;
		return reporter.reportPlayback(this, playSeconds, waitTime);
	}

	public boolean setPlayProgress(int playSeconds, int waitTime) {
		// Same checks and report as setPlayTime, including the duration update.
		return setPlayTime(playSeconds, waitTime);
	}

	/**
	 * The play failed: setPlayTime then sends no playback report.
	 */
	public void markError() {
		errorCode = 1;
	}

	public boolean reportEnd() {
		if (channelCode == null || channelCode.equals("")) {
			return false;
		}
		if (errorCode == 0)
			return false;
		// Reached only after markError; 200 is passed as the third argument as given.
		return reporter.reportEnd(this, errorCode, 200);
	}

	public String getSign() {
		return sign;
	}

	public String getGroup() {
		return group;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getChannelCode() {
		return channelCode;
	}

	public int getSeq() {
		return seq;
	}

	public String getEncodedUrl() {
		return encodedUrl;
	}

	public long getDuration() {
		return durationSeconds;
	}
}
