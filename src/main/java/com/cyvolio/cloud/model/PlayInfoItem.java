/*
 * One playable variant, a hd label and a url, built from JSON or restored from a Parcel.
 * newInstance turns missing keys into empty strings, and writeToParcel and readFromParcel must
 * both keep hd before url.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PlayInfoItem implements Parcelable {
	public String hd;
	public String url;

	/**
	 * Returns null only for a null object. Example: {"url":"u"} gives url "u" and hd "".
	 */
	public static PlayInfoItem newInstance(JSONObject infoObject) {
		if (infoObject == null) {
			return null;
		}
		PlayInfoItem node = new PlayInfoItem();

		node.hd = infoObject.optString("hd", "");
		node.url = infoObject.optString("url", "");
		return node;
	}

	public PlayInfoItem() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	// /////////////////////////////////////////////////////
	// Parcelable
	// /////////////////////////////////////////////////////
	public PlayInfoItem(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<PlayInfoItem> CREATOR = new Parcelable.Creator<PlayInfoItem>() {
		@Override
		public PlayInfoItem createFromParcel(Parcel in) {
			return new PlayInfoItem(in);
		}

		@Override
		public PlayInfoItem[] newArray(int size) {
			return new PlayInfoItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(hd);
		dest.writeString(url);
	}

	public void readFromParcel(Parcel in) {
		hd = in.readString();
		url = in.readString();
	}
}
