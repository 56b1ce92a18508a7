/*
 * Parses a JSON array of program objects into a list of CycleProgram, with a return code and an
 * update time, and carries the result through a Parcel. newInstance returns null for empty text,
 * for text that is not a JSON array, and when any element is not an object.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CycleProgramResult implements Parcelable{
	public int rtn;
	/**
	 * Each constructor except the Parcel one also sets this list. The Parcel constructor builds
	 * its own list in readFromParcel.
	 */
	public ArrayList<CycleProgram> nodes  = new ArrayList<CycleProgram>();
	public long updated_time;
	
	@Override
	public CycleProgramResult clone(){
		CycleProgramResult result = new CycleProgramResult();
		result.rtn = this.rtn;
		result.nodes = new ArrayList<CycleProgram>();
		result.nodes.addAll(nodes);
		return result;
	}
	
	public static CycleProgramResult newInstance(String jsonStr){
		if(jsonStr==null || jsonStr.length()==0){
			return null;
		}
		 
		JSONArray array = null;
		try {
			array = new JSONArray(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		// rtn and updated_time stay 0, because the array carries neither value.
		CycleProgramResult result = new CycleProgramResult();
		result.nodes = new ArrayList<CycleProgram>();
		if(array!=null){
			try{
				// The input "[]" gives a result with an empty list, not null.
				for(int i=0;i<array.length();i++){
					JSONObject obj = array.getJSONObject(i);
					CycleProgram node = CycleProgram.newInstance(obj);
					result.nodes.add(node);
				}
			}catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			
		}
		return result;
	}
	
	   public static final Parcelable.Creator<CycleProgramResult> CREATOR
       = new Parcelable.Creator<CycleProgramResult>() {

		@Override
		public CycleProgramResult createFromParcel(Parcel in) {
			return new CycleProgramResult(in);
		}

		@Override
		public CycleProgramResult[] newArray(int size) {
			return new CycleProgramResult[size];
		}
	};
	
	public CycleProgramResult(){
		nodes = new ArrayList<CycleProgram>();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public CycleProgramResult(Parcel in) {
		readFromParcel(in);
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(rtn);
		out.writeList(nodes);
		out.writeLong(updated_time);
	}

	/**
	 * Same order as writeToParcel: rtn, nodes, updated_time.
	 */
	public void readFromParcel(Parcel in) {
		rtn = in.readInt();
		nodes = new ArrayList<CycleProgram>();
		in.readList(nodes, getClass().getClassLoader());
		updated_time = in.readLong();
	}
}
