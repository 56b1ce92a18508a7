/*
 * Carries one search result item, with text, count, size and string-array fields, through a
 * Parcel. Each array is written as its length followed by its contents, so readFromParcel can size
 * the array before filling it. toString renders the fields for logs.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SearchResultItem implements Parcelable {
	public SearchResultItem() {
	}

	public SearchResultItem(Parcel p) {
		readFromParcel(p);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(itemId);
		dest.writeInt(allCount);
		dest.writeString(name);
		dest.writeString(tag);
		dest.writeInt(count);
		dest.writeString(idList);
		dest.writeInt(status);
		dest.writeString(pic);
		dest.writeLong(size);
		dest.writeString(sizeType);
		dest.writeString(refUrls);
		// The length comes before the array because readStringArray fills an array that must
		// already have exactly that size.
		dest.writeInt(speed.length);
		dest.writeStringArray(speed);
		dest.writeInt(subTitle.length);
		dest.writeStringArray(subTitle);
		dest.writeInt(fileNames.length);
		dest.writeStringArray(fileNames);
		dest.writeString(template);
	}

	/**
	 * Reads in writeToParcel's order: eleven scalar fields, then three length-and-array pairs,
	 * then template.
	 */
	public void readFromParcel(Parcel in) {
		this.itemId = in.readString();
		this.allCount = in.readInt();
		this.name = in.readString();
		this.tag = in.readString();
		this.count = in.readInt();
		this.idList = in.readString();
		this.status = in.readInt();
		this.pic = in.readString();
		this.size = in.readLong();
		this.sizeType = in.readString();
		this.refUrls = in.readString();
		// Each new array takes the length written just before it; readStringArray throws when that
		// length and the stored count differ.
		this.speed = new String[in.readInt()];
		in.readStringArray(this.speed);
		this.subTitle = new String[in.readInt()];
		in.readStringArray(this.subTitle);
		this.fileNames = new String[in.readInt()];
		in.readStringArray(this.fileNames);
		this.template = in.readString();
	}

	public static final Parcelable.Creator<SearchResultItem> CREATOR = new Parcelable.Creator<SearchResultItem>() {
		public SearchResultItem createFromParcel(Parcel in) {
			return new SearchResultItem(in);
		}

		public SearchResultItem[] newArray(int size) {
			return new SearchResultItem[size];
		}
	};

	public String itemId;
	public int allCount;
	public String name;
	public String tag;
	public int count;
	public String idList;
	public int status;
	public String pic;
	public long size;
	public String sizeType;
	public String refUrls;
	public String[] speed;
	public String[] subTitle;
	public String[] fileNames;
	public String template;

	/**
	 * Arrays.toString prints "null" for a null array, so this works before any array is set.
	 */
	@Override
	public String toString() {
		return "SearchResultItem [all_count=" + allCount + ", name=" + name
				+ ", tag=" + tag + ", count=" + count + ", id_list=" + idList
				+ ", status=" + status + ", pic=" + pic + ", size=" + size
				+ ", size_type=" + sizeType + ", refurls=" + refUrls
				+ ", speed=" + Arrays.toString(speed) + ", sub_title="
				+ Arrays.toString(subTitle) + ", filename="
				+ Arrays.toString(fileNames) + ", tpl=" + template
				+ ", format_list=" + Arrays.toString(formatList)
				+ "]";
	}

	public String[] formatList;

}
