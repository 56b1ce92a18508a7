/*
 * Plain holder of an episode list; episodes stays null until a caller assigns it, and EpisodeInfo
 * fields default to null or 0.
 */
package com.cyvolio.cloud.model;

import java.util.ArrayList;

/**
 * 影片详情中的剧集列表
 */
public class VideoDetailInfo {
	public ArrayList<EpisodeInfo> episodes;

	/**
	 * One episode: its file ids and size, its name, and for variety shows a title that starts
	 * with a 10-character issue date.
	 */
	public static class EpisodeInfo {
		public String gcid;
		public String cid;
		public long fileSize;
		public String episodeName;
		public String varietyTitle;
	}
}
