/*
 * Builds a list of recommendation nodes from JSON with Gson and carries it between components
 * through a Parcel. newInstance parses the input and then calls isValid, so a caller gets either
 * null or an object whose every node passed its own check.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.xlgson.Gson;
import com.google.xlgson.JsonSyntaxException;
import com.cyvolio.cloud.util.ToastUtil;

import java.io.Reader;
import java.util.ArrayList;

public class Recommendation extends StaticFileBase{
  
	private static final long serialVersionUID = -9158345729303388891L;
	
	public int rtn;

	public ArrayList<RecommendationNode> nodes;

	/**
	 * Returns null for a null reader, for any parse exception (printed, not rethrown), for a null
	 * parse result, or for a result that fails isValid.
	 */
	public static Recommendation newInstance(Reader rd) {
		if (rd == null) {
			return null;
		}
		Recommendation result = null;
		Gson gson = new Gson();
		try {
			result = gson.fromJson(rd, Recommendation.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (result == null || !result.isValid()) {
			result = null;
		}
		return result;
	}

	/**
	 * Returns false when ToastUtil.isEmpty reports nodes as empty, or at the first node that fails
	 * its check; with three nodes where the second lacks a title, the loop stops at the second.
	 */
	public boolean isValid() {
		if (!ToastUtil.isEmpty(nodes)) {
			for (RecommendationNode node : nodes) {
				if (!node.isValid()) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		String str = "Recommendation:";
		for (RecommendationNode node : nodes) {
			str = str + node.toString();
		}
		return str;
	}
	
	public Recommendation(){

	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(rtn);
		dest.writeList(nodes);
	}
	
	public Recommendation(Parcel in){
		readFromParcel(in);
	}
	@Override
	public void readFromParcel(Parcel in) {
		// The base class data is read first because writeToParcel writes it before rtn and the
		// list.
		super.readFromParcel(in);
		rtn = in.readInt();
		nodes = new ArrayList<RecommendationNode>();
		in.readList(nodes, this.getClass().getClassLoader());
	}
	
	public static final Parcelable.Creator<Recommendation> CREATOR = new Parcelable.Creator<Recommendation>() {
		
		public Recommendation createFromParcel(Parcel in) {
			return new Recommendation(in);
		}

		public Recommendation[] newArray(int size) {
			return new Recommendation[size];
		}
	};
}
