/*
 * Holds one related title parsed from a JSON object and carries it through a Parcel; newInstance
 * gives every string field a fallback, so it never leaves one null.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RelationsNode implements Parcelable{

	public String movieid;

	public String title;

	public String poster;

	public double douban_score;

	public String hd;

	public int is_new;
	
	public String type;
	
	/**
	 * Missing text keys become empty strings, and a missing douban_score or is_new becomes -1, so
	 * -1 marks an absent number; a null object gives null.
	 */
	public static RelationsNode newInstance(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		RelationsNode result = new RelationsNode();
		result.movieid = obj.optString("movieid", "");
		result.title = obj.optString("title", "");
		result.poster = obj.optString("poster", "");
		result.douban_score = obj.optDouble("douban_score", -1);
		result.hd = obj.optString("hd", "");
		result.is_new = obj.optInt("is_new", -1);
		result.type = obj.optString("type","");
		return result;
	}
	
	public RelationsNode(){}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(movieid);
		dest.writeString(title);
		dest.writeString(poster);
		dest.writeDouble(douban_score);
		dest.writeString(hd);
		dest.writeInt(is_new);
		dest.writeString(type);
	}
	
	public RelationsNode(Parcel in){
		readFromParcel(in);
	}
	/**
	 * Field order matches writeToParcel exactly, including the double and the int in the middle;
	 * any mismatch shifts all later reads.
	 */
	public void readFromParcel(Parcel in) {
		movieid = in.readString();
		title = in.readString();
		poster = in.readString();
		douban_score = in.readDouble();
		hd = in.readString();
		is_new = in.readInt();
		type = in.readString();
	}
	
	public static final Parcelable.Creator<RelationsNode> CREATOR = new Parcelable.Creator<RelationsNode>() {
		
		public RelationsNode createFromParcel(Parcel in) {
			return new RelationsNode(in);
		}

		public RelationsNode[] newArray(int size) {
			return new RelationsNode[size];
		}
	};
	
}
