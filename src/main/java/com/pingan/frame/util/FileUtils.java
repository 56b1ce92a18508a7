/*
 * File-system helpers: save bitmaps and byte arrays into a folder under unique timestamp names,
 * check free space first, compress bitmaps toward a size target, and read a path's size, extension
 * and parent. The save methods follow one order: ensureDir, compare an estimated size with
 * getFreeSpace, build a name from generateUniqueName, write, then flush and close in finally. They
 * return the new path, or null on any failure.
 */
package com.pingan.frame.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * Serializes generateUniqueName so two threads can't leave with the same millisecond.
	 */
	private static final Object lock = new Object();

	private static final String TAG = FileUtils.class.getSimpleName();

	public static String rootPath = null;

	// 以应用的缓存目录作为临时文件的根目录
	public static void initTempRootPath(Context context) {
		rootPath = context.getCacheDir().getAbsolutePath();
	}

	// 删除文件
	public static boolean deleteFile(String filePath) {
		return deleteFile(filePath, false);
	}

	// 删除文件
	public static boolean deleteFile(String filePath, boolean showScalePic) {
		// Returns true only when the path names an existing regular file. Directories and missing
		// paths log an error and return false, and null returns false silently.
		boolean flag = false;
		if (filePath != null) {
			String filePrefix = (showScalePic ? "" : "");
			File fileToDelete = new File(filePath);
			if (fileToDelete.isFile() && fileToDelete.exists()) {
				fileToDelete.delete();
				Logger.i(TAG,
						"httpFrame" + "  threadName:" + Thread.currentThread().getName() + ""
								+ filePrefix + ":" + filePath + "");
				flag = true;
			} else {
				Logger.e(TAG,
						"httpFrame" + "  threadName:" + Thread.currentThread().getName() + ""
								+ filePrefix + ":" + filePath + "");
			}
		}
		return flag;
	}

	// 获取文件夹所在分区的可用空间
	public static long getFreeSpace(String folderPath) {
		try {
			File path = new File(folderPath);
			if (!path.exists()) {
				// Creates the folder if missing, because StatFs needs an existing path.
				path.mkdirs();
			}
			StatFs stat = new StatFs(folderPath);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Both factors are long, so the product can't overflow int. Any exception gives -1.
			return availableBlocks * blockSize;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.i(TAG, "httpFrame" + " threadName:" + Thread.currentThread().getName()
					+ " getSDFreeSize  无法计算文件夹大小 folderPath:" + folderPath);
			return -1l;
		}
	}

	// 获取图片大小
	public static long getBitmapSize(Bitmap bitmap) {
		// Pixel memory in bytes, e.g. 1000x750 ARGB_8888 has 4000 row bytes, so 3,000,000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public static String saveBitmap(String fileFolderPath, Bitmap bitmap,
			Bitmap.CompressFormat compressFormat, String hsufix) {
		boolean ensureDir = ensureDir(fileFolderPath);
		if (!ensureDir) {
			Logger.e(TAG,
					"httpFrame" + "  threadName:" + Thread.currentThread().getName()
							+ " saveBitmap  创建文件夹失败");
			return null;
		}
		long fileSize = getBitmapSize(bitmap);
		long freeSpace = getFreeSpace(fileFolderPath);

		// Uncompressed pixel size is the estimate. A failed free-space lookup (-1) is never
		// larger, so the save is refused.
		if (freeSpace <= fileSize) {
			Logger.e(TAG,
					"httpFrame" + "  threadName:" + Thread.currentThread().getName()
							+ " saveBitmap  没有足够的空间 " + fileFolderPath);
			return null;
		}
		FileOutputStream fos = null;

		try {
			// Produces e.g. folder/<millis>.png; the dot and suffix are added only for a non-empty
			// hsufix.
			String fileName = fileFolderPath + File.separator + generateUniqueName();
			if (hsufix != null && hsufix.length() > 0) {
				fileName += ("." + hsufix);
			}
			File file = new File(fileName);
			file.createNewFile();
			fos = new FileOutputStream(file);
			// Quality 100; the PNG format ignores the quality value.
			bitmap.compress(compressFormat, 100, fos);
			return fileName;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,
					"httpFrame" + "  threadName:" + Thread.currentThread().getName()
							+ " saveBitmap  保存图片出错 " + e.getMessage());
		} finally {
			// Runs even after the return in try, so the stream is flushed and closed before the
			// caller uses the path.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static String saveFile(String fileFolderPath, String prefix, byte[] data) {
		return saveFile(fileFolderPath, prefix, data, false);
	}

	/**
	 * 保存文件
	 */
	public static String saveFile(String fileFolderPath, String prefix, byte[] data,
			boolean showScalePic) {
		String filePrefix = (showScalePic ? "" : "");
		boolean ensureDir = ensureDir(fileFolderPath);
		if (!ensureDir) {
			Logger.e(TAG,
					"httpFrame" + "  threadName:" + Thread.currentThread().getName()
							+ " saveFile  创建文件夹失败");
			return null;
		}
		long fileSize = data.length;
		long freeSpace = getFreeSpace(fileFolderPath);

		if (freeSpace <= fileSize) {
			Logger.e(TAG,
					"httpFrame" + "  threadName:" + Thread.currentThread().getName() + " saveFile  保存"
							+ filePrefix + "  没有足够的空间 " + fileFolderPath);
			return null;
		}
		FileOutputStream fos = null;

		try {
			// prefix is used as the extension after the dot, e.g. folder/<millis>.jpg.
			String fileName = fileFolderPath + File.separator + generateUniqueName() + "."
					+ prefix;
			File file = new File(fileName);
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(data, 0, data.length);
			Logger.i(TAG,
					"httpFrame" + "  threadName:" + Thread.currentThread().getName() + " saveFile  保存"
							+ filePrefix + "" + fileName);
			return fileName;
		} catch (Exception e) {
			Logger.e(TAG,
					"httpFrame" + "  threadName:" + Thread.currentThread().getName() + " saveFile  保存 "
							+ filePrefix + "" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 创建文件夹
	 */
	public static boolean ensureDir(String folderPath) {
		// Creates missing parent folders too, and returns false when creation fails.
		File file = new File(folderPath);
		if (!file.exists()) {
			return file.mkdirs();
		} else {
			return true;
		}
	}

	/**
	 * 获取文件大小，如果文件不存在会返回-1
	 */
	public static long getFileSize(String path) {
		// -1 covers null paths, directories and missing files alike.
		if (path != null) {
			File file = new File(path);
			if (file.isFile()) {
				return file.length();
			} else {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * 获取文件后缀，如果是文件但是无后缀，会返回null
	 */
	public static String getFileExtension(String path) {
		if (path == null) {
			return null;
		}
		// Searches for a dot only after the last separator, so "/a.b/c" returns null.
		// "/a/b.tar.gz" finds a dot after index 2, and the last dot then gives "gz".
		int dot = path.indexOf(".", path.lastIndexOf(File.separator));
		if (dot < 0) {
			return null;
		}
		if (path == null || path.length() <= 0) {
			return null;
		}
		int i = path.lastIndexOf(".");
		return (i >= 0) ? (path.substring(i + 1, path.length())) : "";
	}

	public static String getParentDir(String url) {
		// Expects at least one '/'; the result drops the last separator and everything after it,
		// so "a/b/c.txt" gives "a/b".
		if (url.length() > 0 && url != null) {
			return url.substring(0, url.lastIndexOf("/"));
		} else {
			return null;
		}
	}

	// 存入单个图片
	public static String saveImage(Bitmap bm, String filePath, String fileType) throws IOException {
		byte[] imageBytes = compressBitmap(bm, fileType);
		// filePath is the target folder, and fileType is used as the extension.
		return saveFile(filePath, fileType, imageBytes, true);
	}

	public static byte[] compressBitmap(Bitmap bm, String fileType) throws IOException {
		// 图片质量压缩

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// 图片格式化
		Bitmap.CompressFormat bitmapType = Bitmap.CompressFormat.PNG;
		// Only the exact lowercase "jpg" selects JPEG; "jpeg" or "JPG" fall back to PNG.
		if ("jpg".equals(fileType)) {
			bitmapType = Bitmap.CompressFormat.JPEG;
		}
		int options = 100;
		// 循环判断如果压缩后图片是否大于150kb,大于继续压缩
		bm.compress(bitmapType, 100, baos);
		// Size is compared in whole kilobytes, so up to 151*1024-1 bytes passes. Qualities tried
		// are 100, 100, 90, 80 and so on down to 40, then it stops even if still too large; for
		// PNG, quality has no effect, so the loop only repeats the same size.
		while (baos.toByteArray().length / 1024 > 150) {
			baos.reset();
			bm.compress(bitmapType, options, baos);
			if (options > 40) {
				options -= 10;
			} else {
				break;
			}
		}

		byte[] imageBytes = baos.toByteArray();

		baos.flush();
		baos.close();
		System.gc();

		return imageBytes;

	}

	/** 
	 * 生产独一无二的文件名
	 * @return 文件名
	 */
	public static String generateUniqueName() {
		// Busy-waits until the millisecond clock passes its value on entry. While the clock moves
		// forward, successive calls in this process get distinct strings, each call spinning up to
		// about one millisecond.
		synchronized (lock) {
			long localTime = System.currentTimeMillis();
			long currentTime;
			while (true) {
				currentTime = System.currentTimeMillis();
				if (currentTime - localTime > 0) {
					break;
				}
			}
			return "" + currentTime;
		}
	}

	public static boolean isFile(String path) {
		// Blank and whitespace-only paths count as not a file.
		if (path == null || path.trim().equals("")) {
			return false;
		}
		File file = new File(path);
		return file.isFile();
	}

}
