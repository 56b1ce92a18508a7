package com.pingan.frame.http.listener;

import com.pingan.frame.http.HttpRequest;

/**
 * 该类描述了简单的结果监听器接口<br>
 * <ul>
 * <li>1.该接口可以监听网络请求结果</li>
 * <li>2.该接口可以监听网络请求开始</li>
 * </ul>
 * 
 * @see HttpRequest
 *
 */
public interface HttpListener extends HttpSimpleListener {
	/**
	 * Called once when the request starts, before any progress or finish callback for the same
	 * request.
	 */
	public void onHttpBegin(HttpRequest httpRequest);
}
