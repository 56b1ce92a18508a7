/*
 * Orders playing history entries newest first by modified time.
 */
package com.cyvolio.cloud.util;

import com.cyvolio.cloud.model.PlayingHistoryList;

import java.util.Comparator;

public class PlayingHistoryComparator implements Comparator{

	@Override
	public int compare(Object a, Object b) {
		return comparePlayTime((PlayingHistoryList.PlayingHistory)a, (PlayingHistoryList.PlayingHistory)b);
	}	
	
	/** 比较时间的大小 */
	public int comparePlayTime(PlayingHistoryList.PlayingHistory a1, PlayingHistoryList.PlayingHistory b) {
		long arg0 = a1.getModifiedTime();
		long arg1 = b.getModifiedTime();		
		// The arguments are swapped, so an entry at 200 sorts before one at 100. Anything that is
		// not a PlayingHistory fails the cast in compare.
		return Long.compare(arg1, arg0);		
	}	
}
