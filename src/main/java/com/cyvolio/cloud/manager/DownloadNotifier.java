/*
 * Singleton that holds the system notification service, fetched through the application instance,
 * and builds a download-complete title from a task list when the static enabled flag is set.
 */
package com.cyvolio.cloud.manager;

import android.app.NotificationManager;
import android.content.Context;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.model.TaskInfo;

import java.util.List;

public class DownloadNotifier {
	
	public static boolean enabled = true;
	
	/**
	 * Created eagerly when the class loads, so the constructor runs then and needs
	 * XlShareApplication.instance to be set before first use.
	 */
	private static DownloadNotifier instance = new DownloadNotifier();
	
	private NotificationManager manager;
	
	private final long timeoutMs = 30000;
	
	private DownloadNotifier() {
		manager = (NotificationManager)XlShareApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public static DownloadNotifier getInstance() {
		return instance;
	}

	public void notifyDownloadComplete(List<TaskInfo> reportList) {
		// A disabled notifier, a null list or an empty list returns without doing anything.
		if (enabled && reportList!=null && reportList.size()!=0) {
			String title = "";
			// One task uses its file name as the title; three tasks starting with "a.mp4" give
			// "a.mp4等3个文件下载完成".
			if (reportList.size() == 1) {
				title = reportList.get(0).mFileName;
				
			} else {
				title = reportList.get(0).mFileName+"等"+reportList.size()+"个文件下载完成";
			}
		}
	}
}
