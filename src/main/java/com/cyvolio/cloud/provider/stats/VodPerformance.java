/*
 * Times one on-demand playback session and posts the figures to a MediaServer. The timings depend
 * on call order: reset with the stream, startLoading and onLoadEnd around loading,
 * onFirstBufferStart and onFirstBufferEnd around the first buffer, buffer durations added while
 * playing, then collectStats. Times come from SystemClock.uptimeMillis, so they are milliseconds
 * of uptime rather than wall-clock time.
 */
package com.cyvolio.cloud.provider.stats;

import android.os.SystemClock;

import com.cyvolio.cloud.player.StreamInfo;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.mediaserver.MediaServer;

/**
 * 点播上传服务器性能统计信息。
 */
public class VodPerformance {

	public static final String TAG = VodPerformance.class.getName();
	
	private String srcUrl;
	private String gcid;
	
	private long launchStartTime;
	private long launchTime;
	private long playStartTime;
	private long beginPlayTime;
	
	/**
	 * bufferCount and dragBufferCount are only read in this class; callers update them directly.
	 */
	public int bufferCount;
	public int bufferTime;
	public int dragBufferCount;
	private int cacheDurationAfterDrag;
	
	/**
	 * Whole seconds of uptime at the first buffer start; 0 means play timing has not begun.
	 */
	private int playStartSeconds;
	
	public void reset(StreamInfo streamInfo) {
		if(streamInfo != null){
			srcUrl = streamInfo.url;
			gcid = streamInfo.gcid;
		}else{
			srcUrl = null;
			gcid = null;
		}
		launchTime = 0;
		bufferCount = 0;
		bufferTime = 0;
		dragBufferCount = 0;
		cacheDurationAfterDrag = 0;
		playStartTime = 0;
		playStartSeconds = 0;
	}
	
	public void startLoading() {
		launchStartTime = SystemClock.uptimeMillis();		
	}
	
	public void onLoadEnd() {
		launchTime = SystemClock.uptimeMillis() - launchStartTime;
	}
	
	public void onFirstBufferStart() {
		playStartTime = SystemClock.uptimeMillis();
		// Truncates to whole seconds, so 125,400 ms gives 125.
		playStartSeconds = (int) (playStartTime / 1000);
	}
	
	public void onFirstBufferEnd(){
		// Skipped when onFirstBufferStart has not run since reset, so beginPlayTime keeps its
		// earlier value.
		if(playStartTime != 0)
			beginPlayTime = SystemClock.uptimeMillis() - playStartTime;
	}
	
	public void addBufferTime(int duration){
		bufferTime += duration;
	}
	
	public void addDragBufferTime(int duration){
		cacheDurationAfterDrag += duration;
	}
	
	public long getLoadTime(){
		return launchTime;
	}
	
	public long getFirstBufferTime(){
		return beginPlayTime;
	}
	
	public int getTotalInterruptDuration(){
		return bufferTime;
	}
	
	public int getPlayTime() {
		// Seconds since the first buffer start. With playStartSeconds 125 and uptime 185,900 ms
		// this gives 185 - 125 = 60. Both values are truncated, so the result can be off by up to
		// one second.
		return playStartSeconds == 0 ? 0 : (int) (SystemClock.uptimeMillis() / 1000 - playStartSeconds);
	}
	
	public void collectStats(MediaServer mediaServer) {
		// Nothing is posted without a server, a non-empty url and gcid, and a finished load
		// (launchTime set by onLoadEnd).
		if (mediaServer == null
				|| srcUrl == null || srcUrl.equals("")
				|| gcid == null || gcid.equals("")
				|| launchTime == 0)
			return;
		
		LogUtil.logDebug(TAG, "PostStatInfo:srcUrl:" + srcUrl + ",gcid:" + gcid + ",launchTime:" + launchTime + ",beginPlayTime:" + beginPlayTime + 
				",interruptTimes:" + bufferCount + ",totalInterruptDuration:" + bufferTime + ",totalPlayDuration:" + getPlayTime() +
				",dragTimes:" + dragBufferCount + ",cacheDurationAfterDrag:" + cacheDurationAfterDrag);
		mediaServer.postStatInfo(srcUrl, gcid, launchTime, 
				beginPlayTime, bufferCount, bufferTime, getPlayTime(), 
				dragBufferCount, cacheDurationAfterDrag);
		
		// Clearing url and gcid turns a second collectStats call into a no-op until reset supplies
		// a stream, so each session is posted at most once.
		srcUrl = null;
		gcid = null;
	}
}
