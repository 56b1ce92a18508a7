/*
 * Stand-in for afinal's AjaxCallBack (net.tsz.afinal.http, which no registry serves): what a
 * request reports to its caller, on the UI thread.
 */
package net.tsz.afinal.http;

/**
 * Unlike afinal's, this callback has no onStart or onFailure.
 */
public abstract class AjaxCallBack<T> {
	/** Progress: count is the whole length in bytes, current the bytes received so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}
}
