/*
 * Holds one resource entry of a video detail reply as four strings, filled from a JSON object by
 * newInstance and carried between components as a Parcelable.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class VodDetailRes implements Parcelable {

    public String cid;
    public String filesize;
    public String spec_id;
    public String gcid;

    /**
     * Missing keys become empty strings, so every field is non-null for a non-null input; filesize
     * stays text rather than a number.
     */
    public static VodDetailRes newInstance(JSONObject jo) {
        if (null == jo) {
            return null;
        }
        VodDetailRes res = new VodDetailRes();
        res.cid = jo.optString("cid", "");
        res.filesize = jo.optString("filesize", "");
        res.spec_id = jo.optString("spec_id", "");
        res.gcid = jo.optString("gcid", "");
        return res;
    }

    public VodDetailRes() {
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    public VodDetailRes(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cid);
        dest.writeString(filesize);
        dest.writeString(spec_id);
        dest.writeString(gcid);
    }
    
    /**
     * Must read the strings in the same cid, filesize, spec_id, gcid order that writeToParcel
     * writes.
     */
    public void readFromParcel(Parcel in) {
        cid = in.readString();
        filesize = in.readString();
        spec_id = in.readString();
        gcid = in.readString();
    }
        
    public static final Parcelable.Creator<VodDetailRes> CREATOR = new Parcelable.Creator<VodDetailRes>() {
        @Override
        public VodDetailRes createFromParcel(Parcel in) {
            return new VodDetailRes(in);
        }

        @Override
        public VodDetailRes[] newArray(int size) {
            return new VodDetailRes[size];
        }
    };
}
