/*
 * Parses a JSON reply carrying an rtn code plus a movieid and submovieid pair, and parcels those
 * three fields. newInstance fills them from the top-level object. writeToParcel and readFromParcel
 * share the order rtn, movieid, submovieid.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class KanKanMapping implements Parcelable {
    public int rtn;
    public String movieid;
    public String submovieid;

    /**
     * Returns null for null, empty or unparseable text. Unlike the empty-string defaults of the
     * list parsers, missing ids stay null, and a missing rtn becomes -1. Example: {"rtn":0} yields
     * rtn 0 with both ids null.
     */
    public static KanKanMapping newInstance(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        JSONObject rootObject = null;

        try {
            rootObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        KanKanMapping node = new KanKanMapping();
        node.rtn = rootObject.optInt("rtn", -1);
        node.movieid = rootObject.optString("movieid", null);
        node.submovieid = rootObject.optString("submovieid", null);
        return node;
    }

    public KanKanMapping() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    // /////////////////////////////////////////////////////
    // Parcelable
    // /////////////////////////////////////////////////////
    public KanKanMapping(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<KanKanMapping> CREATOR = new Parcelable.Creator<KanKanMapping>() {
        @Override
        public KanKanMapping createFromParcel(Parcel in) {
            return new KanKanMapping(in);
        }

        @Override
        public KanKanMapping[] newArray(int size) {
            return new KanKanMapping[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rtn);
        dest.writeString(movieid);
        dest.writeString(submovieid);
    }

    /**
     * Must read in the same order writeToParcel writes, or each id picks up the other's value.
     */
    public void readFromParcel(Parcel in) {
        rtn = in.readInt();
        movieid = in.readString();
        submovieid = in.readString();
    }

}
