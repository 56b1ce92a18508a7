/*
 * Holds one page of a sorted channel listing: return code, page position, sizes, total count and
 * result nodes. newInstance reads all of these from the top level of a JSON string and builds each
 * node with ChannelSortedResultNode.newInstance. clone copies the page with a fresh node list, and
 * the parcel methods move the same fields in matching order. updated_time is not set by
 * newInstance and stays 0 unless assigned.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSortedResult implements Parcelable, Cloneable{

    public int                               rtn;

    public int                               current_page;
    public int                               current_size;
    public int                               total_count;
    public ArrayList<ChannelSortedResultNode>nodes;
    public long                              updated_time;

    @Override
    public ChannelSortedResult clone(){
        ChannelSortedResult result = new ChannelSortedResult();
        result.rtn = rtn;
        result.current_page = current_page;
        result.current_size = current_size;
        result.total_count = total_count;
        result.updated_time = updated_time;
        
        result.nodes = new ArrayList<ChannelSortedResultNode>();
        result.nodes.addAll(this.nodes);
        
        return result;
    }
    
    /**
     * Returns null for a null or empty string, malformed JSON, or a "nodes" element that is not an
     * object. A missing number becomes -1 and a missing "nodes" array leaves the list empty.
     */
    public static ChannelSortedResult newInstance(String jString) {

        if (jString == null || jString.length() == 0)
            return null;

        JSONObject jSrc = null;
        try {
            jSrc = new JSONObject(jString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        ChannelSortedResult info = new ChannelSortedResult();

        info.rtn = jSrc.optInt("rtn", -1);

        info.current_page = jSrc.optInt("current_page", -1);
        info.current_size = jSrc.optInt("current_size", -1);
        info.total_count = jSrc.optInt("total_count", -1);

        info.nodes = new ArrayList<ChannelSortedResultNode>();
        
        try{
            JSONArray listNodes = jSrc.optJSONArray("nodes");
            if (listNodes != null) {
                for (int i = 0; i < listNodes.length(); ++i)
                    info.nodes.add(ChannelSortedResultNode.newInstance(listNodes.getJSONObject(i)));
            }
        }catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return info;
    }

    public ChannelSortedResult() {
        
        nodes = new ArrayList<ChannelSortedResultNode>();
    }

    public static final Parcelable.Creator<ChannelSortedResult> CREATOR = new Parcelable.Creator<ChannelSortedResult>() {
        public ChannelSortedResult createFromParcel(Parcel in) {
            return new ChannelSortedResult(in);
        }
    
        @Override
        public ChannelSortedResult[] newArray(int size) {
            return new ChannelSortedResult[size];
        }
    };

    public ChannelSortedResult(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(rtn);
        
        parcel.writeInt(current_page);
        parcel.writeInt(current_size);
        parcel.writeInt(total_count);

        // nodes is written before updated_time, and readFromParcel reads them in that same order.
        // Swapping either side would misread the long.
        parcel.writeList(nodes);
        parcel.writeLong(updated_time);
    }


    public void readFromParcel(Parcel parcel) {
        rtn = parcel.readInt();
        
        current_page = parcel.readInt();
        current_size = parcel.readInt();
        total_count = parcel.readInt();

        nodes = new ArrayList<ChannelSortedResultNode>();
        parcel.readList(nodes, getClass().getClassLoader());;
        updated_time = parcel.readLong();
    }
    
}
