/*
 * Callback receiving a TaskStateInfo with paging, result code, message and token.
 */
package com.cyvolio.cloud.manager.vod;

import com.cyvolio.cloud.manager.data.TaskStateEvent.TaskStateInfo;

/**
 * 任务状态监听
 */
public interface TaskStateListener {

	void onResult(TaskStateInfo info);

}
