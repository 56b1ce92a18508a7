/*
 * Parses a JSON list response into a flat video list and titled groups. Parts of type 100 are
 * merged into videos, and every other type becomes a PartInfo with its own videos, kept only when
 * it has at least one. Each list stays null when no part of its kind appears.
 */
package com.cyvolio.cloud.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 影片的列表结果
 */
public class PartListResult {
	public int listSize;
	public ArrayList<ResourceInfo> videos;
	public ArrayList<PartInfo> parts;

	public static class ResourceInfo implements Serializable {
		public String videoId;
		public String name;
		public int classify;
		/**
		 * 海报图的地址
		 */
		public String imageUrl;
		/**
		 * 资源类型
		 */
		public int resType;

		/**
		 * Each entry needs filename, video_id, classify and poster_url; at the first entry missing
		 * one, the loop stops and the entries parsed so far are returned.
		 */
		public static ArrayList<ResourceInfo> parseList(JSONArray jsonArray,
				int resType) {
			ArrayList<ResourceInfo> videos = new ArrayList<ResourceInfo>();
			for (int i = 0, length = jsonArray.length(); i < length; i++) {
				try {
					ResourceInfo part = new ResourceInfo();
					JSONObject jo = jsonArray.getJSONObject(i);
					part.name = jo.getString("filename");
					part.videoId = jo.getString("video_id");
					part.classify = jo.getInt("classify");
					part.imageUrl = jo.getString("poster_url");
					// resType is the part's type passed in by the caller, not a value read from
					// the item.
					part.resType = resType;
					videos.add(part);
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}
			return videos;
		}

		@Override
		public String toString() {
			return "ResourceInfo [name=" + name + ", classify=" + classify
					+ ", videoId=" + videoId + ", imageUrl=" + imageUrl
					+ ", resType=" + resType + "]";
		}
	}

	public static class PartInfo implements Serializable {
		public String title;
		public int type;
		public ArrayList<ResourceInfo> videos;
	}

	public static PartListResult parse(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		PartListResult result = new PartListResult();
		try {
			// A JSONException anywhere is caught below, and the partly filled result is returned,
			// not null; for example, a missing list_size leaves listSize at 0 and both lists null.
			result.listSize = jsonObject.getInt("list_size");
			JSONArray partListArray = jsonObject.getJSONArray("part_list");
			for (int i = 0, length = partListArray.length(); i < length; i++) {
				JSONObject partObject = partListArray.getJSONObject(i);
				int type = partObject.getInt("type");
				if (type == 100) {
					if (result.videos == null) {
						result.videos = new ArrayList<ResourceInfo>();
					}
					ArrayList<ResourceInfo> innerParts = ResourceInfo
							.parseList(
									partObject.getJSONArray("video_info_list"),
									type);
					result.videos.addAll(innerParts);
				} else {
					PartInfo part = new PartInfo();
					if (result.parts == null) {
						result.parts = new ArrayList<PartInfo>();
					}
					part.title = partObject.getString("title");
					part.type = partObject.getInt("type");
					part.videos = ResourceInfo.parseList(
							partObject.getJSONArray("video_info_list"), type);
					if(part.videos.size() > 0) {
						result.parts.add(part);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
