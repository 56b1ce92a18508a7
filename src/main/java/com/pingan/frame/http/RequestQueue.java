package com.pingan.frame.http;

/**
 * 请求队列的内部引用接口
 */
interface RequestQueue {
	HttpRequest2 nextRequest();

	void requestDone(HttpRequest2 request);

	void onThreadIdle(HttpThread httpThread);
}
