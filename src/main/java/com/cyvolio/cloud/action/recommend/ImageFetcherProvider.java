/*
 * Lazily creates one BitmapImageLoader, keeps it in a static field and returns it for the life of
 * the process.
 */
package com.cyvolio.cloud.action.recommend;

import android.content.Context;

import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;

/**
 * Hands out the one poster loader that the recommendation screens share, so their posters share
 * one memory cache.
 */
public class ImageFetcherProvider {
	private static BaseImageLoader imageFetcher;

	/**
	 * Synchronized so that two threads asking at once cannot create two loaders; only the first
	 * caller's context is ever used.
	 */
	public static synchronized BaseImageLoader getImageFetcher(Context context) {
		if (imageFetcher == null) {
			imageFetcher = new BitmapImageLoader(context);
		}
		return imageFetcher;
	}
}
