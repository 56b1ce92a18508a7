/*
 * Runs one timed download on a new thread and logs the average rate; testing keeps later calls
 * from starting another test until that thread finishes, whether it failed or not.
 */
package com.cyvolio.cloud.service;

import com.cyvolio.cloud.util.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 点播测速：卡顿时在后台下载播放地址最多5秒，记录平均下载速度(字节/秒)。
 */
public class VodSpeedTestEngine {
	private static final String TAG = VodSpeedTestEngine.class.getSimpleName();
	private static final long TEST_MILLIS = 5000;

	private volatile boolean testing = false;

	/**
	 * A test already running makes this call do nothing.
	 */
	public void startSpeedTest(final String url) {
		if (testing || url == null || url.equals("")) {
			return;
		}
		testing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				long bytes = 0;
				long start = System.currentTimeMillis();
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(5000);
					con.setReadTimeout(5000);
					InputStream in = con.getInputStream();
					byte[] buffer = new byte[8192];
					int len;
					// The clock is checked before each read, and a read may block up to the 5 s
					// read timeout, so a test can run past TEST_MILLIS; end of stream stops it
					// sooner.
					while (System.currentTimeMillis() - start < TEST_MILLIS && (len = in.read(buffer)) > 0) {
						bytes += len;
					}
					in.close();
					con.disconnect();
				} catch (Exception e) {
					LogUtil.logWarn(TAG, "speed test failed:" + e);
				}
				// A floor of 1 ms avoids dividing by zero; 2,500,000 bytes in 5000 ms log 500000
				// B/s.
				long cost = Math.max(1, System.currentTimeMillis() - start);
				// A failed test still logs the bytes read before the failure.
				LogUtil.logInfo(TAG, "speed test:" + bytes * 1000 / cost + " B/s, " + bytes + " bytes in " + cost + " ms");
				testing = false;
			}
		}).start();
	}
}
