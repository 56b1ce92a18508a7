/*
 * Keeps an in-memory table of play tasks, each an id paired with its address, and answers the
 * player screen only through messages on the Handler it is given. The usual order is
 * createKankanTask, whose message 1 carries the new id, then watchTask with that id, whose message
 * 6 carries the CloudTaskInfo; switchResolution repeats that second step. Every method is
 * synchronized on the one instance, so the table and the id counter change under a single lock.
 */
package com.cyvolio.cloud.manager;

import android.net.Uri;
import android.os.Handler;

import com.cyvolio.cloud.model.CloudTaskInfo;
import com.cyvolio.cloud.util.LogUtil;

import java.util.HashMap;

/**
 * 云播任务管理：为要播放的地址建任务，并把任务状态发给播放界面的Handler：
 * 1 任务运行中(obj为任务ID)，4 任务创建失败，6 任务就绪(obj为CloudTaskInfo)。
 * 这里的任务直接播放其地址，不在本进程内下载，所以开始、停止任务没有下载要驱动。
 */
public class CloudPlayManager {
	private static final String TAG = CloudPlayManager.class.getSimpleName();

	private static CloudPlayManager instance = null;

	/**
	 * Entries stay until deleteKankanTask removes them; stopAll only logs and leaves them in
	 * place.
	 */
	private HashMap<Long, CloudTaskInfo> tasks = new HashMap<Long, CloudTaskInfo>();
	private long lastTaskId = 0;

	public static synchronized CloudPlayManager getInstance() {
		if (instance == null) {
			instance = new CloudPlayManager();
		}
		return instance;
	}

	/**
	 * An empty address cannot be played, so creation fails with 4.
	 */
	public synchronized void createKankanTask(String taskUrl, String cookie, Handler handler) {
		if (taskUrl == null || taskUrl.equals("")) {
			handler.sendEmptyMessage(4);
			return;
		}
		// Pre-increment makes the first id 1, and ids are not reused while the process lives, even
		// after a deletion.
		long taskId = ++lastTaskId;
		tasks.put(taskId, new CloudTaskInfo(taskId, taskUrl));
		LogUtil.logDebug(TAG, "create task " + taskId + ":" + taskUrl);
		handler.obtainMessage(1, Long.valueOf(taskId)).sendToTarget();
	}

	/**
	 * Reports the task ready with its play address; an unknown task fails with 4.
	 */
	public synchronized void watchTask(long taskId, Handler handler) {
		CloudTaskInfo task = tasks.get(taskId);
		if (task == null) {
			handler.sendEmptyMessage(4);
			return;
		}
		handler.obtainMessage(6, task).sendToTarget();
	}

	public synchronized void startTask(long taskId, Handler handler) {
		LogUtil.logDebug(TAG, "play on task " + taskId);
	}

	/**
	 * The host that serves the task's address, or null for an unknown task.
	 */
	public synchronized String getVodFinalServerHost(long taskId) {
		CloudTaskInfo task = tasks.get(taskId);
		// Uri.getHost also gives null when the stored address has no host part, such as a bare
		// path.
		return task == null ? null : Uri.parse(task.url).getHost();
	}

	public synchronized void uiNotifyStartPlay(long taskId) {
		LogUtil.logDebug(TAG, "playing started on task " + taskId);
	}

	/**
	 * The task's address serves every level, so the task is only reported ready again and the
	 * player restarts on it.
	 */
	public synchronized void switchResolution(Handler handler, long taskId, String resolution, String cookie) {
		LogUtil.logDebug(TAG, "switch task " + taskId + " to " + resolution);
		watchTask(taskId, handler);
	}

	public synchronized void stopAll() {
		LogUtil.logDebug(TAG, "stop all tasks:" + tasks.keySet());
	}

	public synchronized void deleteKankanTask(long taskId, Handler handler) {
		tasks.remove(taskId);
	}
}
