/*
 * Runs a worker thread that repeatedly takes requests from a RequestQueue under a lock on the
 * queue, answers each from its cache when it can, and otherwise performs it over
 * HttpURLConnection. A network call runs openConnection, setRequestHeaders, handleParams, connect,
 * checkResponseCode and readResponse in that order, and all of these share the connection field. A
 * response may name a follow-up request, which is executed before the last response is delivered.
 * Begin, finish and progress callbacks go to the request and then to each of its listener
 * requests, posted to that request's Handler if it has one, or called directly on this thread
 * otherwise.
 */
package com.pingan.frame.http;

import android.os.Handler;

import com.pingan.frame.callback.HttpBeginListener;
import com.pingan.frame.callback.HttpConnectionConfigurer;
import com.pingan.frame.callback.HttpFinishListener;
import com.pingan.frame.callback.HttpProgressListener;
import com.pingan.frame.util.Logger;
import com.pingan.frame.util.StreamUtil;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Http 请求线程
 */
public class HttpThread extends Thread {
	private static final String TAG = HttpThread.class.getSimpleName();

	/**
	 * Connection for the request being executed; openConnection sets it, the later steps of
	 * execute read it, and it is cleared after each request.
	 */
	private HttpURLConnection connection;
	/**
	 * Request taken from the queue in this loop pass; reset to null in the finally block.
	 */
	private BaseHttpRequest currentRequest;
	private RequestQueue queue;


	public HttpThread(RequestQueue queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		Logger.info(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName() + " HttpThread : "
				+ this.getName() + " 开始运行!! ");
		while (true) {
			// 对线程池实施线程同步，取出队列中的请求
			synchronized (queue) {
				currentRequest = queue.nextRequest();
				if (currentRequest == null) {
					queue.onThreadIdle(this);
					continue;
				}
			}
			try {
				// 取本地缓存
				BaseHttpResponse httpResponse = currentRequest.getCachedResponse();
				// A cached response is delivered to the listeners without any network call, and
				// onFinish is not invoked on this path.
				if (httpResponse != null) {
					dispatchFinish(currentRequest, httpResponse);
				} else {
					Logger.info(TAG,
							"httpFrame " + " threadName:" + Thread.currentThread().getName() + " HttpThread : "
									+ this.getName() + "  开始请求==> " + currentRequest.getUrl());
					// 回调HttpBegin
					notifyBegin(currentRequest);
					// 调用execute 方法请求数据
					httpResponse = execute(currentRequest);

					// Follows the chain of getNextRequest until it returns null; chained requests
					// get no begin callback, and only the last response is delivered to the
					// original request's listeners.
					if (httpResponse != null) {
						while (true) {
							BaseHttpRequest nextRequest = httpResponse.getNextRequest();
							if (nextRequest == null) {
								break;
							}
							Logger.info(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
									+ " HttpThread : " + this.getName() + "  开始连续请求==> " + currentRequest.getUrl());
							httpResponse = execute(nextRequest);
						}
					}

					// 回调HttpFinish
					dispatchFinish(currentRequest, httpResponse);

					// State code 0 counts as success; any other code reports onFinish(false).
					if (httpResponse.getStateCode() == 0) {
						currentRequest.onFinish(true);
					} else {
						currentRequest.onFinish(false);
					}
				}
			} catch (HttpException2 exception) {
				// HttpException2 wraps an exception thrown by a listener called directly on this
				// thread; it is rethrown unchecked, which ends this worker's run loop after the
				// finally block has run.
				exception.printStackTrace();
				throw new RuntimeException("崩溃了");
			} catch (Exception e) {
				e.printStackTrace();
				try {
					// Any other failure (bad URL, I/O, a status other than 200, parsing) is turned
					// into a response with state code 1, delivered like a normal result, and then
					// reported as onFinish(false).
					dispatchFinish(currentRequest, currentRequest.buildResponse(1, currentRequest));// 设置连接失败错误码
																										// 1
																										// 并回调
				} catch (HttpException2 e1) {
					e1.printStackTrace();
					throw new RuntimeException("崩溃了");
				}
				currentRequest.onFinish(false);
				Logger.error(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName() + " HttpThread "
						+ "连接失败 ：url ==> " + currentRequest.getUrl() + " Exception:" + e.toString());
			} finally {
				// Runs on every path, including the fatal one, so the queue always learns the
				// request is done and stale per-request state is dropped.
				queue.requestDone(currentRequest);
				currentRequest = null;
				connection = null;
			}
		}
	}

	//通知Begin监听
	private void notifyBegin(BaseHttpRequest request) throws HttpException2 {
		// The request's own callback is called first, then each listener request in list order.
		dispatchBegin(request);
		List<BaseHttpRequest> listeners = request.getListeners();
		for (int i = 0; i < listeners.size(); i++) {
			Logger.debug(TAG, "httpFrame postHttpBegin 累加监听回调");
			dispatchBegin(listeners.get(i));
		}
	}

	private void dispatchBegin(final BaseHttpRequest request) throws HttpException2 {
		// Nothing happens unless the callback implements HttpBeginListener.
		if (request.getCallback() instanceof HttpBeginListener) {
			Handler httpHandler = request.getHandler();
			final HttpBeginListener httpBeginListener = (HttpBeginListener) request.getCallback();
			if (httpHandler != null) {
				// When posted, a listener exception is raised on the Handler's thread and is not
				// wrapped into HttpException2.
				httpHandler.post(new Runnable() {
					@Override
					public void run() {
						Logger.info(TAG,
								"httpFrame updateHttpBegin UI线程  " + request.getUrl());
						httpBeginListener.onHttpBegin(request);
					}
				});
			} else {
				Logger.info(TAG,
						"httpFrame " + " threadName:" + Thread.currentThread().getName() + " updateHttpBegin 非UI线程  "
								+ request.getUrl());
				try {
					// Called on the worker thread, so any exception is wrapped in HttpException2
					// and run() treats it as fatal.
					httpBeginListener.onHttpBegin(request);
				} catch (Exception e) {
					throw new HttpException2(e);
				}
			}
		}
	}

	//通知Finish监听
	public static void dispatchFinish(BaseHttpRequest request, BaseHttpResponse response) throws HttpException2 {
		// The primary request gets the response unchanged (authorize false); each listener request
		// gets response.withRequest(listener) instead.
		deliverFinish(request, response, false);
		List<BaseHttpRequest> listeners = request.getListeners();
		for (int i = 0; i < listeners.size(); i++) {
			Logger.debug(TAG, "httpFrame postHttpFinish 累加监听回调");
			deliverFinish(listeners.get(i), response, true);
		}
	}

	public static void deliverFinish(final BaseHttpRequest request, final BaseHttpResponse response,
			final boolean authorize) throws HttpException2 {
		if (request.getCallback() instanceof HttpFinishListener) {
			Handler httpHandler = request.getHandler();
			final HttpFinishListener httpFinishListener = request.getCallback();
			if (httpHandler != null) {
				httpHandler.post(new Runnable() {
					@Override
					public void run() {
						Logger.info(TAG, "httpFrame updateHttpFinish UI线程     httpResponse:"
								+ response.toString());
						// authorize is true only for listener requests, which need the response
						// tied to themselves rather than to the primary request.
						if (authorize) {
							httpFinishListener.onHttpFinish(response.withRequest(request));
						} else {
							httpFinishListener.onHttpFinish(response);
						}
					}
				});
			} else {
				Logger.info(TAG,
						"httpFrame " + " threadName:" + Thread.currentThread().getName() + " " + " updateHttpFinish  httpResponse:"
								+ response.toString());
				try {
					if (authorize) {
						httpFinishListener.onHttpFinish(response.withRequest(request));
					} else {
						httpFinishListener.onHttpFinish(response);
					}
				} catch (Exception e) {
					throw new HttpException2(e);
				}
			}
		}
	}

	//通知监听
	public static void dispatchProgress(BaseHttpRequest request, long currentLen, long total) throws HttpException2 {
		// Progress is a percentage, e.g. 512 of 2048 gives 0.25, then 25.0; with total 0 the float
		// division yields Infinity, or NaN when currentLen is also 0, instead of throwing.
		float currentProgress = (float) currentLen / total;
		currentProgress *= 100;

		deliverProgress(request, currentProgress, currentLen, total);
		List<BaseHttpRequest> listeners = request.getListeners();
		for (int i = 0; i < listeners.size(); i++) {
			Logger.debug(TAG, "httpFrame postUploadProgress 累加监听回调");
			deliverProgress(listeners.get(i), currentProgress, currentLen, total);
		}
	}

	public static void deliverProgress(final BaseHttpRequest request, final float currentProgress,
									   final long currentLen, final long total) throws HttpException2 {
		// Only callbacks implementing HttpProgressListener are notified; progress is posted the
		// same way as begin and finish.
		if (request.getCallback() instanceof HttpProgressListener) {
			Handler httpHandler = request.getHandler();
			final HttpProgressListener httpProgressListener = (HttpProgressListener) request.getCallback();
			if (httpHandler != null) {
				httpHandler.post(new Runnable() {
					@Override
					public void run() {
						Logger.info(TAG, "httpFrame updateUploadProgress UI线程   downloadLength:" + currentLen
								+ "  sumLength:" + total);
						httpProgressListener.onProgress(request, currentProgress, currentLen, total);
					}
				});
			} else {
				Logger.info(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
						+ " updateUploadProgress 非UI线程   downloadLength:" + currentLen + "  sumLength:" + total);
				try {
					httpProgressListener.onProgress(request, currentProgress, currentLen, total);
				} catch (Exception e) {
					throw new HttpException2(e);
				}
			}
		}
	}

	/**
	 * checkResponseCode either returns true or throws, so the result is whatever parseResponse
	 * returns; cookies are stored only for a 200 reply, before the body is parsed.
	 */
	private BaseHttpResponse execute(BaseHttpRequest request) throws Exception {
		openConnection(request); // builds the internal instance of connection
		setRequestHeaders(request); // 设置请求头

		// 设置请求的内容和类型
		handleParams(request);
		Logger.info(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName() + " HttpThread "
				+ " 准备开始建立连接");
		connection.connect();
		Logger.info(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName() + " HttpThread "
				+ " 已经成功建立连接");
		BaseHttpResponse httpResponse = null;
		if (checkResponseCode()) {
			CookieManager.saveResponseCookies(connection);
			httpResponse = readResponse(request);// 根据 request 的实现结合connection获取response结果
		}
		return httpResponse;
	}

	private void openConnection(BaseHttpRequest request) throws Exception {
		String absoluteUrl = null;
		// For POST the URL is built from getResult(), because the raw params become the body in
		// handleParams; other methods put the raw params into the URL.
		if ("POST".equals(request.getMethod())) {
			absoluteUrl = HttpUtils.buildUrl(request.getUrl(), request.getResult());
			Logger.verbose(TAG,
					"httpFrame " + " threadName:" + Thread.currentThread().getName() + " POST 打开连接：");
		} else {
			absoluteUrl = HttpUtils.buildUrl(request.getUrl(), request.getRawParams());
			Logger.verbose(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName() + " GET 打开连接：");
		}
		// A null URL is thrown as an ordinary Exception, so run() reports it as a state-code-1
		// failure.
		if (absoluteUrl == null) {
			throw new Exception("请求url地址错误" + "  url:" + absoluteUrl);
		}
		URL url = new URL(absoluteUrl);
		// The prefix match is case-sensitive and runs on the built URL string; URLs that do not
		// start with lowercase "https" take the plain branch.
		if (absoluteUrl.startsWith("https")) {
			connection = (HttpsURLConnection) url.openConnection();
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		connection.setDoInput(true);
	}

	private void setRequestHeaders(BaseHttpRequest request) throws Exception {
		// Timeouts are narrowed from long to int, so values above Integer.MAX_VALUE wrap around.
		connection.setConnectTimeout((int) request.getConnectTimeout());
		connection.setReadTimeout((int) request.getReadTimeout());
		// Cookies are looked up by the request's own URL, not by the URL built with parameters.
		Object tempCookies = CookieManager.getCookies(request.getUrl());
		String cookies = null;
		if (tempCookies != null) {
			cookies = tempCookies.toString();
		}
		connection.setRequestProperty("Cookie", cookies);
		connection.setRequestProperty("connection", "keep-alive");
		connection
				.setRequestProperty(
						"Accept",
						"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
		connection.setRequestProperty("Accept-Language", "zh-CN");
		connection.setRequestProperty("Charset", "UTF-8");

		// configureConnection runs after the default headers and before the request's own header map, so
		// the map can overwrite either.
		request.configureConnection(connection);

		// The request's header map is applied last, so its entries replace any default or
		// configurer header with the same name.
		HashMap<String, Object> rh = request.getHeaders();
		if (rh != null) {
			Set<String> keySet = rh.keySet();
			for (String key : keySet) {
				Object value = rh.get(key);
				String strValue = "";
				// byte[] values are decoded with the platform default charset.
				if (value instanceof byte[]) {
					strValue = new String((byte[]) value);
				} else {
					// Other values go through string concatenation, so a null value is sent as the
					// text "null".
					strValue += value;
				}
				connection.setRequestProperty(key, strValue);
			}
		}
	}

	private void handleParams(BaseHttpRequest request) throws Exception {
		// A body is written only for POST; any other method string is sent as GET.
		if ("POST".equals(request.getMethod())) {
			Logger.verbose(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
					+ " handleParam  POST 正在设置参数");
			connection.setDoOutput(true); // 让connection 可以向服务器输出结果
			connection.setRequestMethod("POST");

			Object paramData = request.getRawParams(); // Params 的值不为null 时表示待传输的数据
			// With null params the POST is sent without writing a body.
			if (paramData != null) {
				if (paramData instanceof byte[]) {
					byte[] result = (byte[]) paramData;
					DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
					dataOutputStream.write(result, 0, result.length);
					dataOutputStream.close();
					Logger.verbose(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
							+ " handleParam  POST paramData 二进制数据");
				} else if (paramData instanceof JSONObject) {
					String jsonParams = ((JSONObject) paramData).toString();
					PrintStream ps = new PrintStream(connection.getOutputStream());
					// Writes the raw params object's toString, which for a JSONObject is the same
					// text as jsonParams.
					ps.print(request.getRawParams());
					ps.close();
					Logger.verbose(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
							+ " handleParam  POST JsonParam :" + jsonParams);
				} else if (paramData instanceof HashMap<?, ?>) {
					// A HashMap body is encoded by HttpUtils.toQueryString and written as plain
					// text.
					String mapParams = HttpUtils.toQueryString(paramData);
					PrintStream ps = new PrintStream(connection.getOutputStream());// 获得输出流
					ps.print(mapParams);// 输出数据
					ps.close();// 关闭输出流
					Logger.verbose(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
							+ " handleParam  POST mapParam :" + mapParams);
				} else if (paramData instanceof HttpConnectionConfigurer) {
					((HttpConnectionConfigurer) paramData).configure(connection);
					// A configurer param writes or prepares the body itself through the
					// connection.
					Logger.verbose(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
							+ " handleParam  POST paramData 自定义格式  ");
				} else {
					// Any other param type is written as its toString.
					PrintStream ps = new PrintStream(connection.getOutputStream());// 获得输出流
					ps.print(request.getRawParams());// 输出数据
					ps.close();// 关闭输出流
					Logger.verbose(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
							+ " handleParam  POST paramData ：" + request.getRawParams());
				}
				Logger.verbose(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
						+ " handleParam  POST 设置参数完毕");
			}
		} else {
			Logger.info(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName() + " HttpThread "
					+ " 本次请求是GET");
			connection.setRequestMethod("GET");
		}
	}

	private boolean checkResponseCode() throws Exception {
		int responseCode = connection.getResponseCode();
		Logger.debug(TAG, "httpFrame " + " threadName:" + Thread.currentThread().getName()
				+ " handleResponseHead" + " reponseCode = " + responseCode);
		// Only 200 is accepted, so codes such as 204 or 302 also take the error path; the error
		// body is read only for logging, then the connection is closed and an exception is thrown.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			String responseMessage = connection.getResponseMessage();
			InputStream errorStream = connection.getErrorStream();

			// 把 errorStream 转成 String
			String errorMsg = StreamUtil.readString(errorStream);
			Logger.error(TAG, "httpFrame "
					+ " threadName:" + Thread.currentThread().getName()
					+ " handleResponseHead" + " reponseCode = " + responseCode + "   responseMessage:"
					+ responseMessage + "  errorMsg:" + errorMsg);

			connection.disconnect();
			throw new Exception("网络请求错误");
		}
		return true;
	}

	private BaseHttpResponse readResponse(BaseHttpRequest request) throws Exception {
		// Parsing the body is left to the request, which reads the open connection.
		return request.parseResponse(connection);
	}

	/**
	 * 返回请求队列
	 */
	public RequestQueue getQueue() {
		return queue;
	}

}
