/*
 * Holds one video's metadata for playback: file name, title and size, URL, gcid and cid, redirect
 * URL, cookie, an error code and a list of StreamInfo entries. Of these, only the redirect URL and
 * cookie have setters.
 */
package com.cyvolio.cloud.player.info;

import com.cyvolio.cloud.player.StreamInfo;

import java.util.ArrayList;

public class VideoInfo {
	private String fileName = "";
	private String fileTitle = "";
	private long fileSize;
	private String url;
	private String gcid;
	private String cid;
	private String redirectUrl = "";
	private String cookie = "";
	private int errorCode = -100;
	private ArrayList<StreamInfo> urlInfos = new ArrayList<StreamInfo>();

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	@Override
	public String toString() {
		// Produces a single line starting with playinfo:, with fields separated by spaces; an
		// unset gcid, cid or url prints as null.
		StringBuffer format = new StringBuffer();
		format.append("playinfo:");
		format.append("gcid:" + gcid);
		format.append(" cid:" + cid);
		format.append(" filesize:" + fileSize);
		format.append(" filename:").append(fileName);
		format.append(" url:" + url);
		return format.toString();
	}

}
