/*
 * Stand-in for the local media server (com.cyvolio.mediaserver.MediaServer, which no registry
 * serves), a proxy that the players put between themselves and a video address. This plain
 * stand-in proxies nothing: the proxy address of a video is the video's own address, so the host's
 * player fetches it directly, and no speed or count samples are ever reported. SystemPlayActivity
 * calls it by its plain names, MergePlayActivity by its short names (a, c, d); both are kept.
 */
package com.cyvolio.mediaserver;

import android.content.Context;

public class MediaServer {
	public interface SpeedCallback {
		void onSpeedInfo(SpeedInfo info);
	}

	public interface CountCallback {
		void onCount(int count);
	}

	/** The speed callback under its short name; its samples are a {@link com.cyvolio.mediaserver.c}. */
	public interface d {
		void a(com.cyvolio.mediaserver.c stats);
	}

	/** The state callback under its short name. */
	public interface c {
		void a(int state);
	}

	private MediaServer() {
	}

	public static MediaServer create(Context context, int maxConnections, String config) {
		return new MediaServer();
	}

	public static MediaServer a(Context context, int maxConnections, String config) {
		return create(context, maxConnections, config);
	}

	public String getProxyUrl(String url, String cookie, String referer, String userAgent, long fileSize) {
		return url;
	}

	public String a(String url, String cookie, String referer, String userAgent, long fileSize) {
		return getProxyUrl(url, cookie, referer, userAgent, fileSize);
	}

	public void setSpeedCallback(SpeedCallback callback, String url) {
	}

	public void a(d callback, String url) {
	}

	public void setCountCallback(String url, CountCallback callback) {
	}

	public void a(String url, c callback) {
	}

	public void postStatInfo(String srcUrl, String gcid, long launchTime, long beginPlayTime, int interruptTimes,
			int totalInterruptDuration, int totalPlayDuration, int dragTimes, int cacheDurationAfterDrag) {
	}

	public void release() {
	}

	public void a() {
		release();
	}
}
