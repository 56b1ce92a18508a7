/*
 * Holds the five string fields of one play source, parsed from one element of a sources array.
 * newInstance copies the five keys from JSON. The Parcel constructor reads them back through
 * readFromParcel in the order writeToParcel wrote them.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PlaySourceListSources implements Parcelable {
    public String source;
    public String source_name;
    public String hd;
    public String referr;
    public String vodurl;

    /**
     * Each missing key becomes an empty string, not null. A null object returns null.
     */
    public static PlaySourceListSources newInstance(JSONObject infoObject) {
        if (infoObject == null) {
            return null;
        }
        PlaySourceListSources node = new PlaySourceListSources();

        node.source = infoObject.optString("source", "");
        node.source_name = infoObject.optString("source_name", "");
        node.hd = infoObject.optString("hd", "");
        node.referr = infoObject.optString("referr", "");
        node.vodurl = infoObject.optString("vodurl", "");
        return node;
    }

    public PlaySourceListSources() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    // /////////////////////////////////////////////////////
    // Parcelable
    // /////////////////////////////////////////////////////
    public PlaySourceListSources(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PlaySourceListSources> CREATOR = new Parcelable.Creator<PlaySourceListSources>() {
        @Override
        public PlaySourceListSources createFromParcel(Parcel in) {
            return new PlaySourceListSources(in);
        }

        @Override
        public PlaySourceListSources[] newArray(int size) {
            return new PlaySourceListSources[size];
        }
    };

    /**
     * Writes five strings in a fixed order. readFromParcel must read the same sequence, or each
     * field takes its neighbour's value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
        dest.writeString(source_name);
        dest.writeString(hd);
        dest.writeString(referr);
        dest.writeString(vodurl);
    }

    public void readFromParcel(Parcel in) {
        source = in.readString();
        source_name = in.readString();
        hd = in.readString();
        referr = in.readString();
        vodurl = in.readString();
    }

}
