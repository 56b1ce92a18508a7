/*
 * Keeps one shared instance that deletes the plain files directly inside the temp folder and fills
 * a name-to-value map with the app version and the values of android.os.Build's fields.
 * collectInfo writes into the same map on every call, so a repeated call overwrites equal keys
 * rather than adding new ones. getInfoMap returns that map itself, so later collectInfo calls
 * change what an earlier caller holds.
 */
package com.cyvolio.cloud.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Clears the temporary files a run leaves behind, and collects the device facts that go into an
 * app report.
 */
public class DataCleaner {

	private static DataCleaner instance;

	private Map<String, String> infoMap = new HashMap<String, String>();

	/**
	 * Synchronized so two threads asking first at the same moment still end up with a single
	 * instance.
	 */
	public static synchronized DataCleaner getInstance() {
		if (instance == null) {
			instance = new DataCleaner();
		}
		return instance;
	}

	/** Deletes the files in the app's temp folder (Settings.tempDirPath). */
	public void clean() {
		File[] files = new File(Settings.tempDirPath).listFiles();
		// listFiles gives null when the folder is missing or cannot be read; then nothing is
		// deleted. Subfolders are skipped, not emptied.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && !file.delete()) {
				LogUtil.logWarn("DataCleaner", "cannot delete " + file.getPath());
			}
		}
	}

	/** Gathers the app's version and every public field of android.os.Build. */
	public void collectInfo(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			infoMap.put("versionName", pi.versionName == null ? "null" : pi.versionName);
			infoMap.put("versionCode", String.valueOf(pi.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.logError("DataCleaner", "package info: " + e.getMessage());
		}
		for (Field field : Build.class.getDeclaredFields()) {
			try {
				field.setAccessible(true);
				infoMap.put(field.getName(), String.valueOf(field.get(null)));
			} catch (Exception e) {
				LogUtil.logError("DataCleaner", "build field " + field.getName() + ": " + e.getMessage());
			}
		}
	}

	public Map<String, String> getInfoMap() {
		return infoMap;
	}
}
