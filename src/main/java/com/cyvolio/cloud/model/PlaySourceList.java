/*
 * Parses a JSON reply with an rtn code and a sources array into PlaySourceListSources objects, and
 * parcels the result. Each array element goes through PlaySourceListSources.newInstance.
 * writeToParcel sends rtn and then the list, and readFromParcel restores them in that order into a
 * fresh list.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaySourceList implements Parcelable {
    public int rtn;
    public ArrayList<PlaySourceListSources> sources;

    /**
     * Returns null for null or empty text, malformed JSON, or any non-object element in sources,
     * so one bad element discards the whole reply. Without a sources key the list is empty, and
     * without rtn the code is -1. Example: {"rtn":0,"sources":[{"source":"a"}]} gives one entry
     * with source "a" and its other four fields "".
     */
    public static PlaySourceList newInstance(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        JSONObject rootObject = null;
        try {
            rootObject = new JSONObject(json);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        }
        PlaySourceList node = new PlaySourceList();
        node.rtn = rootObject.optInt("rtn", -1);
        node.sources = new ArrayList<PlaySourceListSources>();

        JSONObject infoObject = null;
        try {
            JSONArray items = rootObject.optJSONArray("sources");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    infoObject = items.getJSONObject(i);
                    node.sources.add(PlaySourceListSources.newInstance(infoObject));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return node;
    }

    public PlaySourceList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // /////////////////////////////////////////////////////
    // Parcelable
    // /////////////////////////////////////////////////////
    public PlaySourceList(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PlaySourceList> CREATOR = new Parcelable.Creator<PlaySourceList>() {
        @Override
        public PlaySourceList createFromParcel(Parcel in) {
            return new PlaySourceList(in);
        }

        @Override
        public PlaySourceList[] newArray(int size) {
            return new PlaySourceList[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rtn);
        dest.writeList(sources);
    }

    public void readFromParcel(Parcel in) {
        rtn = in.readInt();
        sources = new ArrayList<PlaySourceListSources>();
        // Elements are rebuilt with this class's class loader, which must be able to find
        // PlaySourceListSources and its CREATOR.
        in.readList(sources, getClass().getClassLoader());
    }

}
