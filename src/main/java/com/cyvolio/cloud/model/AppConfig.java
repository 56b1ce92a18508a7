/*
 * Builds a small app configuration object from a JSON string and carries it across Android
 * parcels. newInstance reads the return code, the live flag and an optional introduction pair. The
 * Parcelable half writes and reads the same fields in a fixed order, so a parcelled copy can be
 * rebuilt field for field.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.cloud.player.StringPair;
import com.cyvolio.cloud.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig implements Parcelable {

    /**
     * Returns null for a null or empty string, or for text that isn't a JSON object. Missing "rtn"
     * or "live_enable" keys become -1 rather than failing.
     */
    public static AppConfig newInstance(String jString) {
        if (jString == null || jString.length() == 0)
            return null;

        JSONObject jSrc = null;
        try {
            jSrc = new JSONObject(jString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        AppConfig info = new AppConfig();
        info.rtn = jSrc.optInt("rtn", -1);
        info.showZhiBo = jSrc.optInt("live_enable", -1);
        JSONObject intro = jSrc.optJSONObject("introduction");
        // introduction stays null when the "introduction" object is absent. When it is present, a
        // missing "filename" or "url" key gives an empty string.
        if (intro != null ){
            info.introduction = new StringPair();
            info.introduction.first = intro.optString("filename");
            info.introduction.second = intro.optString("url");
            LogUtil.logDebug("appConfig", "filename:" + info.introduction.first + ",url:" + info.introduction.second);
        }
        return info;
    }

    public int rtn;
    public StringPair introduction;
    public int showZhiBo;

    public static final Parcelable.Creator<AppConfig> CREATOR = new Parcelable.Creator<AppConfig>() {
        public AppConfig createFromParcel(Parcel in) {
            AppConfig info = new AppConfig(in);
            return info;
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };

    public AppConfig(Parcel in) {
        readFromParcel(in);
    }

    public AppConfig() {

    }

    /**
     * Fields go out as rtn, showZhiBo, then the two introduction strings, and readFromParcel
     * consumes them in exactly this order.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(rtn);
        parcel.writeInt(showZhiBo);
        if (introduction != null){
            parcel.writeString(introduction.first);
            parcel.writeString(introduction.second);
        } else {
            // readFromParcel always reads both strings
            parcel.writeString(null);
            parcel.writeString(null);
        }
    }

    public void readFromParcel(Parcel parcel) {
        rtn = parcel.readInt();
        showZhiBo = parcel.readInt();
        // A fresh pair is always made here, so an object sent with a null introduction comes back
        // with a pair of two nulls instead of null.
        introduction = new StringPair();
        introduction.first = parcel.readString();
        introduction.second = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
