/*
 * One sub-item of a Sublist, holding an episode number, a submovieid, titles, a thumbnail and a
 * date. newInstance fills four of these fields from a JSON object, and isValid checks only
 * submovieid. episode_title_full and date are set only through their setters and are not parceled.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class SublistRes implements Parcelable{
    public int episode;
    public String submovieid;
    public String episode_title;
    public String thumb;
    public String episode_title_full;
    public String date;

	public SublistRes(){ 
	}

	/**
	 * Returns null only for a null object. A missing "episode" gives -1 and missing string keys
	 * give "", so {"submovieid":"x"} yields episode -1, submovieid "x", and an empty title and
	 * thumb.
	 */
	public static SublistRes newInstance(JSONObject object) {
	    if (null == object) {
	        return null;
	    }
	    SublistRes node = new SublistRes();
	    node.episode = object.optInt("episode", -1);
	    node.submovieid = object.optString("submovieid", "");
	    node.episode_title = object.optString("episode_title", "");
	    node.thumb = object.optString("thumb", "");
	    return node;
	}
	
	/**
	 * True when submovieid is non-null and non-empty; the other fields, including an episode of
	 * -1, do not affect the result.
	 */
	public boolean isValid() {
        if (TextUtils.isEmpty(submovieid)) {
            return false;
        }
        return true;
    }
	
    //////////////////////////////////////////////////////////////////////
    // Parcelable 方法重写
    //////////////////////////////////////////////////////////////////////
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public SublistRes(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(episode);
        dest.writeString(submovieid);
        dest.writeString(episode_title);
        dest.writeString(thumb);
    }

    /**
     * Reads episode, submovieid, episode_title and thumb in the same order writeToParcel writes
     * them.
     */
    public void readFromParcel(Parcel source) {
        episode = source.readInt();
        submovieid = source.readString();
        episode_title = source.readString();
        thumb = source.readString();
    }
    
    public static final Parcelable.Creator<SublistRes> CREATOR = new Parcelable.Creator<SublistRes>() {

        @Override
        public SublistRes createFromParcel(Parcel source) {
            return new SublistRes(source);
        }

        @Override
        public SublistRes[] newArray(int size) {
            return new SublistRes[size];
        }

    };

	public String getEpisode_title_full() {
		return episode_title_full;
	}

	public void setEpisode_title_full(String episode_title_full) {
		this.episode_title_full = episode_title_full;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
