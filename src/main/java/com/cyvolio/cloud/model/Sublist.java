/*
 * Holds a list of sub-items, each a SublistRes, together with a return code and a type string.
 * newInstance fills rtn, type and res from a JSON string using org.json. The date and
 * episode_title_full fields are set only through their setters. The Parcelable methods carry rtn,
 * type and res, in that order.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sublist implements Parcelable {
    public int rtn;
    public String type;
    public ArrayList<SublistRes> res;
    public String date;
    public String episode_title_full;

	public Sublist(){
		
	}
	
	/**
	 * Returns null for a null or empty string, for text that is not a JSON object, or when an
	 * element of "res" is not an object. Defaults are rtn -1, type "" and an empty res, so
	 * {"rtn":0} gives rtn 0, type "" and no entries.
	 */
	public static Sublist newInstance(String json) {
	    if (null == json || 0 == json.length()) {
	        return null;
	    }    
	    JSONObject object = null;
	    try {
	       object = new JSONObject(json);
	    } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        
		Sublist result = new Sublist();
        result.rtn = object.optInt("rtn", -1);
        result.type = object.optString("type", "");
        result.res = new ArrayList<SublistRes>();
        
        try {
            JSONArray nodesArray = object.optJSONArray("res");
            if (nodesArray != null) {
                SublistRes node = null;
                int i=0;
            	while (i < nodesArray.length()) {
	            	// Entries are added without calling SublistRes.isValid, so items with an empty
	            	// submovieid stay in the list.
	            	node = SublistRes.newInstance(nodesArray.getJSONObject(i));
	                result.res.add(node);
	                i++;
	            }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        
        return result;
	}

    //////////////////////////////////////////////////////////////////////
    // Parcelable 方法重写
    //////////////////////////////////////////////////////////////////////
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public Sublist(Parcel source) {
        readFromParcel(source);
    }

    /**
     * date and episode_title_full are not written, so a Sublist rebuilt from a Parcel has both set
     * to null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rtn);
        dest.writeString(type);
        dest.writeList(res);
    }

    /**
     * Reads in write order, using the class loader of Sublist to rebuild the SublistRes items.
     */
    public void readFromParcel(Parcel source) {
        rtn = source.readInt();
        type = source.readString();
        res = new ArrayList<SublistRes>();
        source.readList(res, getClass().getClassLoader());
    }
    
    public static final Parcelable.Creator<Sublist> CREATOR = new Parcelable.Creator<Sublist>() {

        @Override
        public Sublist createFromParcel(Parcel source) {
            return new Sublist(source);
        }

        @Override
        public Sublist[] newArray(int size) {
            return new Sublist[size];
        }

    };

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getEpisode_title_full() {
		return episode_title_full;
	}

	public void setEpisode_title_full(String episode_title_full) {
		this.episode_title_full = episode_title_full;
	}
}
