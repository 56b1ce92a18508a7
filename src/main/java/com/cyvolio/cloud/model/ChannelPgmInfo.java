/*
 * Carries one program entry of a channel, with an id, a name, and start and end times kept as
 * plain strings. The entry can move across Android parcels or through Java serialization.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ChannelPgmInfo implements Parcelable, Serializable {

	private static final long serialVersionUID = -913534569303388891L;
	public int id;
	public String name;
	/**
	 * Times are stored as given, with no parsing or format check here.
	 */
	public String startTime;
	public String endTime;
	
	public ChannelPgmInfo() {

	}
	
	/**
	 * Sets only name and startTime; id stays 0 and endTime stays null.
	 */
	public ChannelPgmInfo(String name, String startTime){
		this.name = name;
		this.startTime = startTime;
	}
	
    public static final Parcelable.Creator<ChannelPgmInfo> CREATOR = new Parcelable.Creator<ChannelPgmInfo>() {
        public ChannelPgmInfo createFromParcel(Parcel in) {
            ChannelPgmInfo pgm = new ChannelPgmInfo(in);
            return pgm;
        }

        public ChannelPgmInfo[] newArray(int size) {
            return new ChannelPgmInfo[size];
        }
    };
    
    public ChannelPgmInfo(Parcel in) {
        readFromParcel(in);
    }
    

	/**
	 * Written as id, name, startTime, endTime, and readFromParcel reads them in the same order.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		 parcel.writeInt(id);
		 parcel.writeString(name);
		 parcel.writeString(startTime);
		 parcel.writeString(endTime);
	}
	
	public void readFromParcel(Parcel parcel) {
		id = parcel.readInt();
		name = parcel.readString();
		startTime = parcel.readString();
		endTime = parcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}


}
