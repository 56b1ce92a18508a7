/*
 * One filter condition that pairs a key with a request path fragment. It is valid only when both
 * are non-empty, it can build a paged query URL, and it travels by Parcel or by Java
 * serialization.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class ConfigCustomizedFiltersConditions implements Parcelable, Serializable{
	private static final long serialVersionUID = 1044849655319168766L;
	
	public String key;
	public String req_url;

	/**
	 * A null or "" value in either field makes this return false, and that also makes the owning
	 * ConfigCustomizedFilters.isValid return false.
	 */
	public boolean isValid(){
		if(TextUtils.isEmpty(key)
				||TextUtils.isEmpty(req_url)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * 拼接req_url与分页参数，生成查询url。
	 * @param page 页码
	 * @param pagesize 每页条数
	 */
	public String getQueryUrl(int page, int pagesize) {
		// req_url is placed unchanged after a fixed host prefix, so it must already contain a
		// query string. With page 2 and pagesize 20 the result ends in "&page=2&pagesize=20".
		return "http://media.example/"+req_url+"&page=" + String.valueOf(page) + "&pagesize="
                + String.valueOf(pagesize);

	}
	
	
	   public static final Parcelable.Creator<ConfigCustomizedFiltersConditions> CREATOR
       = new Parcelable.Creator<ConfigCustomizedFiltersConditions>() {

		@Override
		public ConfigCustomizedFiltersConditions createFromParcel(Parcel in) {
			return new ConfigCustomizedFiltersConditions(in);
		}

		@Override
		public ConfigCustomizedFiltersConditions[] newArray(int size) {
			return new ConfigCustomizedFiltersConditions[size];
		}
	};
	
	public ConfigCustomizedFiltersConditions(){}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public ConfigCustomizedFiltersConditions(Parcel in) {
		readFromParcel(in);
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(key);
		out.writeString(req_url);
	}

	/**
	 * Reads must follow writeToParcel's order: key, then req_url.
	 */
	public void readFromParcel(Parcel in) {
		key=in.readString();
		req_url = in.readString();
	}
}
