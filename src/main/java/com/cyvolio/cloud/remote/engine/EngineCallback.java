/*
 * Callbacks for task status and progress by task id, and for logout results.
 */
package com.cyvolio.cloud.remote.engine;

public interface EngineCallback
{
	void onStatus(int nTaskId, String url);

	void onProgress(int nTaskId, String url, int progress);

	void onLogout(int resultCode, String resultMsg);
}
