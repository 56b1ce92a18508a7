/*
 * Describes a live channel: identifiers, names, images, its playable URLs and its program list. It
 * moves across parcels in a fixed field order, and getNextSource steps through urls so a caller
 * can cycle to the next source.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * mCycleProgram is not parcelled, so after a round trip mCycleProgram is null.
 */
public class ChannelInfo implements Parcelable, Serializable {

    public int id;
    public int classfyId;
    public String name;
    public String logo;
    public String poster;
    public String uname;
    /**
     * urls starts as an empty list, but after a parcel round trip it holds whatever
     * createStringArrayList returns, which is null when null was written.
     */
    public ArrayList<String> urls = new ArrayList<String>();
    public ArrayList<ChannelPgmInfo> programs = new ArrayList<ChannelPgmInfo>();
    public int ismark;
    public CycleProgram mCycleProgram = null;

    public ChannelInfo() {
    }

    /**
     * Fills only the four given fields; name and poster stay null and the two lists stay empty.
     */
    public ChannelInfo(String uname, int id, int classfyId, String logo) {
        this.uname = uname;
        this.id = id;
        this.classfyId = classfyId;
        this.logo = logo;
    }

    public static final Parcelable.Creator<ChannelInfo> CREATOR = new Parcelable.Creator<ChannelInfo>() {
        public ChannelInfo createFromParcel(Parcel in) {
            ChannelInfo info = new ChannelInfo(in);
            return info;
        }

        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };

    public ChannelInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Order is logo, id, classfyId, name, programs, uname, poster, ismark, urls, and
     * readFromParcel must keep the same sequence.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(logo);
        parcel.writeInt(id);
        parcel.writeInt(classfyId);
        parcel.writeString(name);
        parcel.writeList(programs);
        parcel.writeString(uname);
        parcel.writeString(poster);
        parcel.writeInt(ismark);
        parcel.writeStringList(urls);
    }

    public void readFromParcel(Parcel parcel) {
        logo = parcel.readString();
        id = parcel.readInt();
        classfyId = parcel.readInt();
        name = parcel.readString();
        programs = new ArrayList<ChannelPgmInfo>();
        parcel.readList(programs, getClass().getClassLoader());
        uname = parcel.readString();
        poster = parcel.readString();
        ismark = parcel.readInt();
        urls = parcel.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * Returns the index of the url after current, wrapping around to 0.
	 * @param current
	 * @return next pos
	 */
	public int getNextSource(int current) {
		// With three urls, current 0 gives 1 and current 2 gives 0. A null or empty list, or any
		// current at or past the last index, gives 0.
		int next = 0;
		
		if (urls != null) {
			next = ((current+1)<urls.size())?(current+1):0;
		}
		
		return next;
	}
	
}
