/*
 * Describes one channel category entry: its type, display name, item count, poster and sort index.
 * It can be parcelled, serialized and compared by index, and isValid checks the fields that
 * ChannelCategory requires.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class ChannelCategoryNode implements Parcelable, Serializable,
		Comparable<ChannelCategoryNode> {

	private static final long serialVersionUID = 1458896992588242337L;
	public String type;
	public String show_name;
	public int count;
	public String poster;
	public int index;

	public ChannelCategoryNode() {

	}

	public static final Parcelable.Creator<ChannelCategoryNode> CREATOR = new Parcelable.Creator<ChannelCategoryNode>() {
		public ChannelCategoryNode createFromParcel(Parcel in) {
			ChannelCategoryNode info = new ChannelCategoryNode(in);
			return info;
		}

		public ChannelCategoryNode[] newArray(int size) {
			return new ChannelCategoryNode[size];
		}
	};

	public ChannelCategoryNode(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Write order is type, show_name, count, poster, index, and readFromParcel follows it exactly.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(type);
		parcel.writeString(show_name);
		parcel.writeInt(count);
		parcel.writeString(poster);
		parcel.writeInt(index);
	}

	public void readFromParcel(Parcel parcel) {
		type = parcel.readString();
		show_name = parcel.readString();
		count = parcel.readInt();
		poster = parcel.readString();
		index = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int compareTo(ChannelCategoryNode another) {
		return index - another.index;
	}

	/**
	 * count and index are not checked; only the three strings must be non-null and non-empty.
	 */
	public boolean isValid() {
	    return !TextUtils.isEmpty(type) && !TextUtils.isEmpty(show_name) && !TextUtils.isEmpty(poster);
    }

}
