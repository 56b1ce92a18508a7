/*
 * Checked exception with a public integer code; the no-argument constructor leaves the code at 0.
 */
package com.cyvolio.cloud.model;

/**
 * 有错误码的异常
 */
public class ErrorCodedException extends Exception {
	public ErrorCodedException() {
		super();
	}

	public ErrorCodedException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int code;
}
