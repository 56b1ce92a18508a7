/*
 * Keeps original image files, downloaded or copied from local files, in a disk cache and decodes
 * them at a requested size. The constructor opens that cache on the shared task executor. Under
 * pauseLock it then clears pauseWork and wakes waiting threads once the attempt is over, whether
 * it succeeded or not. Entries are written by handing an output stream to writeFileToCache or
 * downloadToCache, which both copy through copy() and close the stream. decodeFileDescriptor turns
 * a cached file into a bitmap no smaller than requested.
 */
package com.android.bitmapfun.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.android.bitmapfun.util.DiskLruCache;
import com.pingan.frame.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * The fetching half of the image cache. It keeps the original image files (downloads and copied
 * local files) in a disk cache of their own, the "http" cache dir, and decodes them at the size a
 * request asks for. The cache opens on a worker thread; until it is open pauseWork is true and
 * fetches wait on pauseLock.
 */
public abstract class BitmapWorker extends ImageWorker {
    private static final String TAG = "BitmapWorker";
    /**
     * Byte limit passed to DiskLruCache.open; 10 * 1024 * 1024 is 10 MB of original files.
     */
    private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024;
    /**
     * Used for both the connect and the read timeout, in milliseconds (15 s).
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000;
    /**
     * Chunk size of copy(); each read of up to 8 KB triggers one progress callback.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    /** The cache of original image files; null when it could not be opened. */
    protected DiskLruCache imageCache;
    protected final Object pauseLock = new Object();
    /**
     * Starts true so any fetch that checks it before the background open finishes will wait; in
     * the code shown, only the open task in the constructor sets it to false.
     */
    protected boolean pauseWork = true;

    protected BitmapWorker(Context context) {
        super(context);
        // Resolved on the calling thread, so only the open itself runs in the background.
        final File dir = CacheUtils.getDiskCacheDir(context, "http");
        CustomAsyncTask.DEFAULT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Holding pauseLock across the open means imageCache is assigned before any waiter
                // can see pauseWork become false.
                synchronized (pauseLock) {
                    try {
                        imageCache = DiskLruCache.open(dir, HTTP_CACHE_SIZE);
                    } catch (IOException e) {
                        Logger.error(TAG, "cannot open http cache - " + e);
                    }
                    // Cleared even when the open failed, so waiters are released and find
                    // imageCache null instead of blocking forever.
                    pauseWork = false;
                    pauseLock.notifyAll();
                }
            }
        });
    }

    /**
     * Decodes the image of the descriptor, scaled down by a power of two while it stays at least
     * reqWidth x reqHeight.
     */
    protected Bitmap decodeFileDescriptor(FileDescriptor fd, int reqWidth, int reqHeight, CacheUtils cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options.outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        // Example: a 2000x1500 image asked for at 400x300 tries 2 (1000x750 fits), then 4 (500x375
        // fits), then 8 (250 is below 400), so sampleSize stays 4.
        int sampleSize = 1;
        // A zero or negative requested size skips scaling and decodes at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * Copies the file into the stream and closes it.
     *
     * @return whether the whole file was copied
     */
    protected boolean writeFileToCache(File file, OutputStream out) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            copy(in, out, null, null);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "writeFileToCache - " + e);
            return false;
        } finally {
            closeQuietly(in);
            // The output stream is closed on success and failure alike, so the caller must not
            // write to it again.
            closeQuietly(out);
        }
    }

    /**
     * Downloads the url into the stream and closes it, telling the listener the bytes read so far.
     *
     * @return whether the whole image was downloaded
     * @throws SocketTimeoutException when the server does not answer in time
     */
    protected boolean downloadToCache(String url, OutputStream out, UrlImageRequest request,
            ImageWorker.LoadListener listener) throws SocketTimeoutException {
        // Done before the connection is opened, so the keep-alive setting applies to it.
        prepareNetwork();
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
            copy(in, out, request, listener);
            return true;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            Logger.error(TAG, "downloadToCache " + url + " - " + e);
            return false;
        } finally {
            // The finally block also runs for a rethrown timeout, so the connection and both
            // streams are released in every case.
            if (connection != null) {
                connection.disconnect();
            }
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Before Froyo, reusing a kept-alive HttpURLConnection could break the next request, so
     * keep-alive is switched off there.
     */
    protected void prepareNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // This is a process-wide system property, so it applies to every connection the app
            // opens, not only to this worker.
            System.setProperty("http.keepAlive", "false");
        }
    }

    private void copy(InputStream in, OutputStream out, UrlImageRequest request,
            ImageWorker.LoadListener listener) throws IOException {
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        long total = 0;
        int count;
        // Reads until the end of the stream; a read may return fewer than 8 KB, so only count
        // bytes are written.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
            if (listener != null) {
                // Reports the running total, not the chunk size: two full reads report 8192 and
                // then 16384.
                listener.onLoadProgress(request, total);
            }
        }
    }

    /**
     * Swallows close failures so that cleanup in finally blocks never masks the result of the
     * copy.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
