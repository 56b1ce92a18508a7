/*
 * Stand-in for the sign-in SDK's task base (com.cyvolio.sdk.user.task.UserTask, which no registry
 * serves), which UserManager extends: the service manager, the listener that events go to, the
 * task state, and the protocol fields of a request.
 */
package com.cyvolio.sdk.user.task;

import android.os.Bundle;

import com.cyvolio.sdk.user.ServiceManager;
import com.cyvolio.sdk.user.UserInfo;
import com.cyvolio.sdk.user.UserListener;

public abstract class UserTask {
	public enum TaskState {
		TS_DOING
	}

	private static int sequenceNo = 0;
	private final ServiceManager serviceManager;
	private UserListener listener;
	private TaskState taskState;

	public UserTask(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public abstract String getPeerId();

	/** Checks with the server that the session still holds. */
	public abstract boolean pingServer();

	/** Hands an event that the service manager dispatches to the callback. */
	public abstract boolean fireEvent(UserListener callback, Bundle param);

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public UserInfo getUserInfo() {
		return serviceManager.getUserInfo();
	}

	/** The data that the task's caller attached; no caller attaches any here. */
	public Object getUserData() {
		return null;
	}

	public void setListener(UserListener listener) {
		this.listener = listener;
	}

	public UserListener getListener() {
		return listener;
	}

	public void setTaskState(TaskState taskState) {
		this.taskState = taskState;
	}

	public int getProtocolVersion() {
		return 1;
	}

	public static synchronized int getSequenceNo() {
		return ++sequenceNo;
	}

	public int getPlatformVersion() {
		return 1;
	}
}
