package com.pingan.frame.http;

/**
 * http.* 一代对 HttpUtils 的称呼
 */
public class HttpHelper extends HttpUtils {
}
