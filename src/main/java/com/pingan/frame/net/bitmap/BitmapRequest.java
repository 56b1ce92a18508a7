/*
 * Downloads an image through the parent download flow and returns it as a decoded Bitmap in a
 * BitmapResult. getCachedResponse first looks for a locally recorded file under cacheKey, then
 * under the download URL. It decodes that file to the requested width and height, or to 960 by 960
 * by default. When the file was found only under the URL and saveDir is set, a copy is saved into
 * saveDir. If no usable local image exists, the parent sets the request URL for a network fetch.
 * Downloaded files and in-memory bytes are decoded the same way, and every copy that is saved is
 * recorded under cacheKey.
 */
package com.pingan.frame.net.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pingan.frame.callback.UploadTokenProvider;
import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;
import com.pingan.frame.net.download.DownloadRequest;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtils;
import com.pingan.frame.util.Logger;
import com.pingan.frame.util.StreamUtil;

/**
 * HTTP图片请求对象的实现类。
 */
public class BitmapRequest extends DownloadRequest {

	/**
	 * 需要生成图片的宽度。
	 */
	private int width;

	/**
	 * 需要生成图片的高度。
	 */
	private int height;

	/**
	 * 生成图片的像素编码。
	 */
	private Bitmap.Config config;

	/**
	 * All arguments are null, so downloadUrl and saveDir become "", cacheKey is "", and context is null.
	 */
	protected BitmapRequest() {
		super(null, null, null, null);
	}

	public BitmapRequest(Context context, String url, String saveDir, UploadTokenProvider tokenProvider) {
		super(context, url, saveDir, tokenProvider);
	}

	@Override
	public BaseHttpResponse getCachedResponse() throws Exception {
		// A miss under cacheKey is retried with the download URL as the key, and a hit found that
		// way is marked as the big image.
		String mFilePath = DownloadFileSaveUtil.loadPath(context, cacheKey);
		boolean isBigImage = false;
		if (TextUtils.isEmpty(mFilePath)) {
			mFilePath = DownloadFileSaveUtil.loadPath(context, getDownloadUrl());
			Logger.d("HttpBitmapRequest",
					"httpFrame  threadName:" + Thread.currentThread().getName() + " 拿不到缩略图"
							+ "  尝试获取大图" + "  filePath:" + mFilePath);

			isBigImage = true;
		}

		try {
			Bitmap bitmap = null;
			if (!TextUtils.isEmpty(mFilePath)) {
				// Both dimensions must be positive to be used; if either is zero or negative, 960
				// and 960 are passed instead.
				if (this.height > 0 && this.width > 0) {
					bitmap = BitmapUtils.decodeFile(mFilePath, this.width, this.height, this.config);
				} else {
					bitmap = BitmapUtils.decodeFile(mFilePath, 960, 960, this.config);
				}

				// A null or recycled bitmap counts as no local hit, and control falls to the
				// download checks below.
				if (bitmap == null || bitmap.isRecycled()) {
					// nothing to do
				} else {
					if (isBigImage) {
						if (!StreamUtil.isEmpty(getSaveDir())) {
							String fileExtensionName = FileUtils.getFileExtension(mFilePath);
							// The re-saved copy is recorded under cacheKey, and its path replaces
							// the original one in the result only when saving succeeded.
							String saveFilePath = saveBitmap(fileExtensionName, bitmap, 10086, 10086);
							if (!StreamUtil.isEmpty(saveFilePath)) {
								mFilePath = saveFilePath;
							}
						}
					}
					Logger.d("HttpBitmapRequest",
							"httpFrame  threadName:"
									+ Thread.currentThread().getName()
									+ " 已经从内存卡中获取到相应的图片"
									+ "  mFilePath:"
									+ mFilePath);
					return new BitmapResult(0, this, bitmap, mFilePath);
				}
			}
		} catch (Exception e) {
			// A decode failure is only logged, and the request then goes on to the URL checks as
			// if nothing was found.
			e.printStackTrace();
			Logger.e("HttpBitmapRequest",
					"httpFrame  threadName:"
							+ Thread.currentThread().getName()
							+ " 图片转换失败   路径不是可用的一张图片"
							+ "  mFilePath:"
							+ mFilePath);
		}

		// With no local image and no download URL, the result is state 1 with no bitmap and no
		// path.
		if (TextUtils.isEmpty(getDownloadUrl())) {
			Logger.w("HttpBitmapRequest", "httpFrame  threadName:" + Thread.currentThread().getName()
					+ " 没有在sdcard中找到相应的图片" + "  mFilePath:" + mFilePath);
			return new BitmapResult(1, this);
		}

		// For this class the parent skips its own file lookup, sets the request URL and returns
		// null.
		return super.getCachedResponse();
	}

	/**
	 * 将下载的字节解码成Bitmap
	 */
	@Override
	public BaseHttpResponse saveBytes(byte[] bytes, String entension, long size) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// This path runs when the storage had too little free space. The bitmap is kept only in
		// memory, so the result carries no file path.
		if (this.height > 0 && this.width > 0) {
			bitmap = BitmapUtils.decodeBytes(bytes, this.width, this.height, this.config);
		} else {
			bitmap = BitmapUtils.decodeBytes(bytes, 960, 960, this.config);
		}
		return buildResult(bitmap, null, entension);
	}

	@Override
	protected BaseHttpResponse saveFile(String path, String entension, long size) {
		// bitmap 用于保存到本地，resultBitmap 用于返回
		Bitmap bitmap = null;
		Bitmap resultBitmap = null;
		String savedPath = null;
		// With a requested size, the returned bitmap uses that size, and a separate 960 by 960
		// copy is decoded for saving only when saveDir is set. Without a size, one 960 by 960
		// decode serves both purposes.
		if (this.height > 0 && this.width > 0) {
			resultBitmap = BitmapUtils.decodeFile(path, this.width, this.height,
					this.config);
			if (!StreamUtil.isEmpty(getSaveDir())) {
				bitmap = BitmapUtils.decodeFile(path, 960, 960, this.config);
			}
		} else {
			bitmap = BitmapUtils.decodeFile(path, 960, 960, this.config);
			resultBitmap = bitmap;
			if (StreamUtil.isEmpty(getSaveDir())) {
				bitmap = null;
			}
		}
		if (bitmap != null) {
			savedPath = saveBitmap(entension, bitmap, size, this.contentLength);
		}

		// The downloaded temporary file is deleted in every case; only the re-encoded copy
		// remains, if one was saved.
		if (path != null)
			FileUtils.deleteFile(path);

		return buildResult(resultBitmap, savedPath, entension);
	}

	private BaseHttpResponse buildResult(Bitmap bitmap, String filePath, String entension) {
		// State 2 marks data that was downloaded but did not decode into a usable bitmap.
		if (bitmap == null || bitmap.isRecycled()) {
			return new BitmapResult(2, this, null,
					null);
		}
		return new BitmapResult(0, this, bitmap, filePath);
	}

	private String saveBitmap(String extension, Bitmap bitmap, long size, long totalSize) {
		String savedPath = null;
		// Only the extension "jpg", in any letter case, gives JPEG; any other value, including
		// null or empty, gives PNG.
		Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
		if ("jpg".equalsIgnoreCase(extension)) {
			compressFormat = Bitmap.CompressFormat.JPEG;
		}

		if (!StreamUtil.isEmpty(getSaveDir())) {
			savedPath = FileUtils.saveBitmap(getSaveDir(), bitmap, compressFormat, extension);
			// A download record is written only for a non-empty saved path, so a later
			// getCachedResponse finds the image under cacheKey.
			if (!StreamUtil.isEmpty(savedPath)) {
				DownloadFileSaveUtil.DownloadRecord cache = new DownloadFileSaveUtil.DownloadRecord(
						savedPath);
				DownloadFileSaveUtil.save(context, cacheKey, cache);
			}
		}
		return savedPath;
	}

	@Override
	public BaseHttpResponse buildResponse(int stateCode, BaseHttpRequest request) {
		return new BitmapResult(stateCode, request);
	}

	@Override
	public boolean isValid() {
		// Unlike the parent, this check allows an empty saveDir; the bitmap is then returned
		// without being saved.
		if (StreamUtil.isEmpty(getDownloadUrl())) {
			Logger.w("HttpBitmapRequest", "httpFrame 图片下载时  下载地址  不能为null");
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof BitmapRequest) {
			BitmapRequest another = (BitmapRequest) o;
			// A mismatch on URL plus subPath rejects early. Otherwise the parent's field-by-field
			// check decides, which also compares saveDir and rejects anything that is not a
			// DownloadRequest.
			String requestFlag = getDownloadUrl() + getSubPath();
			String anotherFlag = another.getDownloadUrl() + another.getSubPath();

			if (!StreamUtil.isEqual(requestFlag, anotherFlag)) {
				return false;
			}
		}
		return super.equals(o);
	}
}
