/*
 * Parses a JSON playback response into a return code, a list of play entries and optional HTTP
 * headers, and carries the result through a Parcel. newInstance returns null for empty or
 * unparsable input and for any JSONException raised while reading the entries or headers. A caller
 * therefore gets either a fully built object or null. The Parcel order is rtn, playinfo, headers.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrackVodUrl implements Parcelable {
    public int rtn;
    public ArrayList<PlayInfoItem> playinfo;
    public Map<String, String> headers;

    public static CrackVodUrl newInstance(String jsonStr) {
        if (jsonStr==null || jsonStr.length()==0) {
            return null;
        }

        CrackVodUrl vodUrl = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        }

        vodUrl = new CrackVodUrl();
        // A missing "rtn" key gives -1.
        vodUrl.rtn = jsonObject.optInt("rtn", -1);
        vodUrl.playinfo = new ArrayList<PlayInfoItem>();
        try {
            // A missing or non-array "playinfo" leaves an empty list, not null. Every element must
            // be a JSON object; otherwise getJSONObject throws and the whole result becomes null.
            JSONArray jsonArray = jsonObject.optJSONArray("playinfo");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    vodUrl.playinfo.add(PlayInfoItem.newInstance(jsonArray.getJSONObject(i)));
                }
            }
            JSONObject httpHeaderObj = jsonObject
                    .optJSONObject("http_header_info");
            // headers stays null when "http_header_info" is absent. With {"Referer":"a"} it
            // becomes a map holding that single entry.
            if (httpHeaderObj != null) {
                if(vodUrl.headers == null) {
                    vodUrl.headers = new HashMap<String, String>();
                }
                Iterator<String> keysIte = httpHeaderObj.keys();
                while (keysIte.hasNext()) {
                    String k = keysIte.next();
                    String v = httpHeaderObj.getString(k);
                    vodUrl.headers.put(k, v);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return vodUrl;
    }


    public static final Parcelable.Creator<CrackVodUrl> CREATOR
            = new Parcelable.Creator<CrackVodUrl>() {

        @Override
        public CrackVodUrl createFromParcel(Parcel in) {
            return new CrackVodUrl(in);
        }

        @Override
        public CrackVodUrl[] newArray(int size) {
            return new CrackVodUrl[size];
        }
    };

    public CrackVodUrl() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CrackVodUrl(Parcel in) {
        readFromParcel(in);
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(rtn);
        out.writeList(playinfo);
        out.writeMap(headers);
    }

    public void readFromParcel(Parcel in) {
        rtn = in.readInt();
        playinfo = new ArrayList<PlayInfoItem>();
        in.readList(playinfo, getClass().getClassLoader());
        // The map written by writeMap comes back as a HashMap. A null headers map is written as
        // null and read back as null.
        headers = in.readHashMap(HashMap.class.getClassLoader());
    }
}
