/*
 * Keeps decoded Bitmaps in a map of soft references, keyed by strings built from a URL, file path
 * or resource id plus size limits, and fills views from that map or from fresh decodes. Lookups go
 * through getBitmapFromCacheByUrl, which drops entries whose bitmap was cleared or recycled;
 * stores go through cacheNetworkBitmap; both synchronize on the instance. On a miss, network
 * images hand the request to HttpDispatcher and return null. Resource and file images instead
 * decode on a new thread holding OB_LOCKED, then post the result through the caller's Handler to
 * setBitmapToView. initCache must run before any lookup, since it creates the map.
 */
package com.pingan.frame.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.pingan.frame.http.bitmap.HttpBitmapRequest;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

/***
 * 从网络、资源文件或本地文件获取图片，并使用软引用缓存到内存中
 */
public class BitmapManager {
	private final String TAG = "BitmapManager";

	/**
	 * Each background decode thread holds this lock for its whole decode, so resource and file
	 * decodes run one at a time.
	 */
	private final Object OB_LOCKED = new Object();
	/**
	 * Prefix for keys of images decoded from resource ids.
	 */
	private static final String CACHE_RESOURCE = "resource";

	/**
	 * Soft references let the garbage collector reclaim bitmaps under memory pressure, so every
	 * hit is checked again before use.
	 */
	private HashMap<String, SoftReference<Bitmap>> mBitmapCache;
	/**
	 * 6 * 1024 * 1024 = 6291456 bytes; initCache only logs it, and the map has no size bound.
	 */
	private final int DEFAULT_MEMORY_SIZE = 6 * 1024 * 1024;
	private final float DEFAULT_MEMORY_SIZE_PERCENT = (float) 1 / (float) 2;

	private BitmapManager() {
	}

	private static BitmapManager mInstance;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	private static BitmapManager getInstance() {
		if (mInstance == null) {
			mInstance = new BitmapManager();
		}
		return mInstance;
	}

	/**
	 * Sets up the temp root path and replaces the map with an empty one, so a second call drops
	 * every cached bitmap.
	 */
	public void initCache(Context context) {

		FileUtils.initTempRootPath(context);
		int memoryLength = DEFAULT_MEMORY_SIZE;
		AppLog.d(TAG, "httpFrame initCache 实际设置缓存大小M：6M   Bytes:" + memoryLength);

		mBitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * @param request
	 * @param context
	 * @return 内存中已缓存的图片，没有则返回空
	 */
	private android.graphics.Bitmap getBitmap(HttpBitmapRequest request, Context context) {
		// On a hit the cached bitmap is returned; on a miss only the network request is started
		// and this call returns null.
		Bitmap bitmap = null;
		String cacheUrl = request.getBitmapCacheUrl();
		if ((bitmap = getBitmapFromCacheByUrl(cacheUrl)) != null && !bitmap.isRecycled()) {
			AppLog.i(TAG, "httpFrame getBitmap  已经存在内存中  正在从内存中获取图片");
		} else {
			// 内存中没有，就从网络下载
			requestBitmap(request, context);
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Putting an existing key replaces its old reference.
	 */
	private synchronized void cacheNetworkBitmap(String networkUrl, final Bitmap bm) {
		if (bm != null && !bm.isRecycled()) {
			AppLog.i(TAG, "httpFrame cacheSoftReferenceBitmap 将"
					+ networkUrl + "缓存到内存当中  当前已缓存数:" + mBitmapCache.size() + "  height:" + bm.getHeight()
					+ "  width:" + bm.getWidth());
			mBitmapCache.put(networkUrl, new SoftReference<Bitmap>(bm));
		} else {
			AppLog.e(TAG, "httpFrame cacheNetworkBitmap 请不要缓存一个已经被释放资源的图片");
		}
	}

	private void requestBitmap(HttpBitmapRequest bitmapRequest, Context context) {
		// The context is not used here.
		HttpDispatcher.send(bitmapRequest);
	}

	/**
	 * 查询内存中是否已经缓存
	 * 
	 * @param networkUrl
	 * @return
	 */
	private synchronized Bitmap getBitmapFromCacheByUrl(String networkUrl) {
		// A null key always misses; an entry whose referent was cleared or recycled is removed so
		// later lookups skip it.
		if (networkUrl != null) {
			SoftReference<Bitmap> mSoftBitmap = mBitmapCache.get(networkUrl);
			if (mSoftBitmap != null) {
				Bitmap bitmap = mSoftBitmap.get();

				// 已被回收的图片从缓存中移除
				if (bitmap != null && !bitmap.isRecycled()) {
					return bitmap;
				}
				mBitmapCache.remove(networkUrl);
			}
		}
		return null;
	}

	/**
	 * 从内存缓存获取资源图片，没有则解码资源并缓存
	 * 
	 * @param context
	 * @param resource
	 * @return
	 */
	private Bitmap getBitmapByResource(Context context, int resource) {
		Bitmap bitmap;
		// Resource 42 gives key "resource42"; this full-size entry is separate from the sized keys
		// built below.
		String cacheUrl = CACHE_RESOURCE + resource;
		if ((bitmap = getBitmapFromCacheByUrl(cacheUrl)) != null && !bitmap.isRecycled()) {
			AppLog.i(TAG, "getBitmapByResource  从内存中获取资源文件");
		} else {
			// Decodes on the calling thread; a null result is returned as null and is not cached.
			Bitmap resourceBimmap = BitmapFactory.decodeResource(context.getResources(), resource);
			cacheNetworkBitmap(cacheUrl, resourceBimmap);
			bitmap = resourceBimmap;
		}
		return bitmap;
	}

	private void getBitmapByResource(final View view, final Context context, final Handler handler,
			final int resource, int maxWidth, int maxHeight, final boolean isNeedCache) {
		getBitmapByResource(view, context, handler, resource, maxWidth, maxHeight, isNeedCache, null, null);
	}

	/**
	 * 
	 * @param view
	 * @param context
	 * @param handler
	 * @param resource
	 * @param maxWidth
	 *            如果为0或者负数，则默认最大设置为宽：960
	 * @param maxHeight
	 *            如果为0或者负数，则默认最大设置为高：960
	 * @param isNeedCache
	 */
	private void getBitmapByResource(final View view, final Context context, final Handler handler,
			final int resource, final int maxWidth, final int maxHeight, final boolean isNeedCache,
			final ErrorCallback callback, final Object callbackObject) {
		Bitmap bitmap = null;
		// Key joins the id and both limits, e.g. id 42 with 200 and 300 gives "resource42200300",
		// so each size gets its own entry.
		final String cacheUrl = CACHE_RESOURCE + resource + maxWidth + maxHeight;
		if ((bitmap = getBitmapFromCacheByUrl(cacheUrl)) != null && !bitmap.isRecycled()) {
			AppLog.i(TAG, "getBitmapByResource  从内存中获取资源文件");
			// A hit is set on the view on the calling thread, without the handler.
			setBitmapToView(view, bitmap, callback, callbackObject);
			return;
		}
		new Thread() {
			public void run() {
				super.run();
				synchronized (OB_LOCKED) {
					try {
						Bitmap bm;
						// Both limits must be positive to be used; if either is 0 or negative,
						// both fall back to 960.
						if (maxWidth > 0 && maxHeight > 0) {
							bm = BitmapUtils.getBitmap(resource, context, maxWidth, maxHeight, null);
						} else {
							bm = BitmapUtils.getBitmap(resource, context, 960, 960, null);
						}
						if (isNeedCache && bm != null && !bm.isRecycled()) {
							// Same key as built above; with isNeedCache false the bitmap is only
							// shown.
							cacheNetworkBitmap(CACHE_RESOURCE + resource + maxWidth + maxHeight, bm);
						}
						// Posted through the handler because this runs on the worker thread.
						setBitmapToView(handler, view, bm, callback, callbackObject);
					} catch (Exception ex) {
						// The callback here runs on the worker thread, not through the handler.
						ex.printStackTrace();
						if(callback != null){
							callback.onError(callbackObject);
						}
					}
				}
			}
		}.start();

	}

	private void getBitmap(final View imageview, final Context context, final String imagePath, final Handler handler) {
		getBitmap(imageview, context, imagePath, handler, false, -1, -1);
	}

	private void getBitmap(View imageview, Context context, String imagePath, Handler handler, boolean isNeedCache) {
		getBitmap(imageview, context, imagePath, handler, isNeedCache, -1, -1);
	}

	/**
	 * 
	 * @param imageview
	 * @param context
	 * @param imagePath
	 * @param handler
	 * @param isNeedCache
	 * @param maxWidth
	 *            如果为0或者负数，则默认最大设置为宽：960
	 * @param maxHeight
	 *            如果为0或者负数，则默认最大设置为高：960
	 */
	private void getBitmap(final View imageview, final Context context, final String imagePath, final Handler handler,
			final boolean isNeedCache, final int maxWidth, final int maxHeight) {
		getBitmap(imageview, context, imagePath, handler, isNeedCache, maxWidth, maxHeight, null, null);
	}

	private void getBitmap(final View imageview, final Context context, final String imagePath, final Handler handler,
			final boolean isNeedCache, final int maxWidth, final int maxHeight, final ErrorCallback callback,
			final Object callbackObject) {
		Bitmap bitmap = null;
		// The shorter overloads pass -1, -1, so path "/sdcard/a.jpg" gives key "/sdcard/a.jpg-1-1"
		// and decodes at the 960 limit.
		String cacheUrl = imagePath + maxWidth + maxHeight;
		if ((bitmap = getBitmapFromCacheByUrl(cacheUrl)) != null && !bitmap.isRecycled()) {
			AppLog.i(TAG, "getBitmapByResource  从内存中获取资源文件");
			setBitmapToView(imageview, bitmap, callback, callbackObject);
			return;
		}
		new Thread() {
			public void run() {
				super.run();
				synchronized (OB_LOCKED) {
					try {
						Bitmap bm;
						if (maxWidth > 0 && maxHeight > 0) {
							bm = BitmapUtils.decodeFile(imagePath, maxWidth, maxHeight, null);
						} else {
							bm = BitmapUtils.decodeFile(imagePath, 960, 960, null);
						}

						// The angle is read from the file itself and applied after decoding; 0
						// leaves the bitmap as decoded.
						int degree = BitmapUtils.readPictureDegree(imagePath);
						// 把图片旋转为正的方向
						if (degree > 0) {
							bm = BitmapUtils.rotaingImageView(degree, bm);
						}

						if (isNeedCache && bm != null && !bm.isRecycled()) {
							// The rotated bitmap is cached, so later hits need no rotation.
							cacheNetworkBitmap(imagePath + maxWidth + maxHeight, bm);
						}
						setBitmapToView(handler, imageview, bm, callback, callbackObject);
					} catch (Exception ex) {
						ex.printStackTrace();
						if (callback != null) {
							callback.onError(callbackObject);
						}
					}
				}
			}
		}.start();
	}

	private Bitmap getSmallBitmapFromCache(Context context, String imageUrl, String styleName, Handler handler) {
		Bitmap smallBitmapFromMemory;

		// The same string serves as memory key and saved-file key: URL followed by style name.
		String xmlCacheUrl = imageUrl + styleName;

		if ((smallBitmapFromMemory = getBitmapFromCacheByUrl(xmlCacheUrl)) != null
				&& !smallBitmapFromMemory.isRecycled()) {
			AppLog.i(TAG, "getBitmapFromCache  从内存中获取资源文件");
		} else {
			// 获取 硬缓存图片
			String filePath = DownloadFileSaveUtil.loadPath(context, xmlCacheUrl);

			// With no saved file the result is null; a decoded file is returned but not added to
			// the memory map.
			if (filePath != null) {
				smallBitmapFromMemory = BitmapUtils.decodeFile(filePath, 960, 960, null);
			} else {
				smallBitmapFromMemory = null;
			}
		}
		return smallBitmapFromMemory;
	}

	public void removeCacheLocalBitmap(Context context, String downloadUrl) {

	}

	public void removeCacheLocalBitmap(Context context, List<String> downloadUrlList) {

	}

	/**
	 * 根据网络的图片地址，获取本地的图片，如何不存在则返回空
	 * 
	 * @param context
	 * @param url
	 * @param styleName
	 * @return
	 */
	private String getLocalPathByUrl(Context context, String url, String styleName) {
		DownloadFileSaveUtil.DownloadRecord fileSave = DownloadFileSaveUtil.load(context, url + styleName);
		// Only a record with status 100 yields its path; any other record gives null, the same as
		// no record.
		if (fileSave != null && fileSave.getStatus() == 100) {
			return fileSave.getPath();
		} else {
			return null;
		}
	}

	private String getLocalPathByUrl(Context context, String url) {
		// Empty style name, so the record key is the bare URL.
		return getLocalPathByUrl(context, url, "");
	}

	/**
	 * Receives the caller's callbackObject when a load fails or yields no usable bitmap; it may be
	 * called on a worker thread.
	 */
	public interface ErrorCallback {
		void onError(Object callbackObj);
	}

	

	/**
	 * 把图片设置到view上，图片不可用时回调错误
	 * 
	 * @param view
	 * @param bm
	 */
	private void setBitmapToView(final View view, final Bitmap bm, ErrorCallback callback, Object callbackObject) {
		// Reports an unusable bitmap through the callback.
		if (bm == null || bm.isRecycled()) {
			AppLog.e(TAG, "资源已经被释放  无法渲染view");
			if (callback != null) {
				callback.onError(callbackObject);
			}
		}
		// An ImageView gets the bitmap as its image; any other View gets it as a background
		// drawable.
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(bm);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(bm));
		}
	}

	/**
	 * handler 必须创建与UI主线程中，否则无法工作
	 * 
	 * @param handler
	 * @param view
	 * @param bm
	 * @param callback
	 * @param callbackObject
	 */
	private void setBitmapToView(final Handler handler, final View view, final Bitmap bm, final ErrorCallback callback,
			final Object callbackObject) {
		// The update runs on the handler's thread; exceptions there are printed and not passed to
		// the callback.
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					setBitmapToView(view, bm, callback, callbackObject);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

}
