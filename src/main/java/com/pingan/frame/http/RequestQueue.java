/*
 * Feeds requests to HttpThread workers and learns when they finish or idle.
 */
package com.pingan.frame.http;

/**
 * 请求队列的内部引用接口
 */
interface RequestQueue {
	BaseHttpRequest nextRequest();

	void requestDone(BaseHttpRequest request);

	void onThreadIdle(HttpThread httpThread);
}
