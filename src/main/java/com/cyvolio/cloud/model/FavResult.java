/*
 * Favorites result holding a return code, a total count, a node list and an update time. It can be
 * copied and passed through a Parcel. clone simply calls copy, and toString reports counts only.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FavResult implements Parcelable {
	public int rtn;
	
	/**
	 * Stored separately from nodes.size(). copy and the Parcel pass it along as given, so the two
	 * values can differ.
	 */
	public int total;
	
	public ArrayList<InfoListNode> nodes = new ArrayList<InfoListNode>();
	
	public long updatedTime;
	
	
	/**
	 * 复制列表本身，列表中的元素共用。
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Never throws in practice, despite the signature, because copy builds a new object
		// instead of calling Object.clone.
		return this.copy();
	}
	
	/**
	 * New list, shared elements: changes to an InfoListNode show in both copies, adding or
	 * removing does not.
	 */
	public FavResult copy(){
		FavResult result = new FavResult();
		result.rtn = this.rtn;
		result.total = this.total;
		result.updatedTime = this.updatedTime;
		result.nodes = new ArrayList<InfoListNode>();
		result.nodes.addAll(nodes);
		return result;
	}
	
    public static final Parcelable.Creator<FavResult> CREATOR
        = new Parcelable.Creator<FavResult>() {

 		@Override
 		public FavResult createFromParcel(Parcel in) {
 			return new FavResult(in);
 		}

 		@Override
 		public FavResult[] newArray(int size) {
 			return new FavResult[size];
 		}
 	};
 	
 	public FavResult(){
 		nodes = new ArrayList<InfoListNode>();
 	}
 	
 	@Override
 	public int describeContents() {
 		return 0;
 	}

 	public FavResult(Parcel in) {
 		readFromParcel(in);
 	}

 	public void writeToParcel(Parcel out, int flags) {
 		out.writeInt(rtn);
 		out.writeInt(total);
 		out.writeList(nodes);
 		out.writeLong(updatedTime);
 	}

 	/**
 	 * Same order as writeToParcel: rtn, total, nodes, updatedTime. The list is recreated before
 	 * readList fills it.
 	 */
 	public void readFromParcel(Parcel in) {
 		rtn=in.readInt();
 		total=in.readInt();
 		nodes = new ArrayList<InfoListNode>();
 		in.readList(nodes, getClass().getClassLoader());
 		updatedTime=in.readLong();
 	}
 	
 	 @Override
 	 public String toString(){
 		 // Prints only counts. For example, with rtn 0, total 5 and three nodes it gives "rtn :0",
 		 // "total :5" and "list size :3", each on its own line.
 		 StringBuilder sb = new StringBuilder();
 		 sb.append("rtn :").append(rtn).append("\n")
 		 .append("total :").append(total).append("\n")
 		 .append("list size :").append(nodes.size()).append("\n");
 		 return sb.toString();
 	 }

}
