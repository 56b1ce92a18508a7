/*
 * Keeps the two address parts exactly as given, null included, and never joins them itself;
 * subclasses supply whatever VideoSource still leaves abstract.
 */
package com.cyvolio.cloud.playmode;

import android.content.Context;

import com.cyvolio.cloud.player.VideoSource;

/**
 * 看看直连播放模式（类型-1）：不建云播任务，直接播放 地址前缀 + 地址后缀（服务器 + 文件路径）。
 */
public abstract class KankanPlayMode extends VideoSource {
	private String urlPrefix;
	private String urlSuffix;

	public KankanPlayMode(Context context, String urlPrefix, String urlSuffix) {
		super(context, -1);
		this.urlPrefix = urlPrefix;
		this.urlSuffix = urlSuffix;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	public String getUrlSuffix() {
		return urlSuffix;
	}
}
