/*
 * Writes lists of caption cues into a SQLite table, through a helper obtained for a database file
 * named after the given string. batchAdd opens a writable database on each call. It then inserts
 * every cue inside one transaction using a single precompiled statement, and closes the database
 * afterwards, so each call stands on its own.
 */
package com.cyvolio.cloud.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.cyvolio.cloud.util.LogUtil;

import java.util.ArrayList;

public class CaptionStore {
	public static final String TAG = CaptionStore.class.getName();
	/**
	 * When true, batchAdd only logs each cue's text and reports success without writing anything.
	 */
	public static Boolean DEBUG = false;

	private SQLiteDatabase database;
	private Context context;
	private String dbName;
	private CaptionDatabase helper;

	@SuppressWarnings("unused")
	private CaptionStore() {
	}

	public CaptionStore(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;

		// The file name is dbName plus ".db"; for example "clip" gives "clip.db".
		this.helper = CaptionDatabase.getInstance(context, this.dbName + ".db");
	}

	public boolean batchAdd(String tableName, ArrayList<CaptionCue> captions) {
		try {
			this.database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			this.database = null;
		}
		// A SQLiteException while opening is handled like a missing database, so the call returns
		// false instead of throwing; null or empty lists are rejected the same way.
		if (this.database == null || captions == null || captions.size() == 0) {
			LogUtil.logWarn(TAG, "invalid caption batchAdd");
			return false;
		}
		if (tableName == null || tableName.equals("")) {
			LogUtil.logInfo(TAG, "use default table:caption");
			tableName = "caption";
		}

		if (DEBUG) {
			for (CaptionCue caption : captions) {
				String logString = caption.content;
				LogUtil.logDebug(TAG, logString);
			}
			return true;
		}

		// Only the table name is concatenated into the SQL; the cue fields are bound per row, so
		// the table needs start, end and content columns.
		String sql = "INSERT INTO " + tableName
				+ " (start,end,content) VALUES (?,?,?)";
		LogUtil.logDebug(TAG, "batchAdd sql:" + sql);

		SQLiteStatement statement = this.database.compileStatement(sql);

		// The inserts are committed together when endTransaction runs after
		// setTransactionSuccessful.
		this.database.beginTransaction();
		for (CaptionCue caption : captions) {
			statement.bindLong(1, caption.start.millis);
			statement.bindLong(2, caption.end.millis);
			statement.bindString(3, caption.content);
			statement.executeInsert();
		}
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
		this.database.close();

		helper.setDbVersion(2);

		return true;
	}
}
