/*
 * Picks the image source for each task and hands it to BaseImageLoader's loading. In screenshot
 * mode it builds a file request from the screenshot directory and the task's gcid; otherwise it
 * passes the thumbnail URL.
 */
package com.cyvolio.cloud.util.bitmap;

import android.content.Context;
import android.widget.ImageView;

import com.android.bitmapfun.cache.FileImageRequest;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.Settings;

/**
 * Loads the picture of a cloud video task: its thumbnail, or in SHOW_SCREENSHOT_IMG mode the
 * screenshot kept for its content (gcid) in Settings.screenshotDirPath.
 */
public class ImageLoader extends BaseImageLoader {

	public enum DisplayMode {
		SHOW_SCREENSHOT_IMG
	}

	/**
	 * Null until setDisplayMode is called, which means thumbnails are loaded.
	 */
	private DisplayMode displayMode;

	public ImageLoader(Context context) {
		super(context);
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	public void loadImage(DownloadTaskInfo task, ImageView imageView) {
		if (displayMode == DisplayMode.SHOW_SCREENSHOT_IMG) {
			// The path is plain string concatenation, so screenshotDirPath has to end with a
			// separator.
			loadImage(new FileImageRequest(Settings.screenshotDirPath + task.gcid), imageView);
		} else {
			loadImage(task.thumbUrl, imageView);
		}
	}
}
