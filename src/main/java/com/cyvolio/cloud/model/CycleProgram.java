/*
 * One program on a cycling channel. It is parsed from a JSON object, can be copied field by field,
 * and is carried through a Parcel. When their keys are missing, the numeric fields default to -1
 * and the string fields to "".
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CycleProgram implements Parcelable{
	public int rtn;
	public String name;
	public String movieId;
	public String netType;
	public int channelId;
	public int percent;
	public String next;
	public String subtitle;
	
	@Override
	public CycleProgram clone(){
		CycleProgram program = new CycleProgram();
		program.rtn = this.rtn;
		program.name = this.name ;
		program.movieId = this.movieId;
		program.netType = this.netType;
		program.channelId = this.channelId;
		program.percent = this.percent;
		program.next = this.next;
		program.subtitle = this.subtitle;
		return program;
	}
	
	/**
	 * A missing "rtn", "channel_id" or "percent" gives -1, and a missing string key gives ""
	 * rather than null. The object passed in must not be null.
	 */
	public static CycleProgram newInstance(JSONObject object){
		CycleProgram program = new CycleProgram();
		program.rtn = object.optInt("rtn", -1);
		program.name = object.optString("name");
		program.movieId = object.optString("movie_id");
		program.netType = object.optString("net_type");
		program.channelId = object.optInt("channel_id", -1);
		program.percent = object.optInt("percent", -1);
		program.next = object.optString("next");
		program.subtitle = object.optString("subtitle");
		return program;
	}
	 
	   public static final Parcelable.Creator<CycleProgram> CREATOR
       = new Parcelable.Creator<CycleProgram>() {

		@Override
		public CycleProgram createFromParcel(Parcel in) {
			return new CycleProgram(in);
		}

		@Override
		public CycleProgram[] newArray(int size) {
			return new CycleProgram[size];
		}
	};
	   
   @Override
	public int describeContents() {
		return 0;
	}

	public CycleProgram(Parcel in) {
		readFromParcel(in);
	}

	public CycleProgram() {
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(rtn);
		out.writeString(name);
		out.writeString(movieId);
		out.writeString(netType);
		out.writeInt(channelId);
		out.writeInt(percent);
		out.writeString(next);
		out.writeString(subtitle);
	}

	/**
	 * Reads must follow writeToParcel's order exactly: rtn, name, movieId, netType, channelId,
	 * percent, next, subtitle. Swapping two of the int reads would mix up their values without any
	 * error.
	 */
	public void readFromParcel(Parcel in) {
		rtn=in.readInt();
		name=in.readString();
		movieId=in.readString();
		netType=in.readString();
		channelId=in.readInt();
		percent=in.readInt();
		next=in.readString();
		subtitle=in.readString();
	}
}
