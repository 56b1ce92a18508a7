/*
 * Describes a plain interface call for the base HTTP layer. The body set by setJsonBody or
 * setFormParams becomes the raw parameters, and no cached response is ever offered. parseResponse
 * reads the whole reply as text and wraps it in an ActionResult. It tries JSON first, then XML,
 * then falls back to the raw string, so every reply that is read without an I/O exception is
 * reported with state code 0.
 */
package com.pingan.frame.net.action;

import android.text.TextUtils;

import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;
import com.pingan.frame.util.FluxLogger;
import com.pingan.frame.util.Logger;
import com.pingan.frame.util.ParsedMap;
import com.pingan.frame.util.StreamUtil;
import com.pingan.frame.xml.XmlMapParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * HTTP接口请求对象实现<br>
 */
public class HttpActionRequest extends BaseHttpRequest {

	private final String logTag = "HttpActionRequest";

	/**
	 * 请求body参数
	 */
	private Object body;

	public HttpActionRequest(String url, String method) {
		super(url, method);
	}

	@Override
	public long getReadTimeout() {
		return 40 * 1000;
	}

	@Override
	public long getConnectTimeout() {
		return 40 * 1000;
	}

	public void setJsonBody(JSONObject body) {
		this.body = body;
	}

	/**
	 * Shares the body field with setJsonBody, so only the last of the two calls takes effect.
	 */
	public void setFormParams(HashMap<String, String> body) {
		this.body = body;
	}

	@Override
	public Object getRawParams() {
		return body;
	}

	@Override
	public BaseHttpResponse getCachedResponse() throws Exception {
		return null;
	}

	@Override
	public BaseHttpResponse parseResponse(HttpURLConnection httpConnection) throws Exception {

		InputStream in = httpConnection.getInputStream();
		// getContentLength gives -1 when the server sends no length, so the flow log may show -1
		// as the downstream size.
		long size = httpConnection.getContentLength();
		String dataStr = StreamUtil.readString(in);

		Logger.d(logTag, "httpFrame  onDoingExecute  dataStr:" + dataStr);

		FluxLogger.log("AppFluxLog", "上行:未知      下行:" + size + "   时间:"
				+ FluxLogger.dateFormat.format(new Date(System.currentTimeMillis())) + "   url:" + url);

		// An empty reply still counts as a success with state 0, but getData then returns null.
		if (TextUtils.isEmpty(dataStr)) {
			Logger.w(logTag, "httpFrame  threadName:" + Thread.currentThread().getName()
					+ "  服务器没有任何数据返回");
			return new ActionResult(0, this);
		}

		try {
			// JSONObject accepts only a top-level object, so a reply that is a JSON array fails
			// here and goes on to the XML and text attempts.
			JSONObject dataJSON = new JSONObject(dataStr);
			return new ActionResult(0, this, dataJSON);
		} catch (Exception e) {
			Logger.e(logTag, "httpFrame  threadName:"
					+ Thread.currentThread().getName() + "  服务器返回的不是json数据");
			e.printStackTrace();
		}

		try {
			XmlMapParser parser = new XmlMapParser();
			// getBytes uses the platform default charset to turn the text back into bytes for the
			// parser.
			parser.parse(dataStr.getBytes());
			ParsedMap<String, Object> parsedMap = parser.getResult();
			// A null parse result is not treated as an error; it falls through to the raw-text
			// result below.
			if (parsedMap != null) {
				return new ActionResult(0, this, parsedMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(logTag, "httpFrame  threadName:"
					+ Thread.currentThread().getName() + "  服务器返回的不是XML数据");
		}

		// A reply that is neither JSON nor XML is returned as the string itself.
		return new ActionResult(0, this, dataStr);
	}

	@Override
	public void onFinish(boolean success) {
	}

	@Override
	public BaseHttpResponse buildResponse(int stateCode, BaseHttpRequest request) {
		return new ActionResult(stateCode, request);
	}

	@Override
	public boolean isValid() {
		// Only the URL is checked, so a request with no body is still valid.
		if (StreamUtil.isEmpty(getUrl())) {
			Logger.w(logTag, "httpFrame 访问的地址不能为空");
			return false;
		}

		return true;
	}

	@Override
	public int getRetryCount() {
		return 1;
	}

	@Override
	public void configureConnection(HttpURLConnection conn) throws Exception {
	}
}
