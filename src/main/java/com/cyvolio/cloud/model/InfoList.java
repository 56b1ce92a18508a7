/*
 * Parses a JSON reply holding an rtn code and an info array into a list of InfoListNode objects,
 * and parcels the result. newInstance builds each element through InfoListNode.newInstance.
 * writeToParcel writes rtn and then the list, and readFromParcel restores them in that order into
 * a fresh list.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoList implements Parcelable {
    public int rtn;
    public ArrayList<InfoListNode> info;

    /**
     * Returns null for null or empty text, unparseable JSON, or an info array with any non-object
     * element, so one bad element discards the whole reply. A missing info key gives an empty
     * list, and a missing rtn gives -1. Example: {"rtn":0} yields rtn 0 and no nodes.
     */
    public static InfoList newInstance(String json) {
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
        InfoList node = new InfoList();
        node.rtn = rootObject.optInt("rtn", -1);
        node.info = new ArrayList<InfoListNode>();

        JSONObject infoObject = null;
        try {
            JSONArray items = rootObject.optJSONArray("info");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    infoObject = items.getJSONObject(i);
                    node.info.add(InfoListNode.newInstance(infoObject));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return node;
    }

    public InfoList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // /////////////////////////////////////////////////////
    // Parcelable
    // /////////////////////////////////////////////////////
    public InfoList(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<InfoList> CREATOR = new Parcelable.Creator<InfoList>() {
        @Override
        public InfoList createFromParcel(Parcel in) {
            return new InfoList(in);
        }

        @Override
        public InfoList[] newArray(int size) {
            return new InfoList[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rtn);
        dest.writeList(info);
    }

    public void readFromParcel(Parcel in) {
        rtn = in.readInt();
        info = new ArrayList<InfoListNode>();
        // readList fills the new list, rebuilding each element through the class loader passed
        // here, which must be able to find InfoListNode and its CREATOR.
        in.readList(info, getClass().getClassLoader());
    }

}
