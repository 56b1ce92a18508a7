/*
 * Parses a search response into a resource list, a celebrity list and their totals, and carries
 * the result through a Parcel or a copy. newInstance fills the resource side first, then the
 * celebrity side, turning each array element into a node through the matching SearchResultNode
 * factory. copy and clone share the node objects but give the new result its own lists.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.cloud.model.SearchResultNode.SearchResultCelbNode;
import com.cyvolio.cloud.model.SearchResultNode.SearchResultResNode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult implements Parcelable,Cloneable{
	public int rtn;

	public int total;
	public int celebrityTotal;
	
	public ArrayList<SearchResultResNode> resList;
	
	public ArrayList<SearchResultCelbNode> celebrityList;
	
	/**
	 * newInstance does not set timestamp; it is only copied, written to the Parcel and read back.
	 */
	public long timestamp;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	// New lists, shared elements
	public SearchResult copy(){
		SearchResult result = new SearchResult();
		result.rtn = this.rtn;
		result.total = this.total;
		result.celebrityTotal = this.celebrityTotal;
		result.timestamp = this.timestamp;
		result.resList = new ArrayList<SearchResultResNode>();
		result.resList.addAll(this.resList);
		result.celebrityList = new ArrayList<SearchResultNode.SearchResultCelbNode>();
		result.celebrityList.addAll(this.celebrityList);
		return result;
	}
	
	/**
	 * Returns null for null or empty text, for text that is not a JSON object, or when an element
	 * of either array is not an object. A missing rtn gives -1, while negative or missing totals
	 * are clamped to 0, so total -1 becomes 0 but rtn stays -1. Missing arrays leave empty lists.
	 */
	public static SearchResult newInstance(String jSonStr) {
		if (jSonStr == null || jSonStr.length() == 0) {
			return null;
		}
		SearchResult result = null;
		JSONObject jSonObj = null;
		try {
			jSonObj = new JSONObject(jSonStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		result = new SearchResult();
		result.rtn = jSonObj.optInt("rtn", -1);
		result.total = jSonObj.optInt("total", -1);
		result.celebrityTotal = jSonObj.optInt("celebrity_total", -1);
		result.resList = new ArrayList<SearchResultNode.SearchResultResNode>();
		try {
			JSONArray array = jSonObj.optJSONArray("res_list");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					result.resList.add(SearchResultResNode.newInstance(item));
				}
			}
			// The clamp runs only after the loop succeeds; a failing element returns null before
			// it is reached.
			result.total = result.total<0?0:result.total;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		result.celebrityList = new ArrayList<SearchResultNode.SearchResultCelbNode>();
		try {
			JSONArray array = jSonObj.optJSONArray("celebrity_list");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					result.celebrityList.add(SearchResultCelbNode.newInstance(item));
				}
			}
			result.celebrityTotal = result.celebrityTotal<0?0:result.celebrityTotal;
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	/**
	 * Both lists start empty, so toString and copy have lists to work on for a result built with
	 * this constructor.
	 */
	public SearchResult(){
		resList = new ArrayList<SearchResultResNode>();
		celebrityList = new ArrayList<SearchResultNode.SearchResultCelbNode>();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rtn);
		dest.writeInt(total);
		dest.writeInt(celebrityTotal);
		dest.writeList(resList);
		dest.writeList(celebrityList);
		dest.writeLong(timestamp);
	}
	
	public SearchResult(Parcel in){
		readFromParcel(in);
	}
	/**
	 * The order must mirror writeToParcel: three ints, then two lists, then the long.
	 */
	public void readFromParcel(Parcel in) {
		rtn = in.readInt();
		total = in.readInt();
		celebrityTotal = in.readInt();
		resList = new ArrayList<SearchResultResNode>();
		in.readList(resList, this.getClass().getClassLoader());
		celebrityList = new ArrayList<SearchResultNode.SearchResultCelbNode>();
		in.readList(celebrityList, this.getClass().getClassLoader());
		timestamp = in.readLong();
	}
	
	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
		
		public SearchResult createFromParcel(Parcel in) {
			return new SearchResult(in);
		}

		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("rtn :"+rtn+"\n");
		builder.append("total :"+total+"\n");
		builder.append("celebrity total :"+celebrityTotal+"\n");
		builder.append("res list size :"+resList.size()+"\n");
		builder.append("celebrity list size :"+celebrityList.size()+"\n");
		return builder.toString();
	}

}
