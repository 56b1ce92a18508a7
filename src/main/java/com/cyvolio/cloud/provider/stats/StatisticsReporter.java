/*
 * Turns each report into one line through record: the event name, then key=value pairs joined by ?
 * and &, with the values URL-encoded. record stores the line through StatisticsDbHelper, trims old
 * rows, and then passes the line to HaboReporter whether or not storing worked. The public methods
 * only choose an event name and keys, and the ones that take a ReportEvent go through recordPlay,
 * which puts the play's own six fields first. One lazily built instance serves all callers, and
 * record is synchronized so inserts and trims from different threads do not interleave.
 */
package com.cyvolio.cloud.provider.stats;

import android.content.ContentValues;
import android.net.Uri;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.util.LogUtil;

/**
 * Records what the user does and how loading and playback go. Each report is one line,
 * "event?key=value&...", kept in the STATISTICS table of the statistics database (the newest
 * maxRecordCount lines) and sent as an event through HaboReporter.
 */
public class StatisticsReporter {
	private static final String TAG = "StatisticsReporter";
	private static StatisticsReporter instance;
	private StatisticsDbHelper dbHelper;

	/**
	 * Where a screen or a play was started from; getId() and getValue() give the same number,
	 * which screens pass on in intents ("from_type").
	 */
	public static enum ModuleId {
		/**
		 * getId and getValue return the ordinal, so Default is 0, HomePage 1 and DelPlayCollection
		 * 18; inserting or reordering constants changes the numbers that intents and reports
		 * carry, so new constants belong at the end.
		 */
		Default, HomePage, CloudSpace, LAST_PLAY, Introduction_Play, Coordination_YunBo,
		Coordination_Meida, Rabbit, Search_Engine, ShakeUser, ShakeMineFile, AppDownload,
		OnUserLogin, PlayRecord, PlayCollection, AddPlayRecord, AddPlayCollection,
		DelPlayRecord, DelPlayCollection;

		public int getId() {
			return ordinal();
		}

		public int getValue() {
			return ordinal();
		}
	}

	/** Where the user opened the search from. */
	public static enum EntranceSource {
		/**
		 * Reports carry the constant's name, e.g. search_entrance?source=HotPlay.
		 */
		HotPlay, ChannelDetail, Menu
	}

	private StatisticsReporter() {
		// The helper is built from whatever XlShareApplication.instance holds at the first
		// getInstance call.
		dbHelper = new StatisticsDbHelper(XlShareApplication.instance);
	}

	public static synchronized StatisticsReporter getInstance() {
		if (instance == null) {
			instance = new StatisticsReporter();
		}
		return instance;
	}

	/**
	 * @param keyValues names and values in turn
	 * @return whether the report was stored
	 */
	synchronized boolean record(String event, Object... keyValues) {
		StringBuilder line = new StringBuilder(event);
		// Reads names and values two at a time; an odd trailing name is dropped, and no arguments
		// leave just the event name. record("source_switch", "type", 1, "count", 3) gives
		// source_switch?type=1&count=3.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			// Only values are encoded, through String.valueOf and then Uri.encode, so a null value
			// appears as null and a space as %20; names go in unencoded.
			line.append(i == 0 ? '?' : '&').append(keyValues[i]).append('=')
					.append(Uri.encode(String.valueOf(keyValues[i + 1])));
		}
		String report = line.toString();
		ContentValues values = new ContentValues();
		values.put("url", report);
		long id = dbHelper.insertRecord(values);
		// deleteRecord gets the id that lies maxRecordCount below the new one: with maxRecordCount
		// 500, the new id 501 passes 1. A failed insert gives -1 and triggers no trim.
		if (id > dbHelper.maxRecordCount) {
			dbHelper.deleteRecord((int) (id - dbHelper.maxRecordCount));
		}
		// The event is sent even when the insert failed; only the return value tells the two cases
		// apart.
		HaboReporter.getInstance().traceEvent(report);
		LogUtil.logDebug(TAG, report);
		return id != -1;
	}

	private boolean recordPlay(String event, ReportEvent play, Object... keyValues) {
		// 12 is the length of head, six name-value pairs; adding a pair to head needs this size
		// raised too, or the second arraycopy throws.
		Object[] all = new Object[12 + keyValues.length];
		Object[] head = { "cc", play.getChannelCode(), "g", play.getGroup(), "sid", play.getSessionId(),
				"seq", play.getSeq(), "sign", play.getSign(), "url", Uri.decode(play.getEncodedUrl()) };
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(keyValues, 0, all, head.length, keyValues.length);
		return record(event, all);
	}

	// app start and use

	public void reportFirstInstall() {
		record("first_install");
	}

	public void reportLaunch() {
		record("launch");
	}

	public void reportNormalLaunch() {
		record("normal_launch");
	}

	public void reportAppDuration(long startTime, long endTime) {
		// duration is derived here: start 1000 and end 4000 give 3000, and nothing checks that it
		// stays non-negative.
		record("app_duration", "start", startTime, "end", endTime, "duration", endTime - startTime);
	}

	public void reportInstall(String extra) {
		record("app_install", "extra", extra);
	}

	/** A request of a module: its result code and how long it took. */
	public void report(int errorCode, long elapsed, ModuleId module) {
		// The module is written as its ordinal, e.g. module=2 for CloudSpace.
		record("module_request", "module", module.getValue(), "code", errorCode, "elapsed", elapsed);
	}

	public void reportElapsed(int errorCode, long elapsed, ModuleId module) {
		// Writes the same module_request line as report; only the method name differs.
		report(errorCode, elapsed, module);
	}

	public void reportUserLogin(int errorCode, String account, long elapsed, int vasType) {
		record("user_login", "code", errorCode, "account", account, "elapsed", elapsed, "vas", vasType);
	}

	// browsing

	public void reportEntrance(EntranceSource source) {
		record("search_entrance", "source", source);
	}

	public void report(EntranceSource source) {
		reportEntrance(source);
	}

	public void recordEntrance(EntranceSource source) {
		reportEntrance(source);
	}

	/**
	 * Like report(EntranceSource) and recordEntrance, this records a search_entrance line on every
	 * call and keeps no state.
	 */
	public void setEntranceSource(EntranceSource source) {
		reportEntrance(source);
	}

	public void reportKeypadType(String type) {
		record("search_keypad", "type", type);
	}

	public void reportChannelEnter(int errorCode, String channel) {
		record("channel_enter", "code", errorCode, "channel", channel);
	}

	public void reportChannelLoad(int errorCode, String channel, String area, int channelType, String filter) {
		record("channel_load", "code", errorCode, "channel", channel, "area", area, "type", channelType,
				"filter", filter);
	}

	public void reportTopicClick(String topicId, String title) {
		record("topic_click", "topic", topicId, "title", title);
	}

	public void reportMovieClick(String topicId, String movieId, String title) {
		record("topic_movie_click", "topic", topicId, "movie", movieId, "title", title);
	}

	// live channels

	public void reportChannelClick(String channel) {
		record("live_channel_click", "channel", channel);
	}

	public void reportPlayDuration(String channel, String duration) {
		// duration is a string here, so it is written exactly as passed, only encoded.
		record("live_play_duration", "channel", channel, "duration", duration);
	}

	public void reportChannelPlayTime(String channelId, String playTime) {
		record("cycle_channel_play_time", "channel", channelId, "time", playTime);
	}

	// getting a play url

	public void reportVodPlay(int errorCode, String sourceInfo, String cid, String gcid, long fileSize,
			String fileName, int fileType, long cost, String referInfo, int spaceType, int count) {
		record("vod_play_url", "code", errorCode, "source", sourceInfo, "cid", cid, "gcid", gcid,
				"size", fileSize, "name", fileName, "filetype", fileType, "cost", cost, "refer", referInfo,
				"space", spaceType, "count", count);
	}

	public void reportUrlQuery(int errorCode, String name, int retryCount, long cost) {
		record("url_query", "code", errorCode, "name", name, "retry", retryCount, "cost", cost);
	}

	public void report(int errorCode, int count, String cid, String gcid, long fileSize, String fileName,
			int urlCount, long cost, int retryCount, int playType, int requestType) {
		record("episode_url", "code", errorCode, "count", count, "cid", cid, "gcid", gcid, "size", fileSize,
				"name", fileName, "urls", urlCount, "cost", cost, "retry", retryCount, "playtype", playType,
				"reqtype", requestType);
	}

	// captions

	public void reportCaptionList(int errorCode, String cid, String gcid, String source, int count) {
		record("caption_list", "code", errorCode, "cid", cid, "gcid", gcid, "source", source, "count", count);
	}

	public void reportCaptionLoad(int errorCode, String cid, String gcid, String source, String url, long cost) {
		record("caption_load", "code", errorCode, "cid", cid, "gcid", gcid, "source", source, "url", url,
				"cost", cost);
	}

	// playback

	public void reportPlayStart(String channel, String channelType, String name, String source) {
		record("play_start", "channel", channel, "channeltype", channelType, "name", name, "source", source);
	}

	public void reportPlaySuccess(String source) {
		record("play_success", "source", source);
	}

	public void reportSourceSwitch(int type, int count) {
		record("source_switch", "type", type, "count", count);
	}

	public void reportAverageSpeed(double speed, int resolution, String source) {
		// Doubles go through String.valueOf, so 15000000.0 is written as 1.5E7 and 2048.0 as
		// 2048.0.
		record("average_speed", "speed", speed, "resolution", resolution, "source", source);
	}

	/** The summary of one playback. */
	public void report(int errorCode, int stream, String gcid, String cid, long fileSize, long duration,
			int bufferTimes, int bufferDuration, int dragTimes, int bufferDurationAfterDrag,
			long firstLoadingTime, int fromType, long bufferDelay, int screenType, int playerType,
			String browser) {
		record("vod_play", "code", errorCode, "stream", stream, "gcid", gcid, "cid", cid, "size", fileSize,
				"duration", duration, "buffers", bufferTimes, "bufferduration", bufferDuration, "drags",
				dragTimes, "dragbuffer", bufferDurationAfterDrag, "firstload", firstLoadingTime, "from",
				fromType, "bufferdelay", bufferDelay, "screen", screenType, "player", playerType, "browser",
				browser);
	}

	/** The first buffering of a playback. */
	public void report(int index, String gcid, long startTime, long endTime, int count, String source) {
		// This overload and the buffer one below differ only by the trailing channel and
		// channelType strings, so the number of arguments decides between first_buffer and buffer.
		record("first_buffer", "index", index, "gcid", gcid, "start", startTime, "end", endTime, "count",
				count, "source", source);
	}

	/** A buffering during playback, by play position. */
	public void report(int index, String gcid, long startPos, long endPos, int count, String channel,
			String channelType, String source) {
		record("buffer", "index", index, "gcid", gcid, "start", startPos, "end", endPos, "count", count,
				"channel", channel, "channeltype", channelType, "source", source);
	}

	public void reportFirstBuffer(int resolution, String fileId, long bufferTime, long delay) {
		record("kankan_first_buffer", "resolution", resolution, "file", fileId, "time", bufferTime, "delay",
				delay);
	}

	public void reportFirstBufferDetail(String fileId, long bufferTime, String fileLevel) {
		record("kankan_first_buffer_detail", "file", fileId, "time", bufferTime, "level", fileLevel);
	}

	public void reportBuffer(int resolution, String fileId, long playTime, int type) {
		record("kankan_buffer", "resolution", resolution, "file", fileId, "position", playTime, "type", type);
	}

	public void reportBufferDetail(String fileId, long playTime, int type, String fileLevel, String host) {
		record("kankan_buffer_detail", "file", fileId, "position", playTime, "type", type, "level",
				fileLevel, "host", host);
	}

	public void reportSpeed(double speed, int resolution) {
		record("kankan_speed", "speed", speed, "resolution", resolution);
	}

	public void reportSpeedDetail(String fileId, double speed, String fileLevel, String host) {
		record("kankan_speed_detail", "file", fileId, "speed", speed, "level", fileLevel, "host", host);
	}

	// a play url's own reports (ReportEvent)

	public boolean reportCode(ReportEvent play, int code) {
		// These return whether the line was stored, not whether it was sent.
		return recordPlay("play_code", play, "code", code);
	}

	public boolean reportProgress(ReportEvent play, long time, int ret) {
		return recordPlay("play_progress", play, "time", time, "ret", ret);
	}

	public boolean reportRate(ReportEvent play, float bytesPerSecond) {
		// The float rate is written the same way, so large rates show up in E notation.
		return recordPlay("play_rate", play, "rate", bytesPerSecond);
	}

	public boolean reportPlayback(ReportEvent play, int playSeconds, int waitTime) {
		// duration comes from the ReportEvent, not from the caller.
		return recordPlay("playback", play, "play", playSeconds, "wait", waitTime, "duration",
				play.getDuration());
	}

	public boolean reportEnd(ReportEvent play, int errorCode, int status) {
		return recordPlay("play_end", play, "code", errorCode, "status", status, "duration", play.getDuration());
	}
}
