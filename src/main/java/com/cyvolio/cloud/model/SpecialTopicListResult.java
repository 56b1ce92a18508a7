/*
 * Holds a list of special topics, each a SpecialTopicListResultNode, along with a return code.
 * newInstance parses a JSON string with org.json into rtn and nodes, and logs each node's title at
 * debug level as it is added. clone copies the nodes into a new list, and the Parcelable methods
 * carry rtn and then nodes.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.cloud.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialTopicListResult implements Parcelable, Cloneable {
    public int rtn;
    public ArrayList<SpecialTopicListResultNode> nodes;
    @Override
    public SpecialTopicListResult clone(){
        SpecialTopicListResult newResult = new SpecialTopicListResult();
    	newResult.rtn = rtn;
    	newResult.nodes = new ArrayList<SpecialTopicListResultNode>();
    	// Copies the list, not the nodes: the copy gets its own ArrayList that holds the same node
    	// objects.
    	newResult.nodes.addAll(nodes);
    	return newResult;
    };
    
	public SpecialTopicListResult(){
	    nodes = new ArrayList<SpecialTopicListResultNode>();
	}
	
	/**
	 * Returns null for a null or empty string, for invalid JSON, and when any element of "nodes"
	 * is not a JSON object. With no "nodes" array it returns a result with an empty list, and with
	 * rtn taken from "rtn", or -1 if that key is absent.
	 */
	public static SpecialTopicListResult newInstance(String json) {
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
        
		SpecialTopicListResult result = new SpecialTopicListResult();
        result.rtn = object.optInt("rtn", -1);
        result.nodes = new ArrayList<SpecialTopicListResultNode>(); 
        try {
            JSONArray nodesArray = object.optJSONArray("nodes");
            if (nodesArray != null) {
                SpecialTopicListResultNode node =null;
                int i=0;
            	while (i < nodesArray.length()) {
                	node = SpecialTopicListResultNode.newInstance(nodesArray.getJSONObject(i));
	                result.nodes.add(node);
	                	// Index i matches the node just added because the list starts empty and
	                	// grows by one on each pass; newInstance returns a non-null node for the
	                	// non-null object getJSONObject gives, so title can be read.
	                	LogUtil.logDebug("SpecialTopic", "index:" + i +"  d:" + result.nodes.get(i).title);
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

    public SpecialTopicListResult(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rtn);
        dest.writeList(nodes);
    }


    /**
     * Reads rtn and then the list, in the order writeToParcel writes them, using this class's
     * loader to rebuild the nodes.
     */
    public void readFromParcel(Parcel source) {
        rtn = source.readInt();
        nodes = new ArrayList<SpecialTopicListResultNode>();
        source.readList(nodes, getClass().getClassLoader());
    }

    public static final Parcelable.Creator<SpecialTopicListResult> CREATOR = new Parcelable.Creator<SpecialTopicListResult>() {
        @Override
        public SpecialTopicListResult createFromParcel(Parcel source) {
            return new SpecialTopicListResult(source);
        }

        @Override
        public SpecialTopicListResult[] newArray(int size) {
            return new SpecialTopicListResult[size];
        }
    };
}
