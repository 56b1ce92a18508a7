/*
 * Reads and writes playing history, favourite movies and favourite channels through
 * DatabaseHelper, opening a database handle per call rather than keeping one. Playing history rows
 * are keyed by the uid, movieid and submovieid columns; saving either updates the matching row or
 * inserts a new one, with a cap of 3000 rows counted per uid. Favourites are always stored under
 * uid 0. Favourite channels keep a per-name save counter, and queryFavChannels returns only
 * channels whose counter has passed 1.
 */
package com.cyvolio.cloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.cloud.model.InfoListNode;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HistoryDao {
	
	private DatabaseHelper dbHelper = null;
	
	public HistoryDao(Context context) {
		dbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Synchronized on this DAO, so concurrent saves through the same instance cannot interleave
	 * their lookup and insert; the other methods take no lock.
	 */
	public synchronized void savePlayingHistory(PlayingHistoryList.PlayingHistory history){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("movieid", history.movieId);
		// The columns are filled from differently named fields: submovieid from hdLevel, source
		// from episodeCount and uid from playedTime; every lookup below matches on these same
		// values.
		values.put("submovieid",history.hdLevel);
		values.put("title",history.title);
		values.put("playing_time",history.playingTime);
		values.put("total_time",history.totalTime);
		values.put("source",history.episodeCount);
		values.put("uid",history.playedTime);
		// Stored as getCorrectedTime() unscaled, whereas saveFavourite divides the same clock by
		// 1000.
		values.put("modified_time", TimeUtil.getCorrectedTime());
		values.put("site", history.getSite());
		values.put("smallimgurl", history.getPosterUrl());
		Cursor cursor = db.rawQuery("select id from playing_history where uid=? and movieid=? and submovieid=?",
				new String[] {String.valueOf(history.playedTime), String.valueOf(history.movieId), String.valueOf(history.hdLevel)});
		int _id = -1;
		if (cursor.moveToNext()) {
			_id = cursor.getInt(0);
		}
		cursor.close();
		if (_id < 0) {
			cursor = db.rawQuery("select count(*) from playing_history where uid=?",
					new String[] {String.valueOf(history.playedTime)});
			int count = 0;
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			
			// once the limit is reached, drop the oldest entry before inserting
			if (count >= 3000) {
				// The count is per uid, but the row removed is the one with the lowest id in the
				// whole table, whatever its uid; a uid at 3000 rows stays at 3000 after the insert
				// only when that row was its own.
				Cursor oldestCursor = db.rawQuery("select id from playing_history order by id", null);
				if (oldestCursor.moveToFirst()) {
					db.delete("playing_history", "id=?", new String[]{String.valueOf(oldestCursor.getInt(0))});
				}
				oldestCursor.close();
			}
			
			db.insert("playing_history", "id", values);
			cursor.close();
			LogUtil.logDebug("sqliteManager", "insert/playerhistory " + history.toString());
		} else {
			// The update rewrites every column, the key columns with their same values, and
			// touches all rows sharing the key if more than one exists.
			db.update("playing_history", values, "uid=? and movieid=? and submovieid=?", new String[] {String.valueOf(history.playedTime), String.valueOf(history.movieId), String.valueOf(history.hdLevel)});
			LogUtil.logDebug("sqliteManager", "update/playerhistory " + history.toString());
		}
		db.close();
	}
	
	public void saveFavourite(InfoListNode node) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Favourites store the corrected time divided by 1000 and always use uid 0, so each
		// movieid has at most one favourite row.
		long modified_time = TimeUtil.getCorrectedTime() / 1000;
		ContentValues values = new ContentValues();
		values.put("movieid", node.movieid);
		values.put("uid",0L);
		values.put("title",node.title);
		values.put("modified_time", modified_time);
		
		Cursor cursor = db.rawQuery("select id from favourite where uid=? and movieid=? ",
				new String[] {String.valueOf(0L), String.valueOf(node.movieid)});
		int _id = -1;
		if (cursor.moveToFirst()) {
			_id = cursor.getInt(0);
		}
		cursor.close();
		// A repeat save of the same movieid only refreshes its title and modified_time.
		if (_id < 0) {
			db.insert("favourite", "id", values);
			LogUtil.logDebug("sqliteManager", "insert/fav " + node.toString());
		} else {
			db.update("favourite", values, "uid=? and movieid=?", new String[]{String.valueOf(0L), String.valueOf(node.movieid)});
		}
		db.close();
	}
	
	public boolean removeHistoryOrFavourite(Object obj) {
		// Stays true only when the object is one of the two handled types and at least one row was
		// deleted.
		boolean isSuccess = true;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A history match deletes every row for that uid and movieid across all submovieid values;
		// a favourite match deletes its uid-0 row.
		if (obj instanceof PlayingHistoryList.PlayingHistory) {
			PlayingHistoryList.PlayingHistory history = (PlayingHistoryList.PlayingHistory) obj;
			int ret = db.delete("playing_history", "uid=? and movieid=? ",
					new String[] {String.valueOf(history.playedTime), String.valueOf(history.movieId)});
			if (ret <= 0) {
				isSuccess = false;
			}
		} else if (obj instanceof InfoListNode) {
			InfoListNode node = (InfoListNode) obj;
			int ret = db.delete("favourite", "uid=? and movieid=?", new String[] {String.valueOf(0L), node.movieid});
			if (ret <= 0) {
				isSuccess = false;
			}
		} else {
			isSuccess = false;
		}
		db.close();
		
		return isSuccess;
	}

	/**
	 * page is bound as the uid value, not as an offset; at most 24 rows, one per movieid (its latest play).
	 */
	public PlayingHistoryList queryAllHistory(int page) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// SQLite fills the bare columns of each group from the row holding max(modified_time), so
		// submovieid, title and playing position come from that latest play, and ordering by
		// modified_time lists movies newest first.
		Cursor cursor = db
				.rawQuery(
						"SELECT uid,movieid,submovieid,title,playing_time,total_time,source,max(modified_time),site,smallimgurl FROM playing_history where uid=? group by movieid order by modified_time DESC limit 24",
						new String[] { String.valueOf(page) });
		PlayingHistoryList historyList = new PlayingHistoryList();
		ArrayList<PlayingHistoryList.PlayingHistory> myList = new ArrayList<PlayingHistoryList.PlayingHistory>();
		while (cursor.moveToNext()) {
			PlayingHistoryList.PlayingHistory tempHistory = new PlayingHistoryList.PlayingHistory(
					cursor.getInt(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5),
					cursor.getInt(6),cursor.getLong(7),cursor.getString(8),cursor.getString(9));
			tempHistory.setPoster(tempHistory.getPosterUrl());
			myList.add(tempHistory);
			LogUtil.logDebug("sqliteManager", "queryall " + tempHistory.toString());
		}
		cursor.close();
		db.close();
		historyList.playingHistories = myList; 
		// totalCount is the number of rows returned, at most 24, not the number stored for that
		// uid.
		historyList.totalCount=myList.size();
		historyList.currentPage = page;
		return historyList;
	}
	
	public PlayingHistoryList.PlayingHistory queryHistory(long uid, String movieid,String submovieid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		PlayingHistoryList.PlayingHistory tempHistory = null;
		Cursor cursor =null;
		// An empty or null movieid skips the query and returns null; an empty or null submovieid
		// widens the match to any submovieid of that movie.
		if(movieid!=null&&!movieid.equals("")){
			if(submovieid!=null&&!submovieid.equals("")){
				cursor = db.rawQuery("SELECT uid,movieid,submovieid,title,playing_time,total_time,source,modified_time,site,smallimgurl FROM playing_history where uid=? and  movieid=? and submovieid=? order by modified_time DESC",
						new String[] { String.valueOf(uid),
						String.valueOf(movieid),String.valueOf(submovieid) });
			}else{
				cursor = db.rawQuery("SELECT uid,movieid,submovieid,title,playing_time,total_time,source,modified_time,site,smallimgurl FROM playing_history where uid=? and  movieid=? order by modified_time DESC",
						new String[] { String.valueOf(uid),
						String.valueOf(movieid)});
			}
			// Only the newest matching row is used, because results are ordered by modified_time
			// descending.
			if (cursor.moveToFirst()) {
				tempHistory = new PlayingHistoryList.PlayingHistory(cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5),
						cursor.getInt(6),cursor.getLong(7),cursor.getString(8),cursor.getString(9));
				LogUtil.logDebug("sqliteManager", "query/submovieid"+ tempHistory.toString());
			}
			cursor.close();
			db.close();
		}
		return tempHistory;
	}
	
	public List<PlayingHistoryList.PlayingHistory> queryHistoryByMovie(String movieid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<PlayingHistoryList.PlayingHistory> listQuery = null;
		Cursor cursor =null;
		// Returns null for an empty or null movieid, otherwise a list, possibly empty, ordered
		// newest first.
		if(movieid!=null&&!movieid.equals("")){
			// Rows of uid 0 and of the current user are both filtered by movieid.
			cursor = db.rawQuery("SELECT uid,movieid,submovieid,title,playing_time,total_time,source,modified_time,site,smallimgurl FROM playing_history where (uid=? or uid=?) and movieid=? order by modified_time DESC",
					new String[] {String.valueOf(0),String.valueOf(UserManager.getInstance().getUserId()),
					String.valueOf(movieid) });
			listQuery = new LinkedList<PlayingHistoryList.PlayingHistory>();
			while (cursor.moveToNext()) {
				PlayingHistoryList.PlayingHistory history = new PlayingHistoryList.PlayingHistory(
						cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5),
						cursor.getInt(6),cursor.getLong(7),cursor.getString(8),cursor.getString(9));
				listQuery.add(history);
				LogUtil.logDebug("sqliteManager", "queryall/movieid"+ listQuery.toString());
			}
			cursor.close();
			db.close();
		}
		return listQuery;
	}
	
	public List<PlayingHistoryList.PlayingHistory> queryHistoryByUidAndMovie(long uid, String movieid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<PlayingHistoryList.PlayingHistory> listQuery = null;
		Cursor cursor =null;
		// Same contract as queryHistoryByMovie but for the single uid given: null for an empty or
		// null movieid, otherwise a possibly empty list ordered newest first.
		if(movieid!=null&&!movieid.equals("")){
			cursor = db.rawQuery("SELECT uid,movieid,submovieid,title,playing_time,total_time,source,modified_time,site,smallimgurl FROM playing_history where uid=? and movieid=? order by modified_time DESC",
					new String[] {String.valueOf(uid),String.valueOf(movieid)});
			listQuery = new LinkedList<PlayingHistoryList.PlayingHistory>();
			while (cursor.moveToNext()) {
				PlayingHistoryList.PlayingHistory history = new PlayingHistoryList.PlayingHistory(
						cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5),
						cursor.getInt(6),cursor.getLong(7),cursor.getString(8),cursor.getString(9));
				listQuery.add(history);
				LogUtil.logDebug("sqliteManager", "queryall/movieid"+ listQuery.toString());
			}
			cursor.close();
			db.close();
		}
		return listQuery;
	}
	
	public List<InfoListNode> queryFavourites() {
		List<InfoListNode> list = new LinkedList<InfoListNode>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// There is no uid filter, so favourite rows of every uid are returned, newest first.
		String sql = "select * from favourite order by modified_time desc";
		Cursor cursor = db.rawQuery(sql, null);
		// Columns are looked up by name, so select * still maps correctly if the column order
		// changes; an empty table yields an empty list.
		if (cursor.moveToFirst()) {
			do {
				InfoListNode node = new InfoListNode();
				node.movieid = cursor
						.getString(cursor.getColumnIndex("movieid"));
				node.title = cursor.getString(cursor.getColumnIndex("title"));
				node.modified_time = cursor.getLong(cursor
						.getColumnIndex("modified_time"));
				list.add(node);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}
	
	public ArrayList<ChannelInfo> queryFavChannels() {
		Cursor cursor = null;
		ArrayList<ChannelInfo> myList = new ArrayList<ChannelInfo>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			// Only channels saved more than once (times>1) are returned, the 30 most saved first;
			// the finally block closes the cursor and database even if the query throws.
			cursor = db.rawQuery(
					"SELECT name,id,classifyid,logo,urls,progs FROM fav_channel where times>1  order by times DESC limit 30",
					null);
			while (cursor.moveToNext()) {
				ChannelInfo tempHistory = new ChannelInfo(
						cursor.getString(0), cursor.getInt(1),
						cursor.getInt(2), cursor.getString(3));
				myList.add(tempHistory);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return myList;
	}
	
	public void saveFavChannel(ChannelInfo channel) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery(
					"SELECT  times FROM fav_channel where name=?",
					new String[] {String.valueOf(channel.uname) });
			// -1 marks a channel name not yet stored; matching is by name, not by id.
			int _times=-1;
			if (cursor.moveToFirst()) {
				_times = cursor.getInt(0);
			}

			ContentValues values = new ContentValues();
			// id is written explicitly, so the row's primary key is the channel's own id rather
			// than an autoincremented one.
			values.put("id", channel.id);
			values.put("name", channel.uname);
			values.put("classifyid", channel.classfyId);
			values.put("logo", channel.logo);
			// The first save stores times 1 and each later save adds one; after the second save
			// times is 2, and from then on the channel appears in queryFavChannels.
			if (_times < 0) {
				values.put("times",1);
				db.insert("fav_channel", "id", values);
			}else{
				values.put("times",_times+1);
				db.update("fav_channel", values, "name=? ", new String[] { String.valueOf(channel.uname) });
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

	}
}
