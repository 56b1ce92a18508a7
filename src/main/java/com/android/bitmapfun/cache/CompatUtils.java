/*
 * Tells callers whether the running platform needs drawables to count their own references.
 */
package com.android.bitmapfun.cache;

import android.os.Build;

/**
 * What the platform lets the image cache rely on.
 */
public class CompatUtils {

    /**
     * From Honeycomb on, bitmap pixels live on the Java heap and are freed with the bitmap, so
     * cached drawables need no reference counting (CountingBitmapDrawable).
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
