package com.pingan.frame.http;

import com.pingan.frame.util.Logger2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 请求队列：send 把请求放进队列，由 HttpThread 线程依次取出执行
 */
public class HttpDispatcher implements RequestQueue {
	private static final String TAG = "HttpDispatcher";

	private static final int THREAD_COUNT = 3;

	private static final HttpDispatcher instance = new HttpDispatcher();

	private final LinkedList<HttpRequest2> waiting = new LinkedList<HttpRequest2>();

	private final List<HttpRequest2> running = new ArrayList<HttpRequest2>();

	private int threadCount = 0;

	public static void send(HttpRequest2 request) {
		instance.add(request);
	}

	private synchronized void add(HttpRequest2 request) {
		if (!request.isValid()) {
			// 参数不完整的请求不发出，直接回调创建请求出错
			Logger2.warn(TAG, "httpFrame 请求参数不完整  url:" + request.getUrl());
			try {
				HttpThread.dispatchFinish(request, request.buildResponse(HttpResponse.STATE_CREATE_REQUEST_ERROR, request));
			} catch (HttpException2 e) {
				e.printStackTrace();
				throw new RuntimeException("崩溃了");
			}
			request.onFinish(false);
			return;
		}
		// 与等待中或执行中的请求相同时只累加监听，结果一并回调
		HttpRequest2 same = findSame(waiting, request);
		if (same == null) {
			same = findSame(running, request);
		}
		if (same != null) {
			same.addListener(request);
			return;
		}
		waiting.add(request);
		if (threadCount < THREAD_COUNT) {
			threadCount++;
			HttpThread thread = new HttpThread(this);
			thread.setDaemon(true);
			thread.start();
		}
		notify();
	}

	private static HttpRequest2 findSame(List<HttpRequest2> requests, HttpRequest2 request) {
		for (HttpRequest2 each : requests) {
			if (each != request && request.equals(each)) {
				return each;
			}
		}
		return null;
	}

	@Override
	public synchronized HttpRequest2 nextRequest() {
		HttpRequest2 request = waiting.poll();
		if (request != null) {
			running.add(request);
		}
		return request;
	}

	@Override
	public synchronized void requestDone(HttpRequest2 request) {
		running.remove(request);
	}

	@Override
	public synchronized void onThreadIdle(HttpThread httpThread) {
		try {
			wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
