/*
 * Stand-in for afinal's HttpHandler (net.tsz.afinal.http, which no registry serves): one download
 * over HttpURLConnection into a file, as an AsyncTask. Progress goes to the callback at each whole
 * percent; the file goes to onSuccess once complete. A failed or stopped download reports no
 * success.
 */
package net.tsz.afinal.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler extends AsyncTask<Void, Long, File> {
	private final String url;
	private final File target;
	private final boolean isResume;
	private final AjaxCallBack<File> callBack;

	public HttpHandler(String url, File target, boolean isResume, AjaxCallBack<File> callBack) {
		this.url = url;
		this.target = target;
		this.isResume = isResume;
		this.callBack = callBack;
	}

	/** Cancels the download; the partial file stays. */
	public void stop() {
		cancel(true);
	}

	/**
	 * Every failure, a bad status included, only logs and returns null, where afinal's handler
	 * would call the callback's onFailure.
	 */
	@Override
	protected File doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			long done = (isResume && target.exists()) ? target.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				Log.w("HttpHandler", "download " + url + " answered " + code);
				return null;
			}
			if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
			}
			long length = conn.getContentLength();
			long total = length < 0 ? -1 : done + length;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target, done > 0);
			try {
				byte[] buf = new byte[8192];
				long lastPercent = -1;
				int n;
				while ((n = in.read(buf)) != -1) {
					if (isCancelled()) {
						return null;
					}
					out.write(buf, 0, n);
					done += n;
					if (total > 0 && done * 100 / total != lastPercent) {
						lastPercent = done * 100 / total;
						publishProgress(total, done);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return target;
		} catch (Exception e) {
			Log.w("HttpHandler", "download " + url + " failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		callBack.onLoading(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null) {
			callBack.onSuccess(file);
		}
	}
}
