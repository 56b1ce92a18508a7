/*
 * Describes one HTTP request: target url, method, optional headers and parameters, the finish
 * callback and the Handler it should run on. HttpDispatcher checks isValid before queueing. When
 * an equal request is already waiting or running, the dispatcher attaches the newcomer through
 * addListener instead of sending it again. Subclasses fill in the abstract hooks, which cover
 * connection setup (timeouts, retry count, body, configureConnection) and turning a connection, an
 * error code or a cache entry into a BaseHttpResponse.
 */
package com.pingan.frame.http;

import android.os.Handler;

import com.pingan.frame.callback.HttpFinishListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base for requests run by HttpThread; subclasses supply timeouts, body, configuration and
 * response parsing, and the thread calls onFinish once per run.
 */
abstract public class BaseHttpRequest {
	protected int priority = 1;// 优先级

	protected String url;
	protected String method;
	/**
	 * Null until setHeaders is called; getHeaders returns it as is, so callers must allow for
	 * null.
	 */
	protected HashMap<String, Object> headers;
	private Object[] params;

	private boolean canceled = false;
	private boolean running = false;

	protected HttpFinishListener callback = null; // Http 请求返回数据后的回调接口
	private Handler handler;// 回调在此 Handler 所在线程执行
	/**
	 * Filled by HttpDispatcher.add with later requests equal to this one; getListeners hands out
	 * this live list, not a copy.
	 */
	private List<BaseHttpRequest> listeners = new ArrayList<BaseHttpRequest>();

	private Object result;

	public BaseHttpRequest(String url, String method) {
		this.url = url;
		this.handler = null;
		this.method = method;
		this.headers = null;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHeaders(HashMap<String, Object> headers) {
		this.headers = headers;
	}

	public HashMap<String, Object> getHeaders() {
		return this.headers;
	}

	/**
	 * Calling setParams() with no arguments stores an empty array, which getParams returns as that
	 * array rather than null.
	 */
	public void setParams(Object... params) {
		this.params = params;
	}

	/**
	 * One parameter comes back unwrapped, several as the whole array, none as null, so callers
	 * must check the type of what they get.
	 */
	public Object getParams() {
		if (params == null) {
			return null;
		} else {
			if (params.length == 1) {
				return params[0];
			} else {
				return params;
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public Handler getHandler() {
		return handler;
	}

	public HttpFinishListener getCallback() {
		return callback;
	}

	public Object getResult() {
		return result;
	}

	/**
	 * Only GET and POST count as valid; the method is compared case-sensitively, so "get" is
	 * rejected.
	 */
	public boolean isValid() {
		return HttpUtils.hasProtocol(url) && ("GET".equals(method) || "POST".equals(method));
	}

	public void setCallback(HttpFinishListener callback) {
		this.callback = callback;
	}

	public boolean shouldRedirect(BaseHttpRequest request) {
		return false;
	}

	// 请求完成之后的回调
	abstract public void onFinish(boolean downloadSuccess);

	public String getMethod() {
		return this.method;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	// 累加监听回调，可以为一个 Request 同时添加多个回调监听，每个回调都会被执行
	protected void addListener(BaseHttpRequest listener) {
		listeners.add(listener);
	}

	protected List<BaseHttpRequest> getListeners() {
		return listeners;
	}

	// abstract method
	abstract public long getConnectTimeout();

	abstract public long getReadTimeout();

	abstract public int getRetryCount();

	abstract public Object getRawParams() throws Exception;

	abstract public void configureConnection(HttpURLConnection connection) throws Exception;

	abstract public BaseHttpResponse parseResponse(HttpURLConnection connection) throws Exception;

	abstract public BaseHttpResponse buildResponse(int errCode, BaseHttpRequest httpRequest);

	abstract public BaseHttpResponse getCachedResponse() throws Exception;
}
