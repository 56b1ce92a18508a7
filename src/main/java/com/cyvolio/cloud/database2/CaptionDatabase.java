/*
 * Caption store kept in one SQLite file per path. getInstance caches one helper per path, the base
 * constructor creates the caption table through onCreate when the file is new, and queryCaptions
 * reads cues back ordered by start time into CaptionCue objects. Callers should use getInstance so
 * that each path shares one instance.
 */
package com.cyvolio.cloud.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cyvolio.cloud.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/** 类：字幕数据库 */
public class CaptionDatabase extends DatabaseHelper {
	private static HashMap<String, CaptionDatabase> instances = new HashMap<String, CaptionDatabase>(
			10);

	public synchronized static CaptionDatabase getInstance(Context context,
			String path) {
		CaptionDatabase c;
		// The lookup and insert both run under the class lock from synchronized, so two threads
		// asking for the same path get the same instance.
		if (instances.get(path) != null) {
			c = (CaptionDatabase) instances.get(path);
		} else {
			c = new CaptionDatabase(context, path);
			instances.put(path, c);
		}
		return c;
	}

	public CaptionDatabase(Context context, String path) {
		super(context, path, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			LogUtil.logDebug("DB", "onCreate db");

			// This runs from the base constructor, inside its transaction; if execSQL throws,
			// setTransactionSuccessful is skipped, endTransaction rolls the work back, and the
			// exception is only printed.
			db.beginTransaction();

			/* 创建字幕表 */
			db.execSQL("CREATE TABLE caption (_id INTEGER PRIMARY KEY,start INTEGER,end INTEGER,content TEXT);");

			// Stores version 1, so on later opens the base constructor finds matching versions and
			// does not call onCreate again.
			db.setVersion(1);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * 从字幕表查询字幕
	 * 
	 * @param start
	 *            - 起始时间下限（含）
	 * @param limit
	 *            - 返回条目个数
	 * @return ArrayList<CaptionCue>
	 */
	public ArrayList<CaptionCue> queryCaptions(int start, int limit,
			String constrains) {
		Cursor cCur = null;
		// limit also sets the list's starting capacity, so a negative limit makes the ArrayList
		// constructor throw.
		ArrayList<CaptionCue> cues = new ArrayList<CaptionCue>(limit);

		SQLiteDatabase db = null;
		try {
			String projection[] = { "start", "end", "content" };
			// Rows whose start is at or above this bound are returned; for example, start=5000 and
			// limit=20 give at most 20 cues starting at 5000 or later, earliest first.
			String selArgs[] = { Integer.toString(start) };
			String sortBy = "start";

			db = this.getReadableDatabase();
			cCur = db.query("caption", projection,
					"start>=?", selArgs, null, null, sortBy,
					Integer.toString(limit));

			// moveToFirst is false on an empty result, which leaves the list empty; the column
			// indexes are looked up once, before the loop.
			if (cCur != null && cCur.moveToFirst()) {
				int i = cCur.getColumnIndex("start");
				int e = cCur.getColumnIndex("end");
				int t = cCur.getColumnIndex("content");

				do {
					CaptionCue cue = new CaptionCue();
					cue.start = new CaptionTime(cCur.getInt(i));
					cue.end = new CaptionTime(cCur.getInt(e));
					cue.content = cCur.getString(t);
					cues.add(cue);
				} while (cCur.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (null != db) {
				db.close();
			}
			if (null != cCur) {
				cCur.close();
			}
		}

		return cues;
	}
}
