/*
 * Checks that urls carry an http or https scheme and appends parameters to them as a query string.
 */
package com.pingan.frame.http;

import java.net.URLEncoder;
import java.util.Map;

/**
 * 请求地址与参数的拼接
 */
public class HttpUtils {

	/**
	 * 是否是带 http/https 协议头的完整地址
	 */
	public static boolean hasProtocol(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * 把参数拼到地址之后；地址为null时返回null
	 */
	public static String buildUrl(String url, Object params) throws Exception {
		if (url == null) {
			return null;
		}
		String query = toQueryString(params);
		if (query == null || query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	/**
	 * HashMap 参数转成 k1=v1&k2=v2 (UTF-8 编码)，字符串参数原样返回，其他返回null
	 */
	public static String toQueryString(Object params) throws Exception {
		if (params instanceof String) {
			return (String) params;
		}
		if (!(params instanceof Map<?, ?>)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Pairs follow the map's iteration order; null keys or values become the text "null"
		// through String.valueOf.
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append("=")
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return sb.toString();
	}
}
