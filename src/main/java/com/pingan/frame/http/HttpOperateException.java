/*
 * Wraps another exception; toString prints the wrapped exception's stack trace and returns a fixed
 * message, and printStackTrace delegates to it.
 */
package com.pingan.frame.http;

/**
 * 连接网络错误
 * 
 * 
 */
public class HttpOperateException extends Exception {

	/** 异常类 */
	private Exception mException;

	public HttpOperateException(Exception e) {
		mException = e;
	}

	@Override
	public String toString() {
		mException.printStackTrace();
		return "您的程序崩溃了!请注意检查代码  onHttpFinish";
	}

	@Override
	public void printStackTrace() {
		mException.printStackTrace();
	}
}
