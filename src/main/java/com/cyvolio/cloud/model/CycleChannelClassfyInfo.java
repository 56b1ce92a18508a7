/*
 * Channel classification data that Gson builds from a reader: a server, a play URL, a classify
 * label and a channel list, on top of the fields StaticFileBase handles. Writing and reading the
 * Parcel call the base class first, so the base fields come before these four.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.xlgson.Gson;
import com.google.xlgson.JsonSyntaxException;

import java.io.Reader;
import java.util.ArrayList;

public class CycleChannelClassfyInfo extends StaticFileBase{
	private static final long serialVersionUID = -5070576188248388423L;
	
	public String server;
	public String playUrl;
	public String classify;
	/**
	 * Gson builds the object through the no-arg constructor, so when the JSON has no channels key
	 * this initial empty list stays in place.
	 */
	public ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
	
	/**
	 * A null reader or any exception during parsing gives null. Otherwise the method returns
	 * whatever Gson produced, which can itself be null. isValid is not consulted here.
	 */
	public static CycleChannelClassfyInfo newInstance(Reader reader){
		if(reader==null){
			return null;
		}
		CycleChannelClassfyInfo c = null;
		Gson g = new Gson();
		try{
			c = g.fromJson(reader, CycleChannelClassfyInfo.class);
		}catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return c;

	}
	
	/**
	 * Returns true for every instance; no field is checked.
	 */
	public boolean isValid() {
		return true;
	}
	

	   public static final Parcelable.Creator<CycleChannelClassfyInfo> CREATOR
       = new Parcelable.Creator<CycleChannelClassfyInfo>() {

		@Override
		public CycleChannelClassfyInfo createFromParcel(Parcel in) {
			return new CycleChannelClassfyInfo(in);
		}

		@Override
		public CycleChannelClassfyInfo[] newArray(int size) {
			return new CycleChannelClassfyInfo[size];
		}
	};
	
	public CycleChannelClassfyInfo(){}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public CycleChannelClassfyInfo(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(server);
		out.writeString(playUrl);
		out.writeString(classify);
		out.writeList(channels);
	}

	@Override
	public void readFromParcel(Parcel in) {
		// The base fields are read first, matching writeToParcel. The list is recreated before
		// readList fills it.
		super.readFromParcel(in);
		server = in.readString();
		playUrl = in.readString();
		classify = in.readString();
		channels = new ArrayList<ChannelInfo>();
		in.readList(channels, getClass().getClassLoader());
	}
}
