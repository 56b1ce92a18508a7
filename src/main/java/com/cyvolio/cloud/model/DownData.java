/*
 * Download source record holding a label, a URI and a size in bytes, passed through a Parcel. The
 * CREATOR reads the fields inline, with no separate read method.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 电影下载源
 */
public class DownData implements Parcelable {

	/**
	 * 下载源名称
	 */
	public String label;

	/**
	 * 下载源
	 */
	public String uri;

	/**
	 * 文件大小
	 */
	public long sizeBytes;

	public DownData() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order label, uri, sizeBytes must match the reads in createFromParcel.
		dest.writeString(label);
		dest.writeString(uri);
		dest.writeLong(sizeBytes);
	}

	public static final Parcelable.Creator<DownData> CREATOR = new Parcelable.Creator<DownData>() {

		@Override
		public DownData createFromParcel(Parcel source) {
			DownData item = new DownData();
			item.label = source.readString();
			item.uri = source.readString();
			// A negative or zero size is kept as given; nothing here checks it.
			item.sizeBytes = source.readLong();
			return item;
		}

		@Override
		public DownData[] newArray(int size) {
			return new DownData[size];
		}
	};

}
