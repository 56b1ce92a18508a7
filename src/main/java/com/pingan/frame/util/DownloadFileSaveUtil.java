/*
 * Keeps a registry of downloaded files in a private SharedPreferences file, keyed by URL. Each
 * value is a DownloadRecord whose fields are joined by a fixed separator token. save stores a
 * record; load parses it back and deletes the entry when it can't be parsed or its file is
 * unusable; loadPath returns the path only for a complete file. Each record rescans the file on
 * disk when it is built, so stored sizes serve as the expected size while the actual size is
 * fresh.
 */
package com.pingan.frame.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class DownloadFileSaveUtil {
	//SharedPreferences 的名称；下载的文件登记到SharedPreferences中，起到文件缓存功能；此处键为URL，值为序列化后的文件记录
	private static final String name_download = "name_download";

	/**
	 * 向SharePreference中插入新的条目，有可能覆盖已存在的条目
	 */
	public static boolean save(Context context, String Url, DownloadRecord record) {
		boolean flag = false;
		SharedPreferences sharedPreferences = context.getSharedPreferences(name_download,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (sharedPreferences != null) {
			editor.putString(Url, record.serialize());
			// commit writes synchronously, and its success is the result. A null record throws
			// NullPointerException at serialize.
			flag = editor.commit();
		}
		return flag;
	}

	/**
	 * 根据Url加载对应的缓存状态，不可用的条目会被删除
	 */
	public static DownloadRecord load(Context context, String Url) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(name_download,
				Context.MODE_PRIVATE);
		String value = sharedPreferences.getString(Url, null);
		if (value != null) {
			DownloadRecord record = DownloadRecord.parseRecord(value, Url);
			// Only unparsable entries and status 200 are deleted; a status 300 record (file
			// smaller than expected) is kept and returned.
			if (record == null || record.getStatus() == 200) {
				remove(context, Url);
			} else {
				return record;
			}
		}
		return null;
	}

	/**
	 * 返回文件可用时的本地路径，否则返回null
	 */
	public static String loadPath(Context context, String url) {
		DownloadRecord record = load(context, url);
		// A 300 record comes back from load but still yields null here, so only an exactly sized
		// file gives a path.
		if (record != null && record.getStatus() == 100) {
			return record.getPath();
		}
		return null;
	}

	/**
	 * 根据Url删除SharePreference的某个条目
	 */
	public static boolean remove(Context context, String Url) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(name_download,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(Url);
		return editor.commit();
	}

	/**
	 * 文件状态记录
	 */
	public static class DownloadRecord {
		//文件绝对路径
		public String path;

		//标记当前文件是否完成
		public boolean completed = false;

		//期望大小，未给出时为扫描得到的文件大小
		public final long expectedSize;

		//实际大小 根据本地文件扫描得到的大小
		public final long actualSize;

		//登记文件信息的时间
		public final long timestamp;

		//额外使用的字段 
		public String extra;

		public DownloadRecord(String path) {
			this.path = path;
			// Expected size equals the scanned size, so the status is 100 when the file exists.
			// For a missing file both sizes are -1, but the isFile check still gives 200.
			expectedSize = FileUtils.getFileSize(path);
			actualSize = expectedSize;
			timestamp = System.currentTimeMillis();
		}

		public DownloadRecord(String path, long expectedSize) {
			this.path = path;
			this.expectedSize = expectedSize;
			actualSize = FileUtils.getFileSize(path);
			timestamp = System.currentTimeMillis();
		}

		/**
		 * Restores the stored expected size and timestamp and keeps extra, which the parser fills
		 * with the URL key; the actual size is rescanned.
		 */
		public DownloadRecord(String path, long expectedSize, long timestamp, String extra,
				boolean completed) {
			this.path = path;
			this.expectedSize = expectedSize;
			actualSize = FileUtils.getFileSize(path);
			this.timestamp = timestamp;
			this.extra = extra;
		}

		/**
		 * 获取文件路径 有可能文件的信息存在，但是文件不存在
		 */
		public String getPath() {
			return path;
		}

		/**
		 * 解析保存的记录字符串，无法解析时返回null
		 */
		private static DownloadRecord parseRecord(String gather, String urlKey) {
			//#状态码  100 文件可用  200为文件不可用  300 为文件小于期望大小
			DownloadRecord record = null;
			String[] parameter;
			try {
				if (!gather.contains(",janedoe")) {
					record = new DownloadRecord(gather);
					return record;
				}
				parameter = gather.split(",janedoe");
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e("DownloadFileSaveUtil", "httpframe 无法解析xml对应的资源文件  urlKey：" + urlKey
						+ "  gather:" + gather);
				return null;
			}
			try {
				//#获取文件路径 
				//#获取文件大小 [期望大小]
				//#时间戳  上次创建保存此文件的时间 
				//#是否以完成  boolean
				if (parameter.length == 2) {
					String path = parameter[0];
					long expectedSize = Long.parseLong(parameter[1]);
					record = new DownloadRecord(path, expectedSize);
				} else if (parameter.length == 4) {
					String path = parameter[0];
					long expectedSize = Long.parseLong(parameter[1]);
					long timestamp = Long.parseLong(parameter[2]);
					boolean completed = Boolean.parseBoolean(parameter[3]);
					record = new DownloadRecord(path, expectedSize, timestamp, urlKey, completed);
				}
			} catch (Exception e) {
				// 数值格式错误时返回null
			}
			return record;
		}

		/**
		 * Always writes all four fields, so records written by save are read back through the
		 * four-field branch.
		 */
		private String serialize() {
			return path + ",janedoe" + expectedSize + ",janedoe" + timestamp + ",janedoe"
					+ completed;
		}

		/**
		 * 获取状态码，状态码与HTTP通信响应码无关
		 * @return 100为文件存在可用，200文件不可用，300文件小于期望大小
		 */
		public int getStatus() {
			// Example with expected 1000: actual 1000 gives 100, actual 400 gives 300, actual 1200
			// gives 200. A missing file or null path gives 200 whatever the sizes.
			if (path != null && new File(path).isFile() && actualSize <= expectedSize) {
				return (expectedSize == actualSize) ? 100 : 300;
			}
			return 200;
		}
	}

}
