/*
 * Holds finished bitmaps in two layers: an in-memory LruCache of drawables sized in kilobytes, and
 * a DiskLruCache of compressed bitmaps opened lazily on first disk access. get() reads only
 * memory, getBitmap() reads only disk, and put() writes to each layer only as the ImageRequest
 * permits. All disk work, including opening, clearing and flushing, is serialized on diskLock.
 * clear() and close() drop the disk cache reference, so the next disk call reopens it. Memory
 * entries that are CountingBitmapDrawable are flagged as cached on insert and as uncached on
 * removal.
 */
package com.android.bitmapfun.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.android.bitmapfun.util.DiskLruCache;
import com.pingan.frame.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The cache of finished bitmaps: a memory cache of drawables and, below it, a disk cache of the
 * bitmaps compressed as the CacheParams say. The disk cache is opened on first use, which is on a
 * worker thread.
 */
public class CacheUtils {
    private static final String TAG = "CacheUtils";
    /**
     * Byte limit for the disk layer, 10 MB.
     */
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;
    private static final int COMPRESS_QUALITY = 70;

    private final CacheParams params;
    private final LruCache<String, BitmapDrawable> memoryCache;
    private final Object diskLock = new Object();
    /**
     * Null until the first disk call, and null again after clear() or close(); only touched under
     * diskLock.
     */
    private DiskLruCache diskCache;

    public static class CacheParams {
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        private final File diskCacheDir;
        /**
         * Memory cache budget in kilobytes: 5 MB unless setMemCacheSizePercent replaces it.
         */
        private int memCacheSizeKb = 5 * 1024;

        public CacheParams(Context context, String uniqueName) {
            diskCacheDir = getDiskCacheDir(context, uniqueName);
        }

        /**
         * @param percent share of the app's maximum memory for the memory cache, e.g. 0.05f
         */
        public void setMemCacheSizePercent(float percent) {
            // Example: 0.05f with a 64 MB heap gives 0.05 * 67108864 / 1024 = 3276.8, rounded to
            // 3277 KB. It must be called before createDiskCache, because the memory cache size is
            // fixed at construction.
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private CacheUtils(CacheParams params) {
        this.params = params;
        // The maximum size is in KB, matching sizeOf; Math.max keeps it at least 1, since LruCache
        // rejects a size of zero or less.
        memoryCache = new LruCache<String, BitmapDrawable>(Math.max(1, params.memCacheSizeKb)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // Example: a 200x200 ARGB_8888 bitmap has 160000 bytes and counts as 156 KB; a
                // bitmap under 1 KB, or a drawable without a bitmap, counts as 1 so that every
                // entry uses some budget.
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue,
                    BitmapDrawable newValue) {
                // Called for evictions, removals, replacements and evictAll, so the flag is
                // cleared however the drawable leaves the cache.
                if (oldValue instanceof CountingBitmapDrawable) {
                    ((CountingBitmapDrawable) oldValue).setCached(false);
                }
            }
        };
    }

    public static CacheUtils createDiskCache(CacheParams params) {
        return new CacheUtils(params);
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Each uniqueName gets its own folder under the app's internal cache directory.
        return new File(context.getCacheDir(), uniqueName);
    }

    /**
     * A key that is safe as a file name: the MD5 of the key in hex.
     */
    public static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte into 0..255 before formatting;
                // single-digit results are padded, e.g. 0x0a gives "0a", so the MD5 hex is always
                // 32 characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback when MD5 is unavailable; a negative hash gives a name that starts with '-'.
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * @return the drawable kept in memory under the key, or null
     */
    public BitmapDrawable get(String key) {
        // Memory only; a miss here does not fall back to disk.
        return key == null ? null : memoryCache.get(key);
    }

    /**
     * Reads the bitmap kept on disk under the key; call it off the UI thread.
     */
    public Bitmap getBitmap(String key) {
        synchronized (diskLock) {
            // The open happens here under diskLock, so the first disk read pays for creating the
            // directory.
            DiskLruCache cache = openDiskCache();
            if (cache == null || key == null) {
                return null;
            }
            InputStream in = null;
            try {
                DiskLruCache.Snapshot snapshot = cache.get(hashKeyForDisk(key));
                if (snapshot != null) {
                    in = snapshot.getInputStream(0);
                    // Returns null if the stored bytes cannot be decoded.
                    return BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                Logger.error(TAG, "getBitmap - " + e);
            } finally {
                closeQuietly(in);
            }
            return null;
        }
    }

    /**
     * Keeps the drawable in memory and its bitmap on disk, each only where the request allows.
     */
    public void put(String key, BitmapDrawable drawable, ImageRequest request) {
        // Without a bitmap there is nothing to size in memory or compress to disk, so the whole
        // call is skipped.
        if (key == null || drawable == null || drawable.getBitmap() == null) {
            return;
        }
        if (request.isCacheMemoryAvailable()) {
            if (drawable instanceof CountingBitmapDrawable) {
                ((CountingBitmapDrawable) drawable).setCached(true);
            }
            // A put under an existing key replaces the old drawable, which entryRemoved then marks
            // as no longer cached.
            memoryCache.put(key, drawable);
        }
        if (request.isCacheStorageAvailable()) {
            synchronized (diskLock) {
                DiskLruCache cache = openDiskCache();
                if (cache == null) {
                    return;
                }
                String diskKey = hashKeyForDisk(key);
                OutputStream out = null;
                DiskLruCache.Editor editor = null;
                try {
                    // Only the first bitmap written under a key is kept on disk; later puts for
                    // the same key leave the file alone.
                    if (cache.get(diskKey) == null) {
                        editor = cache.edit(diskKey);
                        // edit returns null while another edit of this key is open, and the disk
                        // write is then skipped.
                        if (editor != null) {
                            out = editor.newOutputStream(0);
                            boolean written = drawable.getBitmap().compress(params.compressFormat,
                                    COMPRESS_QUALITY, out);
                            // Closed before commit so that all compressed bytes reach the
                            // temporary file before it is renamed into place.
                            out.close();
                            if (written) {
                                editor.commit();
                            } else {
                                // A failed compress discards the temporary file, so no partial
                                // value becomes visible.
                                editor.abort();
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "put - " + e);
                    if (editor != null) {
                        editor.abort();
                    }
                } finally {
                    // Closes the stream again when an exception skipped the earlier close;
                    // failures here are ignored.
                    closeQuietly(out);
                }
            }
        }
    }

    public void flush() {
        synchronized (diskLock) {
            if (diskCache != null) {
                // Trims the disk files back to DISK_CACHE_SIZE, deleting the least recently used
                // ones first.
                diskCache.flush();
            }
        }
    }

    /**
     * Empties the memory cache and deletes the disk cache's files.
     */
    public void clear() {
        memoryCache.evictAll();
        synchronized (diskLock) {
            // Opens the cache if needed, so files left from an earlier session are deleted too.
            DiskLruCache cache = openDiskCache();
            if (cache != null) {
                cache.delete();
            }
            // The next disk call reopens the cache, which recreates the deleted directory.
            diskCache = null;
        }
    }

    /**
     * Lets go of the disk cache; a later disk read or write opens it again.
     */
    public void close() {
        synchronized (diskLock) {
            // flush takes diskLock again, which Java monitors allow from the same thread.
            flush();
            // DiskLruCache holds no open files between calls, so dropping the reference is all
            // that closing needs.
            diskCache = null;
        }
    }

    public void destroy() {
        // Deletes the disk files as well as the memory entries, rather than only releasing them.
        clear();
    }

    private DiskLruCache openDiskCache() {
        // A failed open leaves diskCache null, so every later disk call retries the open.
        if (diskCache == null) {
            try {
                diskCache = DiskLruCache.open(params.diskCacheDir, DISK_CACHE_SIZE);
            } catch (IOException e) {
                Logger.error(TAG, "cannot open disk cache - " + e);
            }
        }
        return diskCache;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
