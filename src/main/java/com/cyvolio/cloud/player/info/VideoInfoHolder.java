/*
 * Keeps the current VideoInfo in a lazily created shared instance, along with a ready flag that
 * starts true and a history list that starts empty.
 */
package com.cyvolio.cloud.player.info;

import com.cyvolio.cloud.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoInfoHolder {
	private VideoInfo videoInfo;
	private boolean ready;
	private List<VideoInfo> history;
	private static VideoInfoHolder instance = null;

	public VideoInfoHolder() {
		this.ready = true;
		this.history = new ArrayList<VideoInfo>();
	}

	/**
	 * Synchronized so that concurrent first calls create only one shared instance.
	 */
	public synchronized static VideoInfoHolder getInstance() {
		if (instance == null) {
			instance = new VideoInfoHolder();
		}
		return instance;
	}

	public void setVideoInfo(VideoInfo videoInfo) {
		if (videoInfo != null) {
			LogUtil.logDebug("setVideInfo", "setVideInfo=" + videoInfo);
			this.videoInfo = videoInfo;
		} else {
			// Null is rejected with an unchecked exception, and the previous value stays in place.
			throw new RuntimeException("setVideInfo receive null value");
		}
	}

}
