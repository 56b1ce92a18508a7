/*
 * One source entry for a sub-item, holding a title, a source, its display name, a thumbnail and an
 * is_valid value kept as a string. newInstance fills all five fields from a JSON object with
 * empty-string defaults, and the Parcelable methods write and read them in the same order.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SublistResSources implements Parcelable{
    public String res_title;
    public String source;
    public String source_name;
    public String thumb;
    public String is_valid;

	public SublistResSources(){ 
	}

	/**
	 * Returns null only for a null object. Each missing key becomes "", and is_valid stays a
	 * string that is never turned into a boolean here.
	 */
	public static SublistResSources newInstance(JSONObject object) {
	    if (null == object) {
	        return null;
	    }
	    SublistResSources node = new SublistResSources();
	    node.res_title = object.optString("res_title", "");
	    node.source = object.optString("source", "");
	    node.source_name = object.optString("source_name", "");
	    node.thumb = object.optString("thumb", "");
	    node.is_valid = object.optString("is_valid", "");
	    return node;
	}
	
	/**
	 * Always returns true; the is_valid field is not read.
	 */
	public boolean isValid() {
        return true;
    }
	
    //////////////////////////////////////////////////////////////////////
    // Parcelable 方法重写
    //////////////////////////////////////////////////////////////////////
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public SublistResSources(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(res_title);
        dest.writeString(source);
        dest.writeString(source_name);
        dest.writeString(thumb);
        dest.writeString(is_valid);
    }

    /**
     * The parameter has the same name as the source field, so the field is assigned through
     * this.source; the five reads follow the order of the writes.
     */
    public void readFromParcel(Parcel source) {
        res_title = source.readString();
        this.source = source.readString();
        source_name = source.readString();
        thumb = source.readString();
        is_valid = source.readString();
    }
    
    public static final Parcelable.Creator<SublistResSources> CREATOR = new Parcelable.Creator<SublistResSources>() {

        @Override
        public SublistResSources createFromParcel(Parcel source) {
            return new SublistResSources(source);
        }

        @Override
        public SublistResSources[] newArray(int size) {
            return new SublistResSources[size];
        }

    };
}
