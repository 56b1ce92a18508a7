/*
 * Extends the cache fetcher so that each loader kind can choose its own placeholder, and adds
 * reads and writes of the disk cache by url. loadImage goes through the fetcher's memory, disk and
 * download path, using the placeholder only when one has been set. loadBitmap and saveToCache take
 * the inherited pauseLock and wait while pauseWork is set, so they do not touch the disk cache
 * while loading is paused. prepare must run before a screen uses the loader again after
 * setExitTasksEarly(true).
 */
package com.cyvolio.cloud.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.bitmapfun.cache.CacheBitmapFetcher;
import com.android.bitmapfun.cache.CacheUtils;
import com.android.bitmapfun.cache.ImageRequest;
import com.android.bitmapfun.cache.UrlImageRequest;
import com.android.bitmapfun.util.DiskLruCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A poster loader of one screen or tile kind: loads image urls into ImageViews through the bitmap
 * cache (memory, then disk, then download), showing its own placeholder while an image loads.
 */
public abstract class BaseImageLoader extends CacheBitmapFetcher {
	private int loadingResId;

	protected BaseImageLoader(Context context) {
		// Holds the application context, so a loader kept after its screen has closed does not
		// keep that screen alive.
		super(context.getApplicationContext(), null);
	}

	/**
	 * The placeholder shown while an image loads, and kept when it cannot be loaded.
	 */
	public void setLoadingImage(int resId) {
		loadingResId = resId;
	}

	public void setDefaultImage(int resId) {
		setLoadingImage(resId);
	}

	public void loadImage(String url, ImageView imageView) {
		loadImage(new UrlImageRequest(url, null), imageView);
	}

	@Override
	public void loadImage(ImageRequest request, ImageView imageView) {
		// 0 means no placeholder has been set, since resource ids are non-zero; the fetcher's own
		// two-argument load runs then.
		if (loadingResId == 0) {
			super.loadImage(request, imageView);
		} else {
			loadImage(request, imageView, loadingResId);
		}
	}

	public void display(String url, ImageView imageView) {
		loadImage(url, imageView);
	}

	/**
	 * Readies the loader for its screen: loads stopped by setExitTasksEarly(true) run again.
	 */
	public void prepare() {
		setExitTasksEarly(false);
	}

	public void init() {
		prepare();
	}

	@Override
	public void flushCache() {
		super.flushCache();
	}

	@Override
	public void clearCache() {
		super.clearCache();
	}

	@Override
	public void closeCache() {
		super.closeCache();
	}

	public void release() {
		closeCache();
	}

	/**
	 * Reads the image of the url from the disk cache of downloaded images, decoded at about the
	 * given size; call it off the UI thread.
	 *
	 * @return the bitmap, or null when the image is not in the cache
	 */
	public Bitmap loadBitmap(String url, int width, int height) {
		synchronized (pauseLock) {
			waitForCache();
			// A null imageCache or url returns null right after the pause wait.
			if (imageCache == null || url == null) {
				return null;
			}
			FileInputStream in = null;
			try {
				// Entries are keyed by the url's disk hash, the same key saveToCache writes under,
				// so what one stores the other finds.
				DiskLruCache.Snapshot snapshot = imageCache.get(CacheUtils.hashKeyForDisk(url));
				if (snapshot == null) {
					return null;
				}
				in = (FileInputStream) snapshot.getInputStream(0);
				return decodeFileDescriptor(in.getFD(), width, height, getImageCache());
			} catch (IOException e) {
				return null;
			} finally {
				// The snapshot's stream is closed on every path, including when decoding fails.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Keeps a bitmap loaded elsewhere in the disk cache of downloaded images, under its url.
	 */
	public void saveToCache(String url, Bitmap bitmap) {
		synchronized (pauseLock) {
			waitForCache();
			if (imageCache == null || url == null || bitmap == null) {
				return;
			}
			DiskLruCache.Editor editor = imageCache.edit(CacheUtils.hashKeyForDisk(url));
			if (editor == null) {
				return;
			}
			try {
				OutputStream out = editor.newOutputStream(0);
				// Quality 100 has no effect for PNG, which is lossless.
				boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				// Committing only after a successful compress keeps half-written entries out of
				// the cache; abort discards the edit.
				if (written) {
					editor.commit();
				} else {
					editor.abort();
				}
			} catch (IOException e) {
				editor.abort();
			}
		}
	}

	private void waitForCache() {
		// A loop rather than one wait, so a wakeup that comes while still paused waits again; an
		// interruption is swallowed and the flag checked again. The callers hold pauseLock, which
		// wait requires.
		while (pauseWork) {
			try {
				pauseLock.wait();
			} catch (InterruptedException e) {
			}
		}
	}
}
