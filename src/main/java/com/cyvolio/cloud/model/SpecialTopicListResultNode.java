/*
 * One special topic entry with a topicid, a title and a poster, all strings, built from a JSON
 * object or a Parcel; the Parcel methods write and read the three fields in the same order.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SpecialTopicListResultNode implements Parcelable{
    public String topicid;
    public String title;
    public String poster;
	public SpecialTopicListResultNode(){ 
	}
	 
	/**
	 * Returns null only for a null object. Missing keys become empty strings rather than null: for
	 * example {"title":"A"} gives topicid "", title "A" and poster "".
	 */
	public static SpecialTopicListResultNode newInstance(JSONObject object) {
	    if (null == object) {
	        return null;
	    }
	    SpecialTopicListResultNode node = new SpecialTopicListResultNode();
	    node.topicid = object.optString("topicid", "");
	    node.title = object.optString("title", "");
	    node.poster = object.optString("poster", "");
	    return node;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    public SpecialTopicListResultNode(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topicid);
        dest.writeString(title);
        dest.writeString(poster);
    }


    /**
     * Order must match writeToParcel: topicid, title, poster.
     */
    public void readFromParcel(Parcel source) {
        topicid = source.readString();
        title = source.readString();
        poster = source.readString();
    }

    public static final Parcelable.Creator<SpecialTopicListResultNode> CREATOR = new Parcelable.Creator<SpecialTopicListResultNode>() {
        @Override
        public SpecialTopicListResultNode createFromParcel(Parcel source) {
            return new SpecialTopicListResultNode(source);
        }

        @Override
        public SpecialTopicListResultNode[] newArray(int size) {
            return new SpecialTopicListResultNode[size];
        }
    };
}
