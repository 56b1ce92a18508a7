/*
 * Carries one subtitle choice between the JSON list and CaptionDao's cache; every field starts as
 * an empty string.
 */
package com.cyvolio.cloud.model;

import org.json.JSONObject;

/**
 * 一条可选字幕：字幕id(scid)、名称(sname)、下载地址(surl)，以及所属影片cid。
 */
public class VideoCaption {
	public String scid = "";
	public String sname = "";
	public String surl = "";
	public String cid = "";
	public String extra = "";

	public VideoCaption() {
	}

	/**
	 * One item of the "sublist" array that the subtitle list service returns; missing keys stay
	 * empty.
	 */
	public VideoCaption(JSONObject item) {
		// cid and extra are not read from the item and stay empty.
		scid = item.optString("scid");
		sname = item.optString("sname");
		surl = item.optString("surl");
	}
}
