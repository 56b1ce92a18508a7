/*
 * Describes an image to load from a local file path, which counts as available only when that path
 * names an existing regular file.
 */
package com.android.bitmapfun.cache;

import java.io.File;

@SuppressWarnings("serial")
public class FileImageRequest extends ImageRequest {
	
	private String localPath = null;
	
	protected FileImageRequest() {
		super(0, 0, false, false);
	}

	public FileImageRequest(String localPath) {
		this();
		this.localPath = localPath;
	}

	@Override
	public String getSource() {
		return localPath;
	}

	@Override
	public boolean isSourceAvailable() {
		return localPath != null && new File(localPath).isFile();
	}

	@Override
	public String getCacheKey() {
		// The constructor sets width and height to 0, so the key is normally the bare path; a size
		// such as 200x300 would give path + "200300".
		return width > 0 && height > 0 && width != 960 && height != 960 ?
				(localPath + width + height) : localPath;
	}

	public String getFilePath() {
		return localPath;
	}

	@Override
	public String toString() {
		return "LoadImageFile [mLocalPath=" + localPath + ", width=" + width
				+ ", height=" + height + ", cacheMemoryAvailable="
				+ cacheMemoryAvailable + ", cacheStoregeAvailable="
				+ cacheStorageAvailable + "]";
	}
}
