/*
 * Wraps the exception thrown by a listener, passing it to HttpOperateException.
 */
package com.pingan.frame.http;

/**
 * 回调监听时抛出的异常，HttpThread 遇到它即让线程崩溃以暴露调用方代码的错误
 */
public class HttpException2 extends HttpOperateException {

	public HttpException2(Exception e) {
		super(e);
	}
}
