/*
 * Acts on the engine and tag inherited from BaseManager: when the network goes, every task the
 * engine lists as running is paused one by one.
 */
package com.cyvolio.cloud.manager;

import com.cyvolio.cloud.model.TaskInfo;
import com.cyvolio.cloud.util.LogUtil;

/**
 * 下载任务Manager：网络断开时暂停下载引擎中正在运行的任务
 */
public class DownloadManager extends BaseManager {
	/** 任务运行中的状态 */
	private static final int RUNNING = 1;

	private static DownloadManager instance = null;

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Pauses every running task of the engine; the engine reports the new states through its
	 * task listener.
	 */
	public void handleNetworkLost() {
		for (TaskInfo task : engine.getTaskList()) {
			// Tasks in any other state are left alone, and the pause result is only logged, not
			// checked.
			if (task.mTaskState == RUNNING) {
				int ret = engine.pauseTask(task.mTaskId);
				LogUtil.logDebug(tag, "network lost, pause task " + task.mTaskId + " ret=" + ret);
			}
		}
	}
}
