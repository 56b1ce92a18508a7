package com.android.bitmapfun.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.pingan.frame.util.Logger;

/**
 * 主要是为了给位图计数和标记其他在使用此位图的程序，以便在他们被从disk缓存中拿出来时，位图没有被复用
 */
public class CountingBitmapDrawable extends BitmapDrawable {
	// 缓存的引用计数
	private int cacheRefCount = 0;
	// 显示的引用计数
	private int displayRefCount = 0;
	// 是否被显示
	private boolean wasDisplayed;

	/**
	 * A bitmap is recycled only after it has been displayed at least once and both its display and
	 * cache counts have dropped to zero or below.
	 */
	public CountingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
	
	/**
     * Notify the drawable that the displayed state has changed. Internally a
     * count is kept so that the drawable knows when it is no longer being
     * displayed.
     * 
     * @param isDisplayed - Whether the drawable is being used in a display.
     */
    public void setDisplaying(boolean isDisplayed) {
        synchronized(this) {
            if (isDisplayed) {
            	displayRefCount++;
                // Without this flag, a bitmap that was cached but never shown would be recycled as
                // soon as it left the cache.
                wasDisplayed = true;
            } else {
            	// Decrements have no floor, so an extra false call leaves the count negative,
            	// which still counts as unused.
            	displayRefCount--;
            }
        }

        // Check to see if recycle() can be called
        recycleIfUnused();
    }

    /**
     * Notify the drawable that the cache state has changed. Internally a count
     * is kept so that the drawable knows when it is no longer being cached.
     * 
     * @param isCached - Whether the drawable is being cached or not.
     */
    public void setCached(boolean isCached) {
        synchronized(this) {
            if (isCached) {
            	cacheRefCount++;
            } else {
            	cacheRefCount--;
            }
        }

        // Check to see if recycle() can be called
        recycleIfUnused();
    }

    /**
     * Check the state of the counts and determine if the underlying Bitmap can
     * be recycled.
     */
    private synchronized void recycleIfUnused() {
        // hasValidBitmap stops a second recycle once the bitmap is already recycled.
        if (cacheRefCount <= 0 && displayRefCount <= 0 && wasDisplayed && hasValidBitmap()) {
            Logger.d("CountingBitmapDrawable", "httpFrame No longer being used or cached so recycling. "
            		+ toString());
            getBitmap().recycle();
        }
    }

    /**
     * Make sure the Bitmap is not null and has not been recycled.
     */
    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
