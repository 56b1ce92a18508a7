/*
 * Loads bitmaps for LoadImage requests, trying its inherited disk cache first, then a local file
 * or a network download, and keeps results in a "thumbs" image cache that stores PNG and takes 5%
 * of memory. init builds one shared instance, and getInstance returns it, or null before init has
 * run. processBitmap runs on a background thread: it waits until the inherited disk cache has
 * finished starting, then tries processLocalCache, then processFileBitmap for file requests or
 * processUrlBitmap for requests that allow downloads. Files and downloads are first copied into
 * mHttpDiskCache under a hash of the source cache key and decoded back from that entry; if that
 * gives nothing, they are decoded directly. Values without a protocol are turned into download
 * URLs through the TokenCallback.
 */
package com.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.pingan.frame.http.HttpHelper;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.BitmapUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * 
 * PAImageFetcher
 * Image fetcher with its own "thumbs" memory and disk cache.
 * Download urls for images without a protocol are obtained through the TokenCallback.
 *
 */
public class PAImageFetcher extends ImageFetcher {
    private static final String TAG = "PAImageFetcher";
    /**
     * Shared instance created by init; it stays null until init is called.
     */
    private static PAImageFetcher mPAImageFetcher;
    
    private static final String IMAGE_HEAD_ICON_CACHE_DIR = "thumbs";
    
    //cache head image size 5% of program memory
    private static final float MEM_CACHE_SIZE_PERCENT = 0.05f;
    /**
     * Settings for the cache this fetcher registers in its constructor, stored under the "thumbs"
     * directory name.
     */
    private ImageCache.ImageCacheParams headIconCacheParams;
    
    /**
     * Used by getHttpUrl to turn values that have no protocol into download URLs.
     */
    private TokenCallback mTokenCallback;
    
    
    
    /**
     * @param context
     * @param callback supplies download urls
     */
    private PAImageFetcher(Context context, TokenCallback callback) {
       super(context);
       mTokenCallback = callback;
       
       //icon cache config
       headIconCacheParams = new ImageCache.ImageCacheParams(context, IMAGE_HEAD_ICON_CACHE_DIR);
       // PNG is lossless and keeps transparency; these settings are made before the params are
       // passed to addImageCache.
       headIconCacheParams.compressFormat = Bitmap.CompressFormat.PNG;
       headIconCacheParams.setMemCacheSizePercent(MEM_CACHE_SIZE_PERCENT);
       this.addImageCache(headIconCacheParams);
    }
    
    
    /**
     * Only the first call creates the instance; later calls keep the first context and callback.
     */
    public static void init(Context context, TokenCallback callback) {
        if (mPAImageFetcher == null) {
            mPAImageFetcher = new PAImageFetcher(context, callback);
        }
    }
    
    
    public static PAImageFetcher getInstance() {
        return mPAImageFetcher;
    }
    
    /**
     * @param url
     * @return path of the cached file, or null if it is not cached
     */
    public String getLocalPathByUrl(String url) {
        String localPath = null;
        if (!TextUtils.isEmpty(url) && mHttpDiskCache != null) {
            String keyHashCode = ImageCache.hashKeyForDisk(url);
            // Builds the path of value index 0 for the hashed key, the same index that the editors
            // and snapshots below write and read; only whether the file exists is checked.
            File file = new File(mHttpDiskCache.getDirectory(), keyHashCode + "." + 0);
            if (file != null && file.exists()) {
                localPath = file.getAbsolutePath();
            }
        }
        return localPath;
    }
    
    /**
     * Looks up the bitmap in the memory cache, then in the disk cache.
     * @param data
     * @return
     */
    public Bitmap getThumbsBitmap(LoadImage data) {
        Bitmap thumbsBitmap = null;
        // The memory lookup and the disk fallback both use getCacheKey, while the http disk-cache
        // paths in this class hash getSourceCacheKey instead.
        BitmapDrawable cacheBitmap = mImageCache.getBitmapFromMemCache(data.getCacheKey());
        if (cacheBitmap != null){
            thumbsBitmap = cacheBitmap.getBitmap();
        } else {
            thumbsBitmap = mImageCache.getBitmapFromDiskCache(data.getCacheKey());
            if (thumbsBitmap != null) {
                // A disk hit is added to the memory cache, wrapped in a RecyclingBitmapDrawable,
                // so the next call finds it in memory.
                mImageCache.addBitmapToMemCache(data.getCacheKey(), new RecyclingBitmapDrawable(mResources, thumbsBitmap));
            }
        }
        return thumbsBitmap;
    }

    /**
     * The main process method, which will be called by the ImageWorker in the AsyncTask background
     * thread.
     * 
     * @param data The data to load the bitmap from
     * @return The loaded and resized bitmap
     */
    @Override
    protected Bitmap processBitmap(final LoadImage data, Callback callback) {
        // this method is run in an async task context
        
        // Wait here while the disk cache is still being initialized
        synchronized (mHttpDiskCacheLock) {
            // The loop checks the flag again after each wakeup; an interrupt is swallowed and the
            // wait goes on. The whole load then runs inside this lock, so loads and
            // addCacheToStorage run one at a time.
            while (mHttpDiskCacheStarting) {
                try {
                    mHttpDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            
            ///////////////
            // step1: get from sdcard cache
            ///////////////
            AppLog.d(TAG, "imagecache manager 正在从大图缓存中获取图片");
            Bitmap bitmap = processLocalCache(data);
            // A recycled bitmap counts as a miss, the same as a null one.
            if (bitmap == null || bitmap.isRecycled()) {
                AppLog.d(TAG, "imagecache manager 大图缓存中获取图片失败");
                
                ///////////////
                // step2: get from files
                ///////////////           
                if (data instanceof LoadImageFile) {
                    // File requests are checked before the download flag, so a LoadImageFile never
                    // goes to the network.
                    bitmap = processFileBitmap((LoadImageFile) data);
                ///////////////
                // step3: get from url
                ///////////////
                } else if (data.isDownloadAvailable()) {
                    // Any request that is not a file request but allows downloads is cast to
                    // LoadImageUrl here.
                    bitmap = processUrlBitmap((LoadImageUrl) data, callback);
                } else {
                    AppLog.d(TAG, "imagecache manager 获取网络图片失败，未开启网络下载");
                }
            } else {
                AppLog.d(TAG, "imagecache manager 大图缓存中获取图片成功");
            }
            return bitmap;
        }
    }
    
    
    /**
     * get bitmap from sdcard cache
     * @param data
     * @return
     */
    private Bitmap processLocalCache(LoadImage data) {
        // Returns null when there is no disk cache, when no entry exists for the key, or when any
        // exception is thrown while reading.
        if (mHttpDiskCache != null) {
            FileInputStream fileInputStream = null;
            FileDescriptor fileDescriptor = null;

            try {
                final DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(ImageCache.hashKeyForDisk(data
                        .getSourceCacheKey()));
                if (snapshot != null) {
                    // The snapshot stream is cast to FileInputStream to get a descriptor, which is
                    // then decoded at the requested width and height; the finally block closes the
                    // stream only after decoding.
                    fileInputStream = (FileInputStream) snapshot.getInputStream(0);
                    fileDescriptor = fileInputStream.getFD();
                    
                    AppLog.d(TAG, " SDCARD 缓存中取中获取图片成功");
                    return decodeSampledBitmapFromDescriptor(fileDescriptor, data.getWidth(), data.getHeight(),
                            getImageCache());
                }
            } catch (Exception e) {
                AppLog.e(TAG, "httpFrame processLocalCache  获取缓存出错");
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return null;
    }
    
    
    /**
     * get bitmap by file path
     * @param data
     * @return
     */
    private Bitmap processFileBitmap(LoadImageFile data) {
        String localPath = data.getLocalPath();
        AppLog.d(TAG, "imagecache manager 正在从本地获取图片  localPath：" + localPath);
        File localFile = new File(localPath);
        Bitmap bitmap = null;
        // A path that is missing or names a directory gives null.
        if (localFile.isFile()) {
            // Copying the file into the disk cache is tried first; if that gives no bitmap, the
            // file itself is decoded.
            bitmap = saveFileBimtapToCache(data, localFile);
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = getFileBitmap(data, localFile);
            }
            
            //fix mobile's photo rotaing problem
            int degree = BitmapUtils.readPictureDegree(localPath);
            if (degree > 0) {
                bitmap = BitmapUtils.rotaingImageView(degree, bitmap);  
            }
        }
        return bitmap;
    }
    
    /**
     *  save image to sdcard cache
     * @param data
     * @param localFile
     * @return
     */
    private Bitmap saveFileBimtapToCache(LoadImageFile data, File localFile) {
        FileInputStream fileInputStream = null;
        FileDescriptor fileDescriptor = null;
        try {
            // Copy the file into the disk cache
            final String keyHashCode = ImageCache.hashKeyForDisk(data.getSourceCacheKey());
            // When cache storage is not available, this returns null and the caller falls back to
            // getFileBitmap.
            if(data.isCacheStoregeAvailable()) {
	            // outputSteam将写入本地
	            DiskLruCache.Editor editor = mHttpDiskCache.edit(keyHashCode);
	            if (editor != null) {
	                // The entry is committed only if the whole file was copied; otherwise it is
	                // aborted so a partial copy never becomes a cache entry.
	                if(fileToStream(localFile, editor.newOutputStream(0))) {
	                    editor.commit();
	                } else {
	                    editor.abort();
	                }
	            }
	    
	            // This reads the entry even when edit returned null. If no entry exists, the
	            // dereference throws, the catch logs it and null is returned.
	            final DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(keyHashCode);
	            fileInputStream = (FileInputStream) snapshot.getInputStream(0);
	            fileDescriptor = fileInputStream.getFD(); 
	            return decodeSampledBitmapFromDescriptor(fileDescriptor, data.getWidth(), data.getHeight(),
	                    getImageCache());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "httpFrame saveFileBimtapToCache  获取本地图片出错");
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
    
    /**
     *  create bitmap by file descriptor
     * @param data
     * @param localFile
     * @return
     */
    private Bitmap getFileBitmap(LoadImageFile data, File localFile) {
        FileInputStream fileInputStream = null;
        FileDescriptor fileDescriptor = null;
        
        try {
            // Decodes straight from the original file, with the same sampling to the requested
            // size as the cache paths use.
            fileInputStream = new FileInputStream(localFile);
            fileDescriptor = fileInputStream.getFD();

            return decodeSampledBitmapFromDescriptor(fileDescriptor, data.getWidth(), data.getHeight(),
                    getImageCache());
        } catch (Exception e) {
            AppLog.e(TAG, "httpFrame processLocalCache  获取本地图片出错");
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    
    /**
     *  get image by url,type jpg png gif and so on
     * @param data
     * @return
     */
    private Bitmap processUrlBitmap(LoadImageUrl data, Callback callback) {
        String httpUrl = getHttpUrl(data);
        AppLog.d(TAG, "imagecache manager 正在获取网络图片  url:" + httpUrl);
        Bitmap bitmap = null;
        // If no URL can be worked out, nothing is downloaded and null is returned.
        if (httpUrl != null) {
            try {
                bitmap = saveUrlBitmapToCache(data, httpUrl, callback);
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = getUrlBitmap(data, httpUrl);
                }
            } catch (Throwable e) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    
    /**
     *  save bitmap to sdcard cache
     * @param data
     * @param url
     * @param callback
     * @return
     */
    private Bitmap saveUrlBitmapToCache(LoadImageUrl data, String url, Callback callback) throws SocketTimeoutException {
        FileInputStream fileInputStream = null;
        FileDescriptor fileDescriptor = null;
        //images with a style are not cached
        if (!TextUtils.isEmpty(data.getStyle())){
            return null;
        } else {
            
            try {
                // Download a bitmap, write it to a file
                final String keyHashCode = ImageCache.hashKeyForDisk(data.getSourceCacheKey());
                // outputSteam将写入本地
                DiskLruCache.Editor editor = mHttpDiskCache.edit(keyHashCode);
                if (editor != null) {
                    // The download streams into the cache entry; it is committed only on success
                    // and aborted otherwise, so failed downloads leave no entry.
                    if (downloadUrlToStream(url, editor.newOutputStream(0), data, callback)) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                }
    
                final DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(keyHashCode);
                fileInputStream = (FileInputStream) snapshot.getInputStream(0);
                fileDescriptor = fileInputStream.getFD();
                return decodeSampledBitmapFromDescriptor(fileDescriptor, data.getWidth(), data.getHeight(),
                        getImageCache());
            } catch (SocketTimeoutException e) {
                // A timeout is thrown on to processUrlBitmap, which then gives up rather than
                // trying a second download.
                throw e;
            } catch (Exception e) {
                AppLog.e(TAG, "httpFrame saveFileBimtapToCache  获取本地图片出错");
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return null;
    }
    
    
    /**
     *  save image to sdcard cache 
     * @param url   cache url
     * @param localFile local image file
     */
    public void addCacheToStorage(String url, File localFile) {
        // Wait here if cache is not initialized yet
        synchronized (mHttpDiskCacheLock) {
            
            // Waits for the disk cache to finish starting, just as processBitmap does, so the copy
            // is not skipped because mHttpDiskCache is still null.
            while (mHttpDiskCacheStarting) {
                try {
                    mHttpDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            
            if (mHttpDiskCache != null && localFile.isFile()) {
                OutputStream out = null;
                try {
                    // The key is hashed from the given url, so a later load finds this entry when
                    // its source cache key equals that url.
                    final String cacheKey = ImageCache.hashKeyForDisk(url);
                    // if cache exit, shut down stream
                    final DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(cacheKey);
                    if (snapshot != null) {
                        // An existing entry is left as it is; its stream is closed only to release
                        // the snapshot.
                        snapshot.getInputStream(0).close();
                    } else {
                        DiskLruCache.Editor editor = mHttpDiskCache.edit(cacheKey);
                        if (editor != null) {
                            if(fileToStream(localFile, editor.newOutputStream(0))) {
                                editor.commit();
                            } else {
                                editor.abort();
                            }
                        }
                    }
                    // Returning here skips the error logging.
                    return;
                } catch (final IOException e) {
                    AppLog.e(TAG, "httpFrame addBitmapToCache - " + e);
                } catch (Exception e) {
                    AppLog.e(TAG, "httpFrame addBitmapToCache - " + e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }

    }
    
    
    /**
     *  download image by http url generate a Bitmap
     * @param data
     * @param urlString http url
     * @return loead image bitmap
     */
    private Bitmap getUrlBitmap(LoadImageUrl data, String urlString) {
        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            
            in = urlConnection.getInputStream();
            // Decodes at full size with no sampling, unlike the cache paths; BitmapFactory returns
            // null if the stream cannot be decoded.
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap;
        } catch (final IOException e) {
            AppLog.e(TAG, "httpframe  getUrlBitmap 写入缓存到硬盘失败");
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                }
            }
        }
        return null;
    }
    
    /**
     * obtain image download utl
     * @param data
     * @return
     */
    private String getHttpUrl(LoadImageUrl data) {
        String url = data.getUrl();
        String style = data.getStyle();
        String httpUrl = null;
        // URLs that already have a protocol are used as they are, with a non-empty style added as
        // one more path segment after a "/".
        if(HttpHelper.hasProtocol(url)){
        	if(style!=null&&style.length()>0)
                httpUrl = url + "/" + style;
            else
                httpUrl = url;
        }else{
            // Other values are passed to the callback together with the style. A non-null result
            // is URL-decoded before use; a null result leaves httpUrl null, and no download
            // happens.
            String u = mTokenCallback.getDownloadUrl(url, style);
            if(u != null)
                httpUrl = URLDecoder.decode(u);
        }
        return httpUrl;
    }
    
}
