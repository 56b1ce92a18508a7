/*
 * Built by CloudPlayManager, where taskId is the map key.
 */
package com.cyvolio.cloud.model;

/**
 * 云播任务：任务ID和可播放的地址
 */
public class CloudTaskInfo {
	public long taskId;
	public String url;

	public CloudTaskInfo(long taskId, String url) {
		this.taskId = taskId;
		this.url = url;
	}
}
