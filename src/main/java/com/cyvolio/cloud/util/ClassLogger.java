/*
 * Tags each message with the calling thread's id and passes it to LogUtil; instances hold no
 * state.
 */
package com.cyvolio.cloud.util;

public class ClassLogger {


    @SuppressWarnings("rawtypes")
	public ClassLogger(Class clazz) {
    }
    


	public void logDebug(Object msg) {
		// The first argument carries the thread id and the second carries the message text after
		// "msg=".
		LogUtil.logDebug("currentThread id=" + Thread.currentThread().getId(), " msg= " + msg);

	}

	public void logInfo(Object msg) {
		LogUtil.logWarn("currentThread id=" + Thread.currentThread().getId(), " msg= " + msg);

	}

	public void logError(Object msg) {
		LogUtil.logError("currentThread id=" + Thread.currentThread().getId(), " msg= " + msg);
	}
}
