package com.pingan.frame.http.listener;

import com.pingan.frame.http.HttpResponse;

/**
 * 该类描述了简单的结果监听器接口<br>
 * <ul>
 * <li>1.该接口可以监听网络请求结果</li>
 * </ul>
 * 
 * @see HttpRequest
 *
 */
public interface HttpSimpleListener {
	/**
	 * Receives the final response, whether it succeeded or carries an error state code.
	 */
	public void onHttpFinish(HttpResponse httpResponse);
}
