/*
 * A concrete loader that adds nothing: placeholder and cache behaviour all come from
 * BaseImageLoader.
 */
package com.cyvolio.cloud.util.bitmap;

import android.content.Context;

/**
 * The loader of a screen's posters, icons and logos.
 */
public class BitmapImageLoader extends BaseImageLoader {

	public BitmapImageLoader(Context context) {
		super(context);
	}
}
