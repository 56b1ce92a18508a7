/*
 * Serializable record of one download task, read and written directly through public fields. The
 * two-argument constructor sets both url and srcUrl to the given address.
 */
package com.cyvolio.cloud.taskinfo;

import java.io.Serializable;

public class DownloadTaskInfo implements Serializable {
    public long lastModified;
    public String srcUrl;
    public String gcid;
    public String cid;
    public int platform;
    public String urlHash;
    public String sign;
    public String thumbUrl;
    public long createTime;

    /**
     * Defaults to the four-letter text "null", not a null reference, so a null check on it passes
     * before a url is set.
     */
    public String url = "null";
    public int retryCount = 0;
    public boolean paused = false;
    public int state;
    public boolean finished = false;
    public int errorCode = -1;
    public boolean hidden = false;
    public String fileName;
    public long fileSize;
    public int priority = -100;
    public String description = "";
    public int sourceType;
    public String tag;
    public String referer;
    public String extra;

	public DownloadTaskInfo() {
		super();
	}

	public DownloadTaskInfo(String url, String fileName) {
		super();
		this.url = url;
		this.fileName = fileName;
		this.srcUrl = url;
	}

	@Override
	public String toString() {
		// Includes only the address, hash, name, id, platform and size fields, each written as
		// key=value followed by a tab.
		StringBuffer sb = new StringBuffer();
		sb.append(" url=").append(url).append("\t");
		sb.append(" src_url=").append(srcUrl).append("\t");
		sb.append(" url_hash=").append(urlHash).append("\t");
		sb.append(" file_name=").append(fileName).append("\t");
		sb.append(" cid=").append(cid).append("\t");
		sb.append(" gcid=").append(gcid).append("\t");
		sb.append(" platform=").append(platform).append("\t");
		sb.append(" file_size=").append(fileSize).append("\t");
		return sb.toString();
	}

}
