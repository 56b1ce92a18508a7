/*
 * Holds one recommended title with four text fields and an index, checks it for completeness in
 * isValid, and carries it through a Parcel or Java serialization.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class RecommendationNode implements Parcelable,Serializable {
	private static final long serialVersionUID = 3485228227149319829L;
	public String movieid;
	public String type;
	public String title;
	public String poster;
	public int index;

	public RecommendationNode(){};

	/**
	 * True only when movieid, type, title and poster are all non-null and non-empty; index is not
	 * checked, so 0 or a negative value still passes.
	 */
	public boolean isValid() {
		if (!TextUtils.isEmpty(this.movieid) && !TextUtils.isEmpty(this.type)
				&& !TextUtils.isEmpty(this.title)
				&& !TextUtils.isEmpty(this.poster)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		String str = "item:movieid:" + this.movieid + ",type:" + this.type
				+ ",title:" + this.title + ",poster:" + this.poster +",index:"+this.index;
		return str;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(movieid);
		dest.writeString(type);
		dest.writeString(title);
		dest.writeString(poster);
		dest.writeInt(index);
	}
	
	public RecommendationNode(Parcel in){
		readFromParcel(in);
	}
	/**
	 * Reads the fields in the same order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	public void readFromParcel(Parcel in) {
		movieid = in.readString();
		type = in.readString();
		title = in.readString();
		poster = in.readString();
		index = in.readInt();
	}
	
	public static final Parcelable.Creator<RecommendationNode> CREATOR = new Parcelable.Creator<RecommendationNode>() {
		
		public RecommendationNode createFromParcel(Parcel in) {
			return new RecommendationNode(in);
		}

		public RecommendationNode[] newArray(int size) {
			return new RecommendationNode[size];
		}
	};
	
}
