/*
 * Runs one shared queue for all requests: send rejects an invalid request at once, folds it into
 * an equal waiting or running request, or appends it to waiting. Worker HttpThreads take requests
 * through nextRequest, report them through requestDone and park in onThreadIdle. Every method
 * synchronizes on the one instance, so the wait in onThreadIdle and the notify in add pair up.
 */
package com.pingan.frame.http;

import com.pingan.frame.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 请求队列：send 把请求放进队列，由 HttpThread 线程依次取出执行
 */
public class HttpDispatcher implements RequestQueue {
	private static final String TAG = "HttpDispatcher";

	private static final int THREAD_COUNT = 3;

	/**
	 * Created eagerly, so send needs no setup call.
	 */
	private static final HttpDispatcher instance = new HttpDispatcher();

	private final LinkedList<BaseHttpRequest> waiting = new LinkedList<BaseHttpRequest>();

	private final List<BaseHttpRequest> running = new ArrayList<BaseHttpRequest>();

	private int threadCount = 0;

	public static void send(BaseHttpRequest request) {
		instance.add(request);
	}

	private synchronized void add(BaseHttpRequest request) {
		if (!request.isValid()) {
			// 参数不完整的请求不发出，直接回调创建请求出错
			Logger.warn(TAG, "httpFrame 请求参数不完整  url:" + request.getUrl());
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
		BaseHttpRequest same = findSame(waiting, request);
		if (same == null) {
			same = findSame(running, request);
		}
		if (same != null) {
			same.addListener(request);
			return;
		}
		waiting.add(request);
		// threadCount only grows, so at most three threads are ever started; later requests rely
		// on notify waking one that is parked.
		if (threadCount < THREAD_COUNT) {
			threadCount++;
			HttpThread thread = new HttpThread(this);
			thread.setDaemon(true);
			thread.start();
		}
		notify();
	}

	/**
	 * The identity check keeps a request from matching itself; whether two different requests
	 * match depends on how the subclass defines equals.
	 */
	private static BaseHttpRequest findSame(List<BaseHttpRequest> requests, BaseHttpRequest request) {
		for (BaseHttpRequest each : requests) {
			if (each != request && request.equals(each)) {
				return each;
			}
		}
		return null;
	}

	@Override
	public synchronized BaseHttpRequest nextRequest() {
		BaseHttpRequest request = waiting.poll();
		if (request != null) {
			running.add(request);
		}
		return request;
	}

	@Override
	public synchronized void requestDone(BaseHttpRequest request) {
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
