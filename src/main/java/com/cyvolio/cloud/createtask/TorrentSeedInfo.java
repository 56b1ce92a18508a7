/*
 * Plain data holder for one file entry: name, path, size as a long, index, and separate length
 * values for name and path, all set by the constructor and publicly mutable.
 */
package com.cyvolio.cloud.createtask;

public class TorrentSeedInfo {
	public String mFileName;
	public String mFilePath;
	public long mFileSize;
	public int mFileIndex;
	public int mFileNameLength;
	public int mFilePathLength;

	public TorrentSeedInfo(String mFileName, String mFilePath, long mFileSize,
			int mFileIndex, int mFileNameLength, int mFilePathLength) {
		this.mFileName = mFileName;
		this.mFilePath = mFilePath;
		this.mFileSize = mFileSize;
		this.mFileIndex = mFileIndex;
		this.mFileNameLength = mFileNameLength;
		this.mFilePathLength = mFilePathLength;
	}
}
