/*
 * Parses a JSON text into a return code and a list of related-title nodes, and carries both
 * through a Parcel. Each element of the relations array is handed to RelationsNode.newInstance.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Relations implements Parcelable{
	public int rtn;
	public ArrayList<RelationsNode> relations;
	
	/**
	 * Returns null for null or empty text, for text that is not a JSON object, or when an array
	 * element is not an object. A missing rtn becomes -1 and a missing relations array leaves an
	 * empty list, so {"rtn":0} yields rtn 0 with no nodes.
	 */
	public static Relations newInstance(String jSonStr){
		if (jSonStr == null || jSonStr.length() == 0) {
			return null;
		}
		Relations result = null;
		JSONObject jSonObj = null;
		try {
			jSonObj = new JSONObject(jSonStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		result = new Relations();
		result.rtn = jSonObj.optInt("rtn", -1);
		result.relations = new ArrayList<RelationsNode>();
		try {
			JSONArray array = jSonObj.optJSONArray("relations");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					result.relations.add(RelationsNode
							.newInstance(item));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	public Relations(){ }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rtn);
		dest.writeList(relations);
	}
	
	public Relations(Parcel in){
		readFromParcel(in);
	}
	public void readFromParcel(Parcel in) {
		rtn = in.readInt();
		// A fresh list is made because readList appends to the list it is given.
		relations = new ArrayList<RelationsNode>();
		in.readList(relations, this.getClass().getClassLoader());
	}

	public static final Parcelable.Creator<Relations> CREATOR = new Parcelable.Creator<Relations>() {

		public Relations createFromParcel(Parcel in) {
			return new Relations(in);
		}

		public Relations[] newArray(int size) {
			return new Relations[size];
		}
	};
}
