/*
 * Describes one title in a sorted channel listing: ids, text fields, two scores, flags and a view
 * count. newInstance fills it from a JSON object with a fallback for each missing key, and the
 * parcel methods move all thirteen fields in one fixed order.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ChannelSortedResultNode implements Parcelable{
    
    public ChannelSortedResultNode() {

    }

    public static final Parcelable.Creator<ChannelSortedResultNode> CREATOR = new Parcelable.Creator<ChannelSortedResultNode>() {
        public ChannelSortedResultNode createFromParcel(Parcel in) {
            ChannelSortedResultNode node = new ChannelSortedResultNode(in);
            return node;
        }
    
        @Override
        public ChannelSortedResultNode[] newArray(int size) {
            return new ChannelSortedResultNode[size];
        }
    };

    /**
     * Returns null only for a null object; otherwise every field is set. Missing strings become ""
     * and missing numbers become -1, so an absent score reads -1.0 rather than 0.
     */
    public static ChannelSortedResultNode newInstance(JSONObject jNode)
    {
        if( jNode == null )
            return null;
            
        ChannelSortedResultNode info = new ChannelSortedResultNode();
        
        info.movieid = jNode.optString("movieid", "");
        info.type = jNode.optString("type", "");
        info.title = jNode.optString("title", "");
        info.poster = jNode.optString("poster", "");
        info.douban_score = jNode.optDouble("douban_score", -1);
        info.imdb_score = jNode.optDouble("imdb_score", -1);

        info.director = jNode.optString("director", "");
        info.actor = jNode.optString("actor", "");
        info.genres = jNode.optString("genres", "");

        info.update_status = jNode.optString("update_status", "");
        info.hd = jNode.optString("hd", "");

        info.is_new = jNode.optInt("is_new", -1);

        info.vv = jNode.optLong("vv", -1);
        
        return info;

    }

    public ChannelSortedResultNode(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The write order of strings, doubles, int and long must be mirrored by readFromParcel, since
     * a mismatch would shift every later value.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        
        parcel.writeString(movieid);
        parcel.writeString(type);
        parcel.writeString(title);
        parcel.writeString(poster);
        parcel.writeDouble(douban_score);
        parcel.writeDouble(imdb_score);

        parcel.writeString(director);
        parcel.writeString(actor);
        parcel.writeString(genres);

        parcel.writeString(update_status);
        parcel.writeString(hd);
        parcel.writeInt(is_new);
        parcel.writeLong(vv);

    }

    public void readFromParcel(Parcel parcel) {
        movieid = parcel.readString();
        type = parcel.readString();
        title = parcel.readString();
        poster = parcel.readString();
        douban_score = parcel.readDouble();
        imdb_score = parcel.readDouble();

        director = parcel.readString();
        actor = parcel.readString();
        genres = parcel.readString();

        update_status = parcel.readString();
        hd = parcel.readString();
        is_new = parcel.readInt();
        vv = parcel.readLong();
        
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public String movieid;
      
    public String type;
    
    public String title;
    
    public String poster;
    
    /**
     * Holds -1 when the JSON omits "douban_score"; imdb_score follows the same rule.
     */
    public double douban_score;
    
    public double imdb_score;
    
    public String director;
    
    public String actor;
    
    public String genres;
    
    public String update_status;
    
    public String hd;
    
    /**
     * Holds -1 when "is_new" is missing.
     */
    public int is_new;

    /**
     * Stored as a long, -1 when "vv" is missing.
     */
    public long vv;
    

}
