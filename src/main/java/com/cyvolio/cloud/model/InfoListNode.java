/*
 * Models one media entry from an info list. newInstance copies ten keys from a JSONObject and
 * fills defaults for missing ones, and writeToParcel and readFromParcel carry those same ten
 * fields in one shared order. Equality and hashing go by movieid, so entries with the same id
 * count as one in sets and maps. The other fields, such as site, devicetype, movietype,
 * playingTime and totalTime, are not touched by the JSON or Parcel paths and hold only what
 * callers set.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class InfoListNode implements Parcelable {
	public String hd;
	public String title;
	public String update_status;
	public String type;
	public String poster;
	public String site;
	public String devicetype;
	public String movietype;
	public int available;
	public String getDevicetype() {
		return devicetype;
	}

	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}

	public String getMovietype() {
		return movietype;
	}

	public void setMovietype(String movietype) {
		this.movietype = movietype;
	}

	public int display;
	public String episodes;
	public String movieid;
	public String playingTime;
	public String totalTime;

	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public long modified_time;

	public long getModified_time() {
		return modified_time;
	}

	public void setModified_time(long modified_time) {
		this.modified_time = modified_time;
	}

	/**
	 * Missing keys get defaults instead of failing: empty strings for text, -1 for display, and 0
	 * for modified_time and available. Example: {"movieid":"42"} gives movieid "42", display -1,
	 * available 0 and title "". A null object returns null.
	 */
	public static InfoListNode newInstance(JSONObject infoObject) {
		if (infoObject == null) {
			return null;
		}
		InfoListNode node = new InfoListNode();

		node.hd = infoObject.optString("hd", "");
		node.title = infoObject.optString("title", "");
		node.update_status = infoObject.optString("update_status", "");
		node.type = infoObject.optString("type", "");
		node.poster = infoObject.optString("poster", "");
		node.display = infoObject.optInt("display", -1);
		node.episodes = infoObject.optString("episodes", "");
		node.movieid = infoObject.optString("movieid", "");
		node.modified_time = infoObject.optLong("modified_time", 0);
		node.available = infoObject.optInt("available", 0);
		return node;
	}

	public InfoListNode() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	// /////////////////////////////////////////////////////
	// Parcelable
	// /////////////////////////////////////////////////////
	public InfoListNode(Parcel in) {
		readFromParcel(in);
	}	
	
	/**
	 * Two nodes are equal if they are the same object or their non-null movieid values are equal,
	 * and hashCode is derived from movieid when it is set.
	 */
	@Override
	public boolean equals(Object o) {
		// A node whose movieid is null equals only itself, because a match needs the other side's
		// movieid to be non-null and equal to this one's. Two different objects with the same
		// non-null id are equal.
		boolean b=false;
		if(o != null&&o instanceof InfoListNode){
			InfoListNode temp=(InfoListNode)o;
			if(this==temp){
				return true;
			}
			if(temp.movieid!=null&&temp.movieid.equals(movieid)){
				b=true;
			}

		}
		return b;
	} 

	@Override
	public int hashCode() {
		// Falls back to the identity hash when movieid is null. This agrees with equals, which
		// treats such a node as equal only to itself.
		return movieid != null ? movieid.hashCode() : super.hashCode();
	}

	public static final Parcelable.Creator<InfoListNode> CREATOR = new Parcelable.Creator<InfoListNode>() {
		@Override
		public InfoListNode createFromParcel(Parcel in) {
			return new InfoListNode(in);
		}

		@Override
		public InfoListNode[] newArray(int size) {
			return new InfoListNode[size];
		}
	};

	/**
	 * This write order must match readFromParcel field for field. Fields that appear in neither
	 * method come back null or zero after a round trip.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(hd);
		dest.writeString(title);
		dest.writeString(update_status);
		dest.writeString(type);
		dest.writeString(poster);
		dest.writeInt(display);
		dest.writeString(episodes);
		dest.writeString(movieid);
		dest.writeLong(modified_time);
		dest.writeInt(available);
	}

	/**
	 * Called from the Parcel constructor, so it is the only place the ten parcelled fields get
	 * their values on that path.
	 */
	public void readFromParcel(Parcel in) {
		hd = in.readString();
		title = in.readString();
		update_status = in.readString();
		type = in.readString();
		poster = in.readString();
		display = in.readInt();
		episodes = in.readString();
		movieid = in.readString();
		modified_time = in.readLong();
		available = in.readInt();

	}

	/**
	 * Joins labels and values with no separators. Example: modified_time 5 and title "A" give
	 * "modified_time5titleA".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("modified_time").append(modified_time).append("title").append(title);
		return sb.toString();
	}

	public String getHd() {
		return hd;
	}

	public void setHd(String hd) {
		this.hd = hd;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUpdate_status() {
		return update_status;
	}

	public void setUpdate_status(String update_status) {
		this.update_status = update_status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public String getEpisodes() {
		return episodes;
	}

	public void setEpisodes(String episodes) {
		this.episodes = episodes;
	}

	public String getMovieid() {
		return movieid;
	}

	public void setMovieid(String movieid) {
		this.movieid = movieid;
	}

	

	public String getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}

	public String getPlayingTime() {
		return playingTime;
	}

	public void setPlayingTime(String playingTime) {
		this.playingTime = playingTime;
	}

	

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	
}
