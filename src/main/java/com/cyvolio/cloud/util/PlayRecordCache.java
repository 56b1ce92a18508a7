/*
 * Process-wide in-memory cache of play history and favourites, kept in two static lists. Finding,
 * replacing and removing entries all go through ArrayList.indexOf, so they depend on the equals of
 * PlayingHistory and PlayRecord. The remove and find methods build a probe object that holds only
 * a movie id, which matches an entry only when equals compares by movie id. loadQueryResult
 * replaces a whole list with query results, while the add methods insert or update one entry at a
 * time.
 */
package com.cyvolio.cloud.util;

import android.annotation.SuppressLint;

import com.cyvolio.cloud.manager.data.BaseDataManager.QueryType;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.model.PlayingHistoryList.PlayingHistory;
import com.cyvolio.cloud.model.play.PlayRecord;
import com.cyvolio.cloud.model.play.WebPlayRecord;

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public final class PlayRecordCache {
	static final String logTag = PlayRecordCache.class.getSimpleName();
	public static boolean cacheEnabled = false;
	
	// 播放历史
	private static ArrayList<PlayingHistory> playHistoryList = new ArrayList<PlayingHistoryList.PlayingHistory>();
	
	// 收藏记录列表
	private static ArrayList<PlayRecord> collectList = new ArrayList<PlayRecord>();
	
	/**
	 * If an equal entry exists, it is replaced in place and keeps its position; otherwise the
	 * record is appended.
	 */
	public static void addCollectRecord(PlayRecord playRecord)
	{
		int index = collectList.indexOf(playRecord);
		LogUtil.logDebug(logTag, "addCollRecordByPlayRecord index = " + index);
		if (index >= 0) { // 已存在
			collectList.set(index, playRecord);
		} else {
			collectList.add(playRecord);
		}
	}
	
	/**
	 * Removes only the first match and does nothing when no entry matches.
	 */
	public static void removeCollectRecord(String movieid)
	{
		WebPlayRecord wpr = new WebPlayRecord();
		wpr.setMovieId(movieid);		
		int index = collectList.indexOf(wpr);
		if (index >= 0) { // 已存在
			collectList.remove(index);
		}
	}
	
	public static void addPlayHistory(PlayingHistory playingHistory)
	{
		int index = playHistoryList.indexOf(playingHistory);
		LogUtil.logError(logTag, "addPlayHistoryToDatabaseCase index = " + index);
		if (index >= 0) { // 已存在
			playHistoryList.set(index, playingHistory);
		} else {
			LogUtil.logError(logTag, "addPlayHistoryToDatabaseCase index = " + index);
			playHistoryList.add(playingHistory);
		}
	}
	
	public static void removePlayHistory(String movieid)
	{
		PlayingHistory ph = new PlayingHistory();
		ph.setMovieid(movieid);
		
		int index = playHistoryList.indexOf(ph);
		if (index >= 0) { // 已存在
			playHistoryList.remove(index);
		}
	}
	
	// 加载查询的结果
	public static void loadQueryResult(QueryType queryType, ArrayList<PlayRecord> list) {
		
		// For QUERY_PLAY every element must be a WebPlayRecord because of the cast, and each is
		// converted to a PlayingHistory. For QUERY_COLLECT the records are stored as they are. Any
		// other type leaves both lists unchanged. Each list is cleared before it is refilled, so
		// an empty result empties that list.
		if (queryType.equals(QueryType.QUERY_PLAY)) {
			// 清空现有的播放记录
			playHistoryList.clear();
			for (int i = 0; i < list.size(); ++i) {
				WebPlayRecord wpr = (WebPlayRecord) list.get(i);
				PlayingHistory ph = new PlayingHistory();
				copyToHistory(wpr, ph);
				playHistoryList.add(ph);
			}
		} else if (queryType.equals(QueryType.QUERY_COLLECT)) {
			collectList.clear();
			for (int i = 0; i < list.size(); ++i) {
				collectList.add(list.get(i));
			}
		}
	}
	
	public static void clearAll() {
		playHistoryList.clear();
		collectList.clear();
	}
	
	/**
	 * Fields are paired by this method, not by matching names: poster takes getTitle(), episodes
	 * takes getReferrer() and movietype takes getUrl(). Anyone reading a PlayingHistory built here
	 * must expect these pairings.
	 */
	private static void copyToHistory(WebPlayRecord src, PlayingHistory dest) {
		dest.setMovieid(src.getMovieId());
		dest.setModifiedTime(src.getLastOperateTime());
		dest.setEpisodes(src.getReferrer());
		dest.setUpdate_status(src.getPageTitle());
		dest.setHdLevel(src.getSubMovieId());
		dest.setPoster(src.getTitle());
		dest.setTitle(src.getMovieName());
		dest.setSource(src.getChannel());
		dest.setType(src.getType());
		// The play position and duration are stored as strings formatted by ToastUtil.formatTime,
		// not as numbers.
		dest.setPlayingTime(ToastUtil.formatTime(src.getLastPlayPos()));
		dest.setTotalTime(ToastUtil.formatTime(src.getDuration()));
		dest.setMovietype(src.getUrl());
		
		// 剧集索引存放在 available 字段
		dest.setAvailable(src.getEpisodeIndex());
	}

	/**
	 * Returns a PlayRecord for QUERY_COLLECT, a PlayingHistory for any other type, or null when
	 * nothing matches.
	 */
	public static Object findRecord(String movieId, QueryType queryType) {
		if (queryType == QueryType.QUERY_COLLECT) {
			// 读取收藏
			WebPlayRecord wpr = new WebPlayRecord();
			wpr.setMovieId(movieId);

			int index = collectList.indexOf(wpr);
			if (index >= 0) {
				return collectList.get(index);
			}
		} else {
			// 播放记录
			PlayingHistory ph = new PlayingHistory();
			ph.setMovieid(movieId);

			int index = playHistoryList.indexOf(ph);
			if (index >= 0) {
				return playHistoryList.get(index);
			}
		}
		
		return null;
	}
	
	public static ArrayList<PlayingHistory> getPlayHistory() {
		// This is the live list, not a copy, so changes made by the caller change the cache.
		return playHistoryList;
	}

	public static ArrayList<PlayRecord> getCollectRecords() {
		return collectList;
	}
}
