/*
 * Checked exception that carries an integer code alongside its message.
 */
package com.cyvolio.cloud.model;

/**
 * 有错误码的异常
 */
public class CodedException extends Exception {
	public CodedException(String msg, int code) {
		super(msg);
		this.code = code;
	}
	public int code;
}
