/*
 * Turns a store service's JSON reply into a list of app entries, each a serializable bag of public
 * fields filled straight from one element of the reply's info array.
 */
package com.cyvolio.cloud.app;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用商店服务中某个APP的信息类
 * 
 */
@SuppressWarnings("serial")
public class AppObject implements Serializable{
	
	public String name; 		// 应用名称
	public String version; 		// 应用版本号
	public String size; 		// 应用大小
	public String poster; 		// APP图标
	public String url; 			// APP下载地址
	public String intro; 		// APP简介
	public int sequence; 		// APP排列序号
	/**
	 * selected and extra are not filled by parseAppList and keep their defaults.
	 */
	public boolean selected;
	public String extra;

	/**
	 * 解析字符串到应用列表
	 */
	public static ArrayList<AppObject> parseAppList(String jsonStr){
		
		Log.i("AppObject", "jsonStr:" + jsonStr);
		
		// Returns null for null input or a nonzero rtn; a missing rtn reads as 0 and counts as
		// success.
		if(jsonStr == null)
			return null;
		
		// Stays null when the text is not valid JSON, because the exception is caught below and
		// this value is returned.
		ArrayList<AppObject> list = null;
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			int rtn = json.optInt("rtn");       
			if(rtn != 0)
				return null;
			
			JSONArray array = json.optJSONArray("info");
			list = new ArrayList<AppObject>();
			
			for(int i=0; i<array.length(); i++){
				AppObject appObject = new AppObject();
				JSONObject jsonItem = array.optJSONObject(i); 
				// Missing keys become empty strings, and a missing sequence becomes 0.
				appObject.name = jsonItem.optString("name");
				appObject.version = jsonItem.optString("version");  
				appObject.size = jsonItem.optString("size");
				appObject.poster = jsonItem.optString("poster"); 
				appObject.url = jsonItem.optString("url");
				appObject.intro = jsonItem.optString("intro");
				appObject.sequence = jsonItem.optInt("sequence");
				list.add(appObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}
}
