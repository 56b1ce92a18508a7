/*
 * Adds progress reports to the begin and finish callbacks, so one listener can follow a request
 * from start to end.
 */
package com.pingan.frame.callback;

import com.pingan.frame.http.BaseHttpRequest;

public interface HttpProgressListener extends HttpBeginListener {

	/**
	 * 用来更新进度  progress [0-1]
	 * completeSize 当前进行到的位置
	 * totalSize 总大小  
	 */
	public void onProgress(BaseHttpRequest httpRequest2, float progress,
			long completeSize, long totalSize);


}
