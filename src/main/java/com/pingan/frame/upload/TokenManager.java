/*
 * Holds the default token map in a public static field that callers assign directly; until then
 * getDefaultTokenMap returns null.
 */
package com.pingan.frame.upload;

import java.util.HashMap;

/**
 * 请求没有 UploadTokenProvider 时使用的默认 token：键 "Token"、"jid"、"Etc"，未设置时为null
 */
public class TokenManager {

	public static HashMap<String, String> defaultTokenMap;

	public static HashMap<String, String> getDefaultTokenMap() {
		return defaultTokenMap;
	}

	/**
	 * 从 Etc 地址取出空间名，如 "http://bucket.example.com" 得到 "bucket"；etc 为null时返回null
	 */
	public static String resolveEntry(String etc) {
		if (etc == null) {
			return null;
		}
		// Without a dot in etc, indexOf returns -1 and substring throws.
		return etc.substring(etc.indexOf("//") + 2, etc.indexOf("."));
	}
}
