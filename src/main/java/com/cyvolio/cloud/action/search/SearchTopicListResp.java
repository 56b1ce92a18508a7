/*
 * Turns a search-topics JSON response into a SearchTopicListResp holding topics, each with its own
 * videos, and sorts both levels ascending by their sort numbers. newInstance copies the scalar
 * fields and builds each TopicItem through TopicItem.parse, which in turn builds each VideoItem
 * through VideoItem.parse; the topic list is sorted last. Missing scalar keys fall back to the
 * org.json defaults, "" for strings and 0 for ints.
 */
package com.cyvolio.cloud.action.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
Search Topic List响应解析
*/
public class SearchTopicListResp {
	public String Command_id;
	public String XL_LocationProtocol;
	public int rtn_code;
	public ArrayList<TopicItem> topic_list;
	
	public static SearchTopicListResp newInstance(JSONObject request) {
		if (request == null) return null;
		SearchTopicListResp readObject = new SearchTopicListResp();
		readObject.Command_id = request.optString("Command_id" );
		readObject.XL_LocationProtocol = request.optString("XL_LocationProtocol" );
		readObject.rtn_code = request.optInt("rtn_code" );
		JSONArray readArray;
		try {
			// getJSONArray throws when "topic_list" is absent or not an array, so topic_list then
			// stays null rather than empty; if a later element is not an object, the catch keeps
			// the items parsed so far.
			readArray = request.getJSONArray("topic_list");
			if (readArray != null) {
				readObject.topic_list = new ArrayList<TopicItem>();
				int length = readArray.length();
				for (int i = 0; i < length; i++) {
					TopicItem obj = TopicItem.parse(readArray.getJSONObject(i));
					readObject.topic_list.add(obj);
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (readObject.topic_list != null) {
			// Orders topics by topic_sort ascending, so sorts 3, 1, 2 become 1, 2, 3;
			// Collections.sort is stable, so equal values keep their response order.
			Collections.sort(readObject.topic_list, new Comparator() {
				public int compare(Object arg0, Object arg1) {
					return compareSort((TopicItem)arg0, (TopicItem)arg1);
				}

				public int compareSort(TopicItem item1, TopicItem item2) {
					int pp1 = 0;
					int pp2 = 0;
					pp1 = (int) item1.sort;
					pp2 = (int) item2.sort;
					if (pp1 > pp2) {
						return 1;
					} else if (pp1 == pp2) {
						return 0;
					} else {
						return -1;
					}
				}
			});
		}

		return readObject;
	}
	
	public static class TopicItem {
		public String title;
		public int sort;
		public ArrayList<VideoItem> videoList;
		
		public static TopicItem parse(JSONObject request) {
			if (request == null) return null;
			TopicItem readObject = new TopicItem();
			readObject.title = request.optString("topic_title");
			readObject.sort = request.optInt("topic_sort");
			
			JSONArray readArray;
			try {
				// As with topic_list, a missing "video_list" leaves videoList null; an element
				// failure jumps past the sort below, so a partial list stays in response order.
				readArray = request.getJSONArray("video_list");
				if (readArray != null) {
					readObject.videoList = new ArrayList<VideoItem>();
					int length = readArray.length();
					for (int i = 0; i < length; i++) {
						VideoItem obj = VideoItem.parse(readArray.getJSONObject(i));
						readObject.videoList.add(obj);
					}
					
					// Videos are sorted by their own "sort" key, ascending, with the same
					// three-way comparison used for topics.
					Collections.sort(readObject.videoList, new Comparator() {
						public int compare(Object arg0, Object arg1) {
							return compareSort((VideoItem)arg0, (VideoItem)arg1);
						}

						public int compareSort(VideoItem item1, VideoItem item2) {
							int pp1 = 0;
							int pp2 = 0;
							pp1 = (int) item1.sort;
							pp2 = (int) item2.sort;
							if (pp1 > pp2) {
								return 1;
							} else if (pp1 == pp2) {
								return 0;
							} else {
								return -1;
							}
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return readObject;
		}
	}
	
	public static class VideoItem {
		public String title;
		public int sort;
		public String poster;
		public String index;
		public String recommendResourceId;
		
		public static VideoItem parse(JSONObject request) {
			if (request == null) return null;
			VideoItem readObject = new VideoItem();
			readObject.title = request.optString("title");
			readObject.sort = request.optInt("sort");
			readObject.poster = request.optString("poster");
			readObject.index =  request.optString("index");
			readObject.recommendResourceId = request.optString("recommend_resource_id");
			return readObject;
		}
	}
}
