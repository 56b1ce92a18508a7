package com.cyvolio.cloud.action.recommend;

import android.content.Context;

import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.util.bitmap.ImageLoader2;

/**
 * Hands out the one poster loader that the recommendation screens share, so their posters share
 * one memory cache.
 */
public class ImageFetcherProvider {
	private static ImageLoader2 imageFetcher;

	public static synchronized ImageLoader2 getImageFetcher(Context context) {
		if (imageFetcher == null) {
			imageFetcher = new BitmapImageLoader(context);
		}
		return imageFetcher;
	}
}
