/*
 * Provides one static helper that returns a filtered copy of a bitmap scaled to the given width
 * and height through Bitmap.createScaledBitmap.
 */
package com.cyvolio.cloud.widget.bitmap;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the widgets.
 */
public class BitmapUtil {

	/** The bitmap scaled (filtered) to width x height. */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
