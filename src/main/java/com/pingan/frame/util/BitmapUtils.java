/*
 * Decodes images from files, byte arrays or resources into bitmaps that fit a requested width and
 * height, and reads EXIF orientation and rotates bitmaps. Decoding runs in two passes: a
 * bounds-only pass fills outWidth and outHeight, calculateSampleSize turns them into an
 * inSampleSize, and a second pass decodes the subsampled pixels. resizeBitmap then uses
 * computeScaleSize and scaleBitmap to reach an exact size when both sides still exceed the bounds.
 * File decoding is serialized on a static lock, while byte and resource decoding are not.
 * scaleBitmap and rotateBitmap recycle their input when they return a new bitmap, so callers must
 * not keep using the bitmap they passed in.
 */
package com.pingan.frame.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * Static monitor shared by every call of the file-decoding path, so only one file decode and
	 * resize runs at a time across threads.
	 */
	private static final Object lock = new Object();

	/**
	 * Returns the same bitmap when computeScaleSize gives null; otherwise it returns a scaled copy
	 * and the original is recycled. Null or recycled input, including a failed decode handed on by
	 * the decode methods, logs an error and returns null.
	 */
	public static Bitmap resizeBitmap(int width, int height, Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			int size[] = computeScaleSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
			if (size != null) {
				bitmap = scaleBitmap(size[0], size[1], bitmap);
			}
			return bitmap;
		} else {
			Logger.e("BitmapUtils", "httpFrame 不能改变一个已经被释放的图片的大小");
			return null;
		}
	}

	public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
		return decodeFile(path, reqWidth, reqHeight, null);
	}

	public static Bitmap decodeBytes(byte[] data, int reqWidth, int reqHeight) {
		return decodeBytes(data, reqWidth, reqHeight, null);
	}

	public static Bitmap decodeFile(String path, int reqWidth, int reqHeight,
			Bitmap.Config config) {
		synchronized (lock) {
			Bitmap bitmap = decodeFileSampled(path, reqWidth, reqHeight, config);
			// Asks the VM for a collection between the sampled decode and the scaled copy; this is
			// only a hint.
			System.gc();
			Bitmap scaledBitmap = resizeBitmap(reqWidth, reqHeight, bitmap);
			return scaledBitmap;
		}
	}

	public static Bitmap decodeBytes(byte[] data, int reqWidth, int reqHeight,
			Bitmap.Config config) {
		// Unlike the file variant, this path takes no lock, so concurrent byte decodes can run in
		// parallel.
		Bitmap tempBitmap = decodeBytesSampled(data, reqWidth, reqHeight, config);
		return resizeBitmap(reqWidth, reqHeight, tempBitmap);
	}

	/**
	 * 按最大宽高解码资源图片
	 */
	public static Bitmap getBitmap(int resource, Context context, int reqWidth, int reqHeight,
			Bitmap.Config config) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and allocates
		// no pixels, so the sample size is known before any large allocation.
		options.inJustDecodeBounds = true;
		if (config != null) {
			options.inPreferredConfig = config;
		}
		BitmapFactory.decodeResource(context.getResources(), resource, options);
		options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
		// Clearing the flag is what makes the second decode return a bitmap; left set, it would
		// return null.
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource, options);
		return resizeBitmap(reqWidth, reqHeight, bitmap);
	}

	private static Bitmap decodeFileSampled(String path, int reqWidth, int reqHeight,
			Bitmap.Config inPreferredConfig) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (inPreferredConfig != null) {
			options.inPreferredConfig = inPreferredConfig;
		}
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		Bitmap result = BitmapFactory.decodeFile(path, options);
		return result;
	}

	private static Bitmap decodeBytesSampled(byte[] data, int reqWidth, int reqHeight,
			Bitmap.Config inPreferredConfig) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (inPreferredConfig != null) {
			options.inPreferredConfig = inPreferredConfig;
		}
		// A null array throws NullPointerException here through data.length.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;

		Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return result;
	}

	/**
	 * Divides only the longer side by its matching bound. For example, 4000x3000 with bounds
	 * 1000x800 takes the width branch: round(4000/1000) = 4. For 3000x4000 with the same bounds it
	 * gives round(4000/800) = 5. A zero bound makes the float division infinite, and Math.round
	 * then returns Integer.MAX_VALUE.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		float height1 = options.outHeight;
		float width1 = options.outWidth;
		if ((height1 >= width1)) {
			return Math.round(height1 / reqHeight);
		} else {
			return Math.round(width1 / reqWidth);
		}
	}

	private static Bitmap scaleBitmap(float width, float height, Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			float width1 = bitmap.getWidth();
			float height1 = bitmap.getHeight();
			// Scales only when either side differs; the float targets are truncated to int for
			// createScaledBitmap.
			if (width1 != width || height != height1) {
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height,
						true);
				// The source is recycled right after the filtered copy exists, which is why
				// callers get the new instance back.
				bitmap.recycle();
				System.gc();
				return newBitmap;
			}
			return bitmap;
		} else {
			Logger.e("BitmapUtils", "httpFrame 不能改变一个已经被释放的图片的大小");
			return null;
		}
	}

	/**
	 * Returns null unless both sides exceed their bounds. Otherwise the longer side is set to its
	 * bound and the other keeps the aspect ratio. Example: 4000x3000 with bounds 1000x800 gives
	 * newWidth 1000 and newHeight = 3000/4000*1000 = 750. A square source takes the else branch.
	 */
	public static int[] computeScaleSize(int bitMapSrcWidth, int bitMapSrcHeight,
			int bitMapMaxWidth, int bitMapMaxHeight) {
		int[] sizeScale = null;
		// 只有宽和高都超过最大尺寸时才缩放，按原始比例计算新的宽高
		if ((bitMapSrcWidth > bitMapMaxWidth && bitMapSrcHeight > bitMapMaxHeight)) {
			int newWidth, newHeight;
			if (bitMapSrcWidth > bitMapSrcHeight) {
				//  宽 - 大 高 - 小
				newWidth = bitMapMaxWidth;
				newHeight = (int) scaleValue(newWidth, bitMapSrcWidth, bitMapSrcHeight);// 按照最大宽跟据原始比例缩放出新的高度
			} else {

				// 宽 - 小 高 - 大
				newHeight = bitMapMaxHeight;
				// unscaleValue works out to newHeight*srcWidth/srcHeight. For 3000x4000 with
				// bounds 1000x800: 800/(4000/3000) = 600, giving [600, 800].
				newWidth = (int) unscaleValue(newHeight, bitMapSrcWidth, bitMapSrcHeight);// 按照最大高跟据原始比例缩放出新的宽度
			}
			sizeScale = new int[] {
					newWidth, newHeight
			};
		}
		return sizeScale;
	}

	/**
	 * scaleValue 按原始比例缩放
	 */
	public static float scaleValue(float newValue, float oriValue, float newValue2) {
		// Maps newValue by the ratio newValue2/oriValue, e.g. (3000/4000)*1000 = 750.
		return (newValue2 / oriValue) * newValue;
	}

	/**
	 * unscaleValue 逆向缩放
	 */
	public static float unscaleValue(float newValue, float oriValue, float newValue2) {
		return (newValue / ((float) newValue2 / oriValue));
	}

	/**
	 * 获取照片exif的旋转角度
	 */
	public static int getExifRotation(String imgPath) {
		// Stays 0 for an empty path, a non-file, an IOException, or any orientation tag other than
		// the three rotation values, including the flip and transpose values.
		int degree = 0;
		if (!StreamUtil.isEmpty(imgPath) && isFile(imgPath)) {
			try {
				ExifInterface exifInterface = new ExifInterface(imgPath);
				// 读取图片中相机方向信息
				int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				switch (ori) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return degree;
	}

	public static int readPictureDegree(String imgPath) {
		return getExifRotation(imgPath);
	}

	/**
	 * 判断是否是文件
	 */
	public static boolean isFile(String strPath) {
		// new File(null) throws NullPointerException, which is caught and reported as false.
		try {
			File file = new File(strPath);
			if (file.isFile()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * 旋转图片
	 */
	public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// Rotates about the origin; createBitmap maps the result into a bitmap sized to the
		// rotated bounds.
		matrix.postRotate(angle);
		Bitmap resizedBitmap = Bitmap.createBitmap(
				bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		// createBitmap can return the same instance, for example with no effective rotation, so
		// recycling it then would hand the caller a dead bitmap.
		if (resizedBitmap != bitmap) {
			bitmap.recycle();
		}

		return resizedBitmap;
	}

	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		return rotateBitmap(angle, bitmap);
	}
}
