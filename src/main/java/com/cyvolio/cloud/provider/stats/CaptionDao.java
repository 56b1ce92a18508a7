/*
 * Wraps a one-table SQLite file, video_caption.db, in which each row is one caption tagged with
 * its film's cid. saveCaptions writes a whole list in one transaction, and queryCaptions reads one
 * film's rows back in insertion order. Both synchronize on the helper and close the database when
 * done, so each call opens it afresh.
 */
package com.cyvolio.cloud.provider.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvolio.cloud.model.VideoCaption;

import java.util.ArrayList;

/**
 * 字幕列表的本地缓存：按影片cid保存服务端返回的字幕列表，服务端无结果时使用。
 */
public class CaptionDao extends SQLiteOpenHelper {

	public CaptionDao(Context context) {
		super(context, "video_caption.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE caption_list (_id INTEGER PRIMARY KEY,cid TEXT,scid TEXT,sname TEXT,surl TEXT,extra TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Never null: a film with no stored list gives an empty one.
	 */
	public synchronized ArrayList<VideoCaption> queryCaptions(String cid) {
		ArrayList<VideoCaption> captions = new ArrayList<VideoCaption>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("caption_list", new String[] { "scid", "sname", "surl", "extra" }, "cid=?",
				new String[] { cid }, null, null, "_id");
		while (cursor.moveToNext()) {
			VideoCaption caption = new VideoCaption();
			caption.cid = cid;
			// A NULL column, such as one from a caption saved with a null field, comes back as
			// null rather than as an empty string.
			caption.scid = cursor.getString(0);
			caption.sname = cursor.getString(1);
			caption.surl = cursor.getString(2);
			caption.extra = cursor.getString(3);
			captions.add(caption);
		}
		cursor.close();
		db.close();
		return captions;
	}

	/**
	 * With isNew false the stored lists of the films in the list are replaced; with true the
	 * captions are only added.
	 */
	public synchronized void saveCaptions(boolean isNew, ArrayList<VideoCaption> captions) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// All deletes run before any insert, so several captions of one film in the same list
			// do not wipe each other out.
			if (!isNew) {
				for (VideoCaption caption : captions) {
					db.delete("caption_list", "cid=?", new String[] { caption.cid });
				}
			}
			for (VideoCaption caption : captions) {
				ContentValues values = new ContentValues();
				values.put("cid", caption.cid);
				values.put("scid", caption.scid);
				values.put("sname", caption.sname);
				values.put("surl", caption.surl);
				values.put("extra", caption.extra);
				db.insert("caption_list", null, values);
			}
			// If anything throws before this mark, endTransaction rolls back the deletes and
			// inserts together, and the old lists stay.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
