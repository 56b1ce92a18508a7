/*
 * Parses a video detail reply held in a JSON string into a return code, a source and a list of
 * VodDetailRes entries, and passes the result between components as a Parcelable.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodDetail implements Parcelable { 
    public int rtn;
    public String source;
    public ArrayList<VodDetailRes> res;

    /**
     * Returns null for null or empty text, for text that is not a JSON object, and when any res
     * element is not an object; a missing rtn becomes -1 and a missing source becomes "". For
     * example, {"rtn":0} gives rtn 0, source "" and an empty res list.
     */
    public static VodDetail newInstance(String config) {
        if (null == config) {
            return null;
        }
        if (config.length() == 0) {
            return null;
        }
        JSONObject jo = null;
        try {
            jo = new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        VodDetail vodDetail = new VodDetail();
        vodDetail.rtn = jo.optInt("rtn", -1);
        vodDetail.source = jo.optString("source", "");
        vodDetail.res = new ArrayList<VodDetailRes>();
        try {
            JSONArray ja = jo.optJSONArray("res");
            if (null != ja) {
                for (int i = 0; i < ja.length(); i++) {
                    VodDetailRes res = VodDetailRes.newInstance(ja.getJSONObject(i));
                    vodDetail.res.add(res);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return vodDetail;
    }

    public VodDetail() {
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    public VodDetail(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rtn);
        dest.writeString(source);
        dest.writeList(res);
    }
    
    /**
     * Mirrors the writeToParcel order; the list is rebuilt empty first because readList appends,
     * and this class's loader resolves the VodDetailRes elements.
     */
    public void readFromParcel(Parcel in) {
        rtn = in.readInt();
        source = in.readString();
        res = new ArrayList<VodDetailRes>();
        in.readList(res, getClass().getClassLoader());
    }
    
    public static final Parcelable.Creator<VodDetail> CREATOR = new Parcelable.Creator<VodDetail>() {
        @Override
        public VodDetail createFromParcel(Parcel in) {
            return new VodDetail(in);
        }

        @Override
        public VodDetail[] newArray(int size) {
            return new VodDetail[size];
        }
    };
}
