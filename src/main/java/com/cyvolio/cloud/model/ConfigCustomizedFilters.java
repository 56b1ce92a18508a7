/*
 * Holds one customized filter, made of a type string and a list of conditions. It is checked as a
 * whole, turned into list URLs, and passed between components by Parcel or by Java serialization.
 * A filter is valid only when its type and every one of its conditions pass, and the Parcel
 * methods write and read the fields in the same order.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyvolio.cloud.manager.ApiClient;
import com.cyvolio.cloud.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class ConfigCustomizedFilters implements Parcelable, Serializable{
	/**
	 * Changing this value stops Java serialization from reading instances stored under the old
	 * value.
	 */
	private static final long serialVersionUID = 7085734725654473032L;
	public String type;
	public ArrayList<ConfigCustomizedFiltersConditions> conditions;
	
	
	/**
	 * Returns false when type is null or "", when ToastUtil.isEmpty reports the conditions list
	 * empty, or when any one condition fails its own isValid. The loop stops at the first
	 * condition that fails.
	 */
	public boolean isValid(){
		if(TextUtils.isEmpty(type)
				||ToastUtil.isEmpty(conditions)){
			return false;
		}
		
		for(ConfigCustomizedFiltersConditions con:conditions){
			if(!con.isValid()){
				return false;
			}
		}
		return true;
	}
	
	public String getAllURL(){
		// For type "movie" this gives "/tv/list?type=movie". A null type is concatenated as the
		// text "null".
		return "/tv/list?type=" + type;
	}
	
	/**
	 * 按type和分页参数生成获取全部条目的url。
	 * @param page 页码
	 * @param pageSize 每页条数
	 */
	public String createUrl4GetAllItems(int page,int pageSize){
		return ApiClient.buildPageUrl(type,  String.valueOf(page),  String.valueOf(pageSize));
	}
	

	   public static final Parcelable.Creator<ConfigCustomizedFilters> CREATOR
       = new Parcelable.Creator<ConfigCustomizedFilters>() {

		@Override
		public ConfigCustomizedFilters createFromParcel(Parcel in) {
			return new ConfigCustomizedFilters(in);
		}

		@Override
		public ConfigCustomizedFilters[] newArray(int size) {
			return new ConfigCustomizedFilters[size];
		}
	};
	
	public ConfigCustomizedFilters(){}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public ConfigCustomizedFilters(Parcel in) {
		readFromParcel(in);
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type);
		out.writeList(conditions);
	}

	/**
	 * Reads mirror writeToParcel: type first, then the list. A fresh list gives readList a target,
	 * and this class's loader resolves the element class.
	 */
	public void readFromParcel(Parcel in) {
		type=in.readString();
		conditions = new ArrayList<ConfigCustomizedFiltersConditions>();
		in.readList(conditions, getClass().getClassLoader());
	}
}
