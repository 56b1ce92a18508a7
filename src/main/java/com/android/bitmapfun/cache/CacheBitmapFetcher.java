/*
 * Produces bitmaps for image requests on a worker thread, first from the disk cache and then from
 * a local file or a network URL. Fetched bytes are written into the disk cache and decoded back
 * from it at the requested size. One shared instance is built by init, and getInstance returns
 * null until init has run. Fetches and addBitmapToCache first wait on pauseLock while pauseWork is
 * set, and only then use the imageCache inherited from BitmapWorker. Disk keys are hashes of the
 * request source, or of the given URL in addBitmapToCache.
 */
package com.android.bitmapfun.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.bitmapfun.cache.CacheUtils.CacheParams;
import com.android.bitmapfun.util.DiskLruCache.Editor;
import com.android.bitmapfun.util.DiskLruCache.Snapshot;
import com.pingan.frame.callback.UploadTokenProvider;
import com.pingan.frame.http.HttpUtils;
import com.pingan.frame.util.BitmapUtils;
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
import java.net.URLDecoder;

/**
 * 拉取远程图片的工作类
 */
public class CacheBitmapFetcher extends BitmapWorker {
	// 单例获取实例
	private static CacheBitmapFetcher instance;

	/**
	 * Settings for the disk and memory cache: the name "thumbs", PNG compression and 5% of memory,
	 * applied once in the constructor.
	 */
	private CacheParams thumbCacheParams;
	/**
	 * Used only by buildUrl, to turn a URL without a protocol, plus its style, into a full URL; a
	 * null answer means the image is not fetched.
	 */
	private UploadTokenProvider listener;

	protected CacheBitmapFetcher(Context argContext,
			UploadTokenProvider argListener) {
		super(argContext);
		this.listener = argListener;
		thumbCacheParams = new CacheParams(argContext, "thumbs"); // 缩略图带缓存
		thumbCacheParams.compressFormat = Bitmap.CompressFormat.PNG;
		thumbCacheParams.setMemCacheSizePercent(0.05f); // 5%的内存大小作为缓存
		// The cache must be opened after the params are filled in, so that it uses PNG and the 5%
		// memory size.
		this.initCache(thumbCacheParams);
	}
	
	/**
	 * 初始化图片缓存类
	 * @param argContext
	 */
	public static void init(Context argContext,
			UploadTokenProvider argListener) {
		// Later calls keep the first instance, along with its context and token provider.
		if (instance == null) {
			instance = new CacheBitmapFetcher(argContext, argListener);
		}
	}

	public static CacheBitmapFetcher getInstance() {
		return instance;
	}

	@Override
	protected Bitmap processBitmap(ImageRequest argRequest,
			ImageWorker.LoadListener argListener) { // 子线程运行
		// pauseLock is held only while waiting for the cache to open, so fetches run side by
		// side. An interrupt does not end the wait; the loop checks pauseWork again.
		synchronized (pauseLock) {
			// An interrupt does not end the wait, because the loop checks pauseWork again and
			// waits again while it is still set.
			while (pauseWork) {
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		Bitmap bitmap = null;
		// First try the disk cache
		// 首先尝试从磁盘加载图片
		Logger.d("PAImageFetcher", "imagecache manager 正在从大图缓存中获取图片");
		// A disk hit ends the work here. A null or recycled result counts as a miss.
		bitmap = loadFromDiskCache(argRequest);
		if (bitmap == null || bitmap.isRecycled()) { // Not found in disk
														// cache
			Logger.d("PAImageFetcher", "imagecache manager 大图缓存中获取图片失败");
			// A file request is always read locally. Other requests are cast to UrlImageRequest
			// only when isCacheEnabled is true; otherwise the result stays null.
			if (argRequest instanceof FileImageRequest) {
				bitmap = loadLocalFile((FileImageRequest) argRequest);
			} else if (argRequest.isCacheEnabled()) { // 需要从网络下载图片
				bitmap = loadNetworkBitmap(
						(UrlImageRequest) argRequest, argListener);
			} else {
				Logger.d("PAImageFetcher", "imagecache manager 获取网络图片失败，未开启网络下载");
			}
		} else {
			Logger.d("PAImageFetcher", "imagecache manager 大图缓存中获取图片成功");
		}
		return bitmap;
	}

	/**
	 * Fetch the image past Uri from the disk cache
	 */
	private Bitmap loadFromDiskCache(ImageRequest argRequest) { // 子线程中运行
		FileInputStream fileInputStream = null;
		if (imageCache != null) { // 磁盘缓存可用时
			try {
				// Any failure, including a cast or decode error, is logged and gives null, so the
				// caller moves on to the file or the network.
				final String key = CacheUtils.hashKeyForDisk(argRequest.getSource());
				Snapshot snapshot; // 快照
				snapshot = imageCache.get(key);
				if (snapshot != null) {// 如果图片缓存已经存在，则取出缓存的图片资源
					// The stream is cast so that its descriptor can be decoded directly at the
					// requested width and height.
					fileInputStream = (FileInputStream) snapshot
							.getInputStream(0);
					FileDescriptor fileDescriptor = fileInputStream.getFD();
					Logger.d("PAImageFetcher", " SDCARD 缓存中取中获取图片成功");
					return decodeFileDescriptor(fileDescriptor,
							argRequest.getWidth(), argRequest.getHeight(),
							getImageCache());

				}
			} catch (Exception e) {
				Logger.error("PAImageFetcher", "httpFrame processLocalCache  获取缓存出错");
				e.printStackTrace();
			} finally {
				// This runs on the return path as well, after decoding has read from the
				// descriptor.
				if (fileInputStream != null) { // 关闭文件流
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
	 * 读取本地文件（相册、相机照片）
	 * 
	 * @param argRequest
	 */
	private Bitmap loadLocalFile(FileImageRequest argRequest) { // 在子线程中运行
		String filePath = argRequest.getFilePath();
		Logger.d("PAImageFetcher", "imagecache manager 正在从本地获取图片  localPath："
				+ filePath);
		File file = new File(filePath);
		Bitmap result = null;
		// A path that is not a regular file, such as a missing file or a directory, gives null
		// with no rotation.
		if (file.isFile()) {
			result = decodeFromFile(argRequest, file);
			if (result == null || result.isRecycled()) { // 如果快照出错了或者获取不到
				// Used when cache storage is unavailable or when the copy in the cache could not
				// be decoded; this reads the file directly without caching it.
				result = decodeFileFallback(argRequest, file);
			}
			// 按照片的EXIF方向旋转图片
			int orientation = BitmapUtils.getExifRotation(filePath);
			// The rotation is applied to whichever decode succeeded, so the image appears upright.
			if (orientation > 0) {
				result = BitmapUtils.rotateBitmap(orientation, result);
			}
		}
		return result;
	}

	private Bitmap decodeFromFile(FileImageRequest argRequest, File localFile) {
		FileInputStream fileInputStream = null;
		Bitmap result = null;
		try {
			String cacheKey = CacheUtils.hashKeyForDisk(argRequest.getSource());
			// When storage is unavailable, nothing is decoded here and the caller falls back to
			// decodeFileDescriptor on the file itself.
			if (argRequest.isCacheStorageAvailable()) {
				// When no editor is returned, the copy is skipped and the existing entry is read
				// instead.
				Editor editor = imageCache.edit(cacheKey);
				if (editor != null) {
					if (writeFileToCache(localFile,
								editor.newOutputStream(0))) {
						editor.commit();
					} else {
						editor.abort();
					}
				}
				// If no entry exists under the key, get gives null and the resulting exception is
				// caught, so the result stays null.
				fileInputStream = (FileInputStream) imageCache.get(cacheKey)
						.getInputStream(0);
				FileDescriptor fileDescriptor = fileInputStream.getFD();
				result = decodeFileDescriptor(fileDescriptor,
						argRequest.getWidth(), argRequest.getHeight(),
						getImageCache()); // 获取缩略图

			}
		} catch (Exception e) {
			Logger.error("PAImageFetcher",
					"httpFrame saveFileBimtapToCache  获取本地图片出错");
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) { // 关闭文件流
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return result;

	}

	/**
	 * 直接从本地文件加载图片，不做缓存
	 * 
	 * @param argRequest
	 * @param localFile
	 */
	private Bitmap decodeFileFallback(FileImageRequest argRequest,
			File localFile) {
		FileInputStream fileInputStream = null;
		Bitmap result = null;
		try {
			fileInputStream = new FileInputStream(localFile); // 文件输入流
			final FileDescriptor fileDescriptor = fileInputStream.getFD();
			result = decodeFileDescriptor(fileDescriptor, argRequest.getWidth(),
					argRequest.getHeight(), getImageCache());
		} catch (Exception e) {
			Logger.error("PAImageFetcher",
					"httpFrame processLocalCache  获取本地图片出错");
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) { // 关闭文件流
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return result;

	}

	/**
	 * Load an image specified by the url from the net, and add the image to
	 * cache
	 */
	private Bitmap loadNetworkBitmap(UrlImageRequest argRequest,
			ImageWorker.LoadListener argListener) {
		// A null URL, which happens when the token provider gave nothing, skips every fetch.
		String url = buildUrl(argRequest); // 构建最终的网络图片url
		Logger.d("PAImageFetcher", "imagecache manager 正在获取网络图片  url:" + url);
		Bitmap result = null;
		if (url != null) {
			try {
				// Only requests without a style use the disk cache; styled requests reach
				// downloadBitmap directly.
				result = loadUrlFromDiskCache(argRequest, url, argListener); // 从磁盘加载url
				if (result == null || result.isRecycled()) {
					result = downloadBitmap(argRequest, url);
				}
			} catch (Throwable e) {
				// 从网络下载失败
				return null;
			}
		}
		return result;
	}

	/**
	 * 下载网络图片写入磁盘缓存，再从磁盘缓存解码
	 * 
	 * @param argRequest
	 * @param argUrl
	 * @param argListener
	 * @throws SocketTimeoutException
	 */
	private Bitmap loadUrlFromDiskCache(UrlImageRequest argRequest,
			String argUrl, ImageWorker.LoadListener argListener)
			throws SocketTimeoutException {
		FileInputStream fileInputStream = null;
		Bitmap result = null;
		// The key is hashed from the source alone; with a non-empty style, this returns null.
		if (TextUtils.isEmpty(argRequest.getStyle())) {
			try {
				String cacheKey = CacheUtils.hashKeyForDisk(argRequest
						.getSource());
				Editor editor = imageCache.edit(cacheKey);
				if (editor != null) {
					// The download is written into the editor's stream. Commit publishes the
					// entry, and abort discards a partial one.
					if (downloadToCache(argUrl, // 获取url超时异常
							editor.newOutputStream(0), argRequest, argListener)) {
						editor.commit();
					} else {
						editor.abort();
					}
				}
				fileInputStream = (FileInputStream) imageCache.get(cacheKey)
						.getInputStream(0);
				FileDescriptor fileDescriptor = fileInputStream.getFD();
				result = decodeFileDescriptor(fileDescriptor,
						argRequest.getWidth(), argRequest.getHeight(),
						getImageCache()); // 获取缩略图
			} catch (SocketTimeoutException e) {
				// The timeout is rethrown so that loadNetworkBitmap stops instead of downloading a
				// second time; other errors are logged and give null.
				throw e;
			} catch (Exception e) {
				Logger.error("PAImageFetcher",
						"httpFrame saveFileBimtapToCache  获取本地图片出错");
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
		return result;
	}

	/**
	 * 添加图片到BitmapFun的缓存中
	 * 
	 * @param argUrl
	 * @param argFile
	 */
	public void addBitmapToCache(String argUrl, File argFile) {
		// Same pause wait as processBitmap, so that nothing is written while the cache is paused.
		synchronized (pauseLock) {
			while (true) {
				if (!pauseWork) {// 不需要暂停时跳出
					break;
				}
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// Does nothing when the cache is not open or the path is not a regular file.
		if (imageCache != null && argFile.isFile()) {
			Snapshot snapshot;
			String cacheKey = CacheUtils.hashKeyForDisk(argUrl);
			OutputStream out = null;
			try {
				snapshot = imageCache.get(cacheKey); // 获取快照
				// Only a key with no entry is written; an existing entry is kept unchanged.
				if (snapshot == null) {
					final Editor editor = imageCache.edit(cacheKey);
					if (editor != null) {
						if (writeFileToCache(argFile,
								editor.newOutputStream(0))) {
							editor.commit();
						} else {
							editor.abort();
						}
					}
				} else {

					// The snapshot's stream is closed so that the entry found is not left open.
					snapshot.getInputStream(0).close();
				}
			} catch (final IOException e) {
				Logger.error("PAImageFetcher",
						"httpFrame addBitmapToCache - " + e);
			} catch (Exception e) {
				Logger.error("PAImageFetcher",
						"httpFrame addBitmapToCache - " + e);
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

	private Bitmap downloadBitmap(UrlImageRequest argRequest, String argUrl) { // 在子线程中进行操作
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		Bitmap result = null;
		// Called before the connection is opened.
		prepareNetwork();
		try {
			final URL url = new URL(argUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = urlConnection.getInputStream();
			// Decodes the full image from the stream, with no resizing to the request's width and
			// height, and does not store it in the cache.
			result = BitmapFactory.decodeStream(in);
		} catch (final IOException e) {
			Logger.error("PAImageFetcher", "httpframe  getUrlBitmap 写入缓存到硬盘失败");
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	private String buildUrl(UrlImageRequest argRequest) {
		String result = argRequest.getUrl();
		final String style = argRequest.getStyle(); // 图片样式
		if (HttpUtils.hasProtocol(result)) { // 如果已经带了图片协议头的，认为是全图片URL
			if (style != null && style.length() > 0) {
				result = result + "/" + style;
			}
		} else {
			String tempResult = listener.uploadToken(result, style);
			if (tempResult != null) {
				// The provider's answer is URL-decoded using the single-argument form, which
				// relies on the platform's default charset.
				result = URLDecoder.decode(tempResult);
			} else {
				result = null;
			}
		}
		return result;
	}
}
