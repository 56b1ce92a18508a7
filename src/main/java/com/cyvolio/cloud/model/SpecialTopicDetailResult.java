/*
 * Holds the content listed under one special topic: a return code, a poster and a list of
 * ChannelSortedResultNode entries. newInstance builds it from a JSON string with org.json, and
 * clone gives a copy with its own node list. The Parcelable methods write rtn, poster, nodes and
 * updated_time in that order and read them back the same way.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题收录内容
 *
 */
public class SpecialTopicDetailResult implements Parcelable, Cloneable{
    /**
     * Return code from the JSON "rtn" key; newInstance stores -1 when the key is missing or cannot
     * be read as an int.
     */
    public int rtn;
    public String poster;
    /**
     * newInstance does not set this; it is carried only through clone and the Parcel.
     */
    public long updated_time;
    public ArrayList<ChannelSortedResultNode> nodes;

    @Override
    public SpecialTopicDetailResult clone(){
        SpecialTopicDetailResult newResult = new SpecialTopicDetailResult();
    	newResult.rtn = rtn;
    	newResult.poster = poster;
    	newResult.updated_time = updated_time;
    	newResult.nodes = new ArrayList<ChannelSortedResultNode>();
    	newResult.nodes.addAll(nodes);
    	return newResult;
    };
    
	public SpecialTopicDetailResult(){
	    nodes = new ArrayList<ChannelSortedResultNode>();
	}
	
	/**
	 * Returns null for a null or empty string, for text that is not a JSON object, and when an
	 * element of "nodes" is not a JSON object. A missing "nodes" array yields an empty list rather
	 * than null.
	 */
	public static SpecialTopicDetailResult newInstance(String json) {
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
        
		SpecialTopicDetailResult result = new SpecialTopicDetailResult();
        result.rtn = object.optInt("rtn", -1);
        result.poster = object.optString("poster", null);
        result.nodes = new ArrayList<ChannelSortedResultNode>(); 
        try {
            JSONArray nodesArray = object.optJSONArray("nodes");
            if (nodesArray != null) {
                ChannelSortedResultNode node =null;
                int i=0;
            	while (i < nodesArray.length()) {
                	// Each node is added as ChannelSortedResultNode.newInstance returns it, with
                	// no filtering, so list positions match the JSON array positions.
                	node = ChannelSortedResultNode.newInstance(nodesArray.getJSONObject(i));
	                result.nodes.add(node);
	                i++;
	            }          
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        
        return result;
	}
	

    @Override
    public int describeContents() {
        return 0;
    }

    public SpecialTopicDetailResult(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rtn);
        dest.writeString(poster);
        dest.writeList(nodes);
        dest.writeLong(updated_time);
    }


    /**
     * Must mirror writeToParcel: updated_time comes last because it is written after the node
     * list.
     */
    public void readFromParcel(Parcel source) {
        rtn = source.readInt();
        poster = source.readString();
        nodes = new ArrayList<ChannelSortedResultNode>();
        source.readList(nodes, getClass().getClassLoader());
        updated_time = source.readLong();

    }

    public static final Parcelable.Creator<SpecialTopicDetailResult> CREATOR = new Parcelable.Creator<SpecialTopicDetailResult>() {
        @Override
        public SpecialTopicDetailResult createFromParcel(Parcel source) {
            return new SpecialTopicDetailResult(source);
        }

        @Override
        public SpecialTopicDetailResult[] newArray(int size) {
            return new SpecialTopicDetailResult[size];
        }
    };
}
