/*
 * Opens the app's SQLite database at version 4 and defines its three tables: playing history,
 * favourite movies and favourite channels. The framework calls onCreate for a fresh database and
 * onUpgrade when the stored version is lower. Upgrades to version 3 or later keep any existing
 * fav_channel and favourite tables but drop and rebuild playing_history, so stored play history is
 * lost on those upgrades.
 */
package com.cyvolio.cloud.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	
	private final static int version = 4;

    public DatabaseHelper(Context context) {
        super(context, "tvcloud.db", null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    	// All three statements run in order inside one try and any SQLException is swallowed, so a
    	// failure on a later table leaves the earlier ones created and the caller unaware.
    	try{
	    	String sql_playing_history = "CREATE TABLE playing_history(id integer primary key autoincrement,uid INT ,movieid VARCHAR(200),"
	        		+ "submovieid VARCHAR(200),title VARCHAR(200),playing_time VARCHAR(10),total_time VARCHAR(10),source INT,"
	        		+ "modified_time INT,site VARCHAR(10),smallimgurl VARCHAR(200))";
			String sql_favourite = "CREATE TABLE favourite(id integer primary key autoincrement,movieid VARCHAR(200),uid INT,title VARCHAR(200),modified_time INT)";
			String sql_fav_channel = "CREATE TABLE fav_channel(id integer primary key autoincrement,classifyid Int,name VARCHAR(200)," +
					"times Int,logo VARCHAR(200),urls VARCHAR(1024),progs VARCHAR(1024))";
			
	    	sqLiteDatabase.execSQL(sql_playing_history);
	    	sqLiteDatabase.execSQL(sql_favourite);
			sqLiteDatabase.execSQL(sql_fav_channel);
    	}catch(SQLException e){
    		
    	}
    }

	
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Only a 1-to-2 upgrade takes this branch; onCreate then also runs the fav_channel CREATE
		// without IF NOT EXISTS, and if that table already exists the resulting error is swallowed
		// there.
		if (oldVersion == 1 && newVersion == 2) {
			try {
				String sql = "DROP TABLE IF EXISTS playing_history";
				sqLiteDatabase.execSQL(sql);
				
				sql = "DROP TABLE IF EXISTS favourite";
				sqLiteDatabase.execSQL(sql);
				
				onCreate(sqLiteDatabase);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (newVersion >= 3) {
			try {
				String sql_fav_channel = "CREATE TABLE  IF NOT EXISTS fav_channel(id integer primary key autoincrement,classifyid Int,name VARCHAR(200)," +
						"times Int,logo VARCHAR(200),urls VARCHAR(1024),progs VARCHAR(1024))";
				sqLiteDatabase.execSQL(sql_fav_channel);
				recreatePlayingHistoryTable(sqLiteDatabase);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
    }

	private void recreatePlayingHistoryTable(SQLiteDatabase db) {
		try {
			// Drop and create run in one transaction: setTransactionSuccessful is reached only if
			// both succeed, and endTransaction in finally then commits or rolls back.
			db.beginTransaction();
			db.execSQL("DROP TABLE IF EXISTS playing_history");
			// Here source and modified_time are declared long rather than INT; SQLite gives that
			// NUMERIC affinity instead of INTEGER, and whole numbers are stored as integers either
			// way.
			String sql = "CREATE TABLE IF NOT EXISTS playing_history( id integer primary key autoincrement,uid INT ,movieid VARCHAR(200),"
					+ "submovieid VARCHAR(200),title VARCHAR(200),playing_time VARCHAR(10),total_time VARCHAR(10),source long,"
					+ "modified_time long,site VARCHAR(10),smallimgurl VARCHAR(200))";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
}
