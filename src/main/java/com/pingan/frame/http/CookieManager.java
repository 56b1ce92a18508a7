/*
 * Keeps one process-wide cookie jar, a java.net.CookieManager with its default in-memory store
 * that accepts every cookie. saveResponseCookies files a response's cookie headers under the
 * connection's URI, and getCookies asks the jar which stored cookies match a later url.
 */
package com.pingan.frame.http;

import android.text.TextUtils;

import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存服务器返回的 Cookie，之后的请求带上同一站点的 Cookie
 */
class CookieManager {

	private static final java.net.CookieManager store = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);

	static void saveResponseCookies(HttpURLConnection connection) throws Exception {
		store.put(connection.getURL().toURI(), connection.getHeaderFields());
	}

	/**
	 * 返回该地址可用的 Cookie 头的值，没有时返回null
	 */
	static Object getCookies(String url) throws Exception {
		// An empty request-header map is passed, so only stored cookies decide the answer.
		Map<String, List<String>> headers = store.get(new URI(url), new HashMap<String, List<String>>());
		List<String> cookies = headers.get("Cookie");
		if (cookies == null || cookies.isEmpty()) {
			return null;
		}
		return TextUtils.join("; ", cookies);
	}
}
