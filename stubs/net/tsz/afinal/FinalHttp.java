/*
 * Stand-in for the afinal library's HTTP entry point (net.tsz.afinal.FinalHttp, which no registry
 * serves): download() fetches a URL into a file for real, in the background, and reports through
 * the AjaxCallBack on the UI thread.
 */
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;

public class FinalHttp {
	/**
	 * Starts the download and returns its handler, whose stop() cancels it. With isResume and a
	 * partial file at target, the download asks for the rest and appends it.
	 */
	public HttpHandler download(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
		HttpHandler handler = new HttpHandler(url, new File(target), isResume, callBack);
		handler.execute();
		return handler;
	}
}
