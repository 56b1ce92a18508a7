/*
 * Adds to the base loader its own disk cache named by an id, background preloading into that
 * cache, and a record of the views it started loading so that they can be cancelled together.
 * Preloads run on the cache library's shared executor and skip images already cached. load and
 * cancelAll share loadingViews; its weak keys let a discarded view drop out on its own.
 */
package com.cyvolio.cloud.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.bitmapfun.cache.CacheUtils;
import com.android.bitmapfun.cache.CustomAsyncTask;
import com.android.bitmapfun.cache.ImageWorker;
import com.android.bitmapfun.cache.UrlImageRequest;

import java.util.WeakHashMap;

/**
 * A loader that can also fetch images before any view shows them, so that a later screen finds
 * them in the cache.
 */
public class BitmapPreloader extends BaseImageLoader {
	/**
	 * Weak keys, so the map does not keep views alive; the Boolean is only a marker.
	 */
	private final WeakHashMap<ImageView, Boolean> loadingViews = new WeakHashMap<ImageView, Boolean>();

	/**
	 * @param cacheId loaders made with the same id share one disk cache, so what one preloads
	 *            another shows at once (the splash screen preloads the home screen's posters)
	 */
	public BitmapPreloader(Context context, int cacheId) {
		super(context);
		// The cache name joins "thumbs" and the id: cacheId 3 gives "thumbs3".
		CacheUtils.CacheParams params = new CacheUtils.CacheParams(context, "thumbs" + cacheId);
		params.compressFormat = Bitmap.CompressFormat.PNG;
		// Asks for a memory cache of 5 percent.
		params.setMemCacheSizePercent(0.05f);
		initCache(params);
	}

	/**
	 * Fetches the image of the url into the caches on a worker thread, unless it is there already.
	 */
	public void preload(String url) {
		final UrlImageRequest request = new UrlImageRequest(url, null);
		// A url that the request cannot fetch is dropped before any worker thread is used.
		if (!request.isSourceAvailable()) {
			return;
		}
		CustomAsyncTask.DEFAULT_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				CacheUtils cache = getImageCache();
				// Checked on the worker, so the lookup never blocks the caller; an image already
				// cached is not fetched again.
				if (cache == null || cache.getBitmap(request.getCacheKey()) != null) {
					return;
				}
				// A null result, such as a failed fetch, leaves the cache unchanged.
				Bitmap bitmap = processBitmap(request, null);
				if (bitmap != null) {
					cache.put(request.getCacheKey(), new BitmapDrawable(resources, bitmap), request);
				}
			}
		});
	}

	public void preloadImage(String url) {
		preload(url);
	}

	public void load(String url, ImageView imageView) {
		loadingViews.put(imageView, Boolean.TRUE);
		loadImage(url, imageView);
	}

	/**
	 * Cancels the loads that load() started and that have not finished.
	 */
	public void cancelAll() {
		for (ImageView view : loadingViews.keySet()) {
			ImageWorker.cancelPotentialWork(null, view);
		}
		// Cleared after cancelling, so a later cancelAll only touches views loaded since this one.
		loadingViews.clear();
	}

	public void setPaused(boolean paused) {
		setPauseWork(paused);
	}

	public void setLoadEnabled(boolean enabled) {
		setExitTasksEarly(!enabled);
	}
}
