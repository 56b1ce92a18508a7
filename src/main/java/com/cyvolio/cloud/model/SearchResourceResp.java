/*
 * Wraps a list of search result items so it can pass through a Parcel. The list is written with
 * writeList and read back into a fresh ArrayList using SearchResultItem's class loader, which lets
 * readList rebuild each item through its CREATOR.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SearchResourceResp implements Parcelable{
	public List<SearchResultItem> items;
	public SearchResourceResp(){}
	
	public SearchResourceResp(Parcel p) {
		readFromParcel(p);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(items);
	}
	public void readFromParcel(Parcel in){
		items=new ArrayList<SearchResultItem>();
		in.readList(items, SearchResultItem.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<SearchResourceResp> CREATOR = new Parcelable.Creator<SearchResourceResp>() {
		public SearchResourceResp createFromParcel(Parcel in) {
			return new SearchResourceResp(in);
		}

		public SearchResourceResp[] newArray(int size) {
			return new SearchResourceResp[size];
		}
	};
}
