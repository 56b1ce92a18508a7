/*
 * Opens an HTTP connection with 15-second connect and read timeouts and decodes the response
 * straight into a bitmap. On any I/O failure it logs and returns null.
 */
package com.cyvolio.cloud.action.recommend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvolio.cloud.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a recommendation image at full size, without any cache.
 */
public class RecommendBitmapLoader {
	private static final String TAG = "RecommendBitmapLoader";
	private static final int TIMEOUT_MILLIS = 15 * 1000;

	/**
	 * Blocks until the image is downloaded; call it off the UI thread.
	 *
	 * @return the image, or null when it cannot be downloaded or decoded
	 */
	public static Bitmap loadBitmap(String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			in = connection.getInputStream();
			// decodeStream returns null instead of throwing when the bytes are not an image, so
			// callers get null for that case too.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			LogUtil.logError(TAG, "loadBitmap " + url + " - " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
