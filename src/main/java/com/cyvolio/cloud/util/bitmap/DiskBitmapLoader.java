/*
 * Keeps a single downloaded image in the app's files directory across launches. download() starts
 * its own thread, streams the response into a temp file beside the kept one, checks that the bytes
 * decode as a bitmap by reading only their bounds, and then renames the temp file onto the kept
 * path. getDiskBitmap() decodes the kept file on the calling thread. The two methods share only
 * the file path, and new bytes stay at the temp path until the rename, so a read during a download
 * sees the previous image.
 */
package com.cyvolio.cloud.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvolio.cloud.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps one image on disk between launches: download() fetches it in the background, and a
 * later getDiskBitmap() reads the last image that downloaded whole.
 */
public class DiskBitmapLoader {
	private static final String TAG = "DiskBitmapLoader";
	private static final int TIMEOUT_MILLIS = 15 * 1000;
	private final File imageFile;

	public DiskBitmapLoader(Context context) {
		// The name is fixed, so every instance in the app shares the same kept image.
		imageFile = new File(context.getFilesDir(), "loading_image");
	}

	/**
	 * @return the kept image, or null when none has been downloaded yet
	 */
	public Bitmap getDiskBitmap() {
		return imageFile.isFile() ? BitmapFactory.decodeFile(imageFile.getPath()) : null;
	}

	/**
	 * Downloads the url on a worker thread and keeps it in place of the old image, once it is
	 * complete and decodes as an image.
	 */
	public void download(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File tempFile = new File(imageFile.getPath() + ".tmp");
				HttpURLConnection connection = null;
				InputStream in = null;
				OutputStream out = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					in = connection.getInputStream();
					out = new FileOutputStream(tempFile);
					byte[] buffer = new byte[8 * 1024];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					// Closed before decoding so every byte is on disk when it is checked; out is
					// nulled so the finally block does not close it a second time.
					out.close();
					out = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode reads the header and allocates no pixels; when the
					// bytes are not a recognised image, outWidth is not positive and the kept
					// image stays as it was.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(tempFile.getPath(), options);
					if (options.outWidth > 0 && tempFile.renameTo(imageFile)) {
						LogUtil.logDebug(TAG, "kept " + url);
					}
				} catch (IOException e) {
					LogUtil.logError(TAG, "download " + url + " - " + e);
				} finally {
					// Close failures are swallowed, because the streams are finished with either
					// way.
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
					if (connection != null) {
						connection.disconnect();
					}
					// Runs on every path: after a successful rename the temp path no longer
					// exists, and otherwise this removes a partial or rejected download.
					tempFile.delete();
				}
			}
		}).start();
	}
}
