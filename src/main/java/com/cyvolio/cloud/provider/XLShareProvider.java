/*
 * Serves play-history rows from a local SQLite database through a content provider, with three URI
 * paths each mapped to one table. Each query, insert, delete and update call opens the database
 * through the nested helper. That helper creates the two play-record tables on first use. On a
 * version upgrade it drops and recreates them, then moves the rows of setting_property into
 * preferences. An unknown path throws IllegalArgumentException, while a failure to open the
 * database returns null, the given uri or 0 instead of throwing.
 */
package com.cyvolio.cloud.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.PrefsHelper;

public class XLShareProvider extends ContentProvider{
	
	/**
	 * Created in onCreate; every data method opens its database through it, so none of them may
	 * run before onCreate.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * -1 is UriMatcher.NO_MATCH for the root, so any URI not registered in the static block
	 * matches -1 and falls into each switch's default branch.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(-1);
	/**
	 * Creates and upgrades the database file; the Context is kept only so migrateSettings can
	 * reach preferences.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		private static final String DATABASE_NAME = "xlshare.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which wipes both play-record
         * tables.
         */
        private static final int DATABASE_VERSION = 6;
        private Context context;
        
        ClassLogger logger = new ClassLogger(XLShareProvider.class);
		 private DatabaseHelper(Context context) {
			 super(context, DATABASE_NAME, null, DATABASE_VERSION);
			 this.context = context;
			 logger.logDebug("DataBase Version:"+DATABASE_VERSION);
	     }

	     @Override
	     public void onCreate(SQLiteDatabase db) {
	    	 logger.logDebug("[DatabaseHelper] onCreate");
	    	 createTables(db);
	     }

	     /**
	      * Builds only the two play-record tables; setting_property is never created here, only
	      * read and dropped by migrateSettings. local_play_record is keyed by integer, play_record
	      * by text.
	      */
	     private void createTables(SQLiteDatabase db) {
	    	 
	    	 //create local_play_record
	    	 db.execSQL("CREATE TABLE local_play_record (_id INTEGER PRIMARY KEY, vedio_name TEXT NOT NULL, play_time INTEGER, length INTEGER);");
	    	 
	    	 //create play_record
	    	 db.execSQL("CREATE TABLE play_record (_id TEXT PRIMARY KEY, vedio_name TEXT NOT NULL, vedio_length INTEGER, play_time INTEGER, vedio_lxid INTEGER );");
	    	 
	     }
	     
	     @Override
	     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Drops rather than alters, so play history is lost on every upgrade whatever
				// oldVersion is; dropping first keeps createTables from failing on an existing
				// table.
				db.execSQL("DROP TABLE IF EXISTS local_play_record");
				db.execSQL("DROP TABLE IF EXISTS play_record");
		    	createTables(db);
		    	// Runs after the new tables exist, on the same db handle and inside the
		    	// transaction SQLiteOpenHelper opens for onUpgrade.
		    	migrateSettings(db);
	     }

		/**
		 * Reads each row's type and value as strings and parses both as integers. Types 2, 0 and 4
		 * go to three preference keys and other types are ignored. A row whose type or value isn't
		 * an integer is skipped after its stack trace is printed.
		 */
		private void migrateSettings(SQLiteDatabase db)
		{
			PrefsHelper prefs = PrefsHelper.from(context);
	        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	        qb.setTables("setting_property");
	        Cursor ret = null;
	        try
	        {
	        ret = qb.query(
	        		db, 
	        		null, 
	        		null, 
	        		null, 
	        		null, 
	        		null, 
	        		null);
	        }
	        catch (SQLiteException e)
	        {
	        	// setting_property does not exist, so there is nothing to migrate.
	        	return;
	        }
	        // An empty table returns here before the DROP below, so an empty setting_property
	        // stays in the database.
	        if(ret == null || !ret.moveToFirst())
	        {
	        	return;
	        }
	        
	        // Column indexes are looked up once; the loop relies on both columns existing.
	        int wifiOnlyTypeIndex=ret.getColumnIndex("type");
	        int wifiOnlyValueIndex=ret.getColumnIndex("value");
	        		
			do
			{
				int type;
				String wifiOnlyType = ret.getString(wifiOnlyTypeIndex);
				boolean value2;
				
				try
				{
					type = Integer.parseInt(wifiOnlyType);
					// Stores the inverse of the stored number: 0 gives true, and any nonzero
					// value, such as 1 or 5, gives false.
					value2 = !(Integer.parseInt(ret.getString(wifiOnlyValueIndex)) != 0 );
					
					// 根据不同的key，迁移到不同的设置项
					switch(type)
					{
					case 2: // 是否允许非wifi下载
						prefs.putBoolean("only_wifi_down",value2);
						break;
					case 0: // 下载结束通知音
						prefs.putBoolean("download_sound",value2);
						break;
					case 4: // 站点建议
						prefs.putBoolean("get_site_suggestion",value2);
						break;
					}
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
			}while(ret.moveToNext());
			
			//drop setting_property
			db.execSQL("DROP TABLE IF EXISTS setting_property");
			
			if (ret != null)
			{
				ret.close();
			}
		}
	}
	
	/**
	 * Registers the three paths under one authority; codes 104, 810 and 812 are what the switches
	 * in query, insert, delete and update test.
	 */
	static
	{
		URI_MATCHER.addURI("com.cyvolio.cloud.provider", 
				"normal_setting_property", 
				104);
		
		URI_MATCHER.addURI("com.cyvolio.cloud.provider", 
				"normal_local_play_record", 
				812);
		
		URI_MATCHER.addURI("com.cyvolio.cloud.provider", 
				"normal_play_record", 
				810);
		
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the file is opened lazily on the first getWritableDatabase call.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c =null;
		SQLiteDatabase db = null;
		try
		{
			// A writable handle is opened even for reads; if opening throws, null is returned in
			// place of a cursor.
			db =dbHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			return c;
		}
		  SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			switch (URI_MATCHER.match(uri)) {
			case 104:
				qb.setTables("setting_property");
	            break;
			case 810:
				qb.setTables("play_record");
	            break;
			case 812:
				qb.setTables("local_play_record");
	            break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			// No grouping or having clause; projection, selection and sort order pass straight
			// through to SQLite.
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = null;
		try
		{
			db =dbHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			// If the database can't be opened, the passed uri comes back without any insert being
			// made.
			return uri;
		}
		String table = null;
		
		switch (URI_MATCHER.match(uri)) {
		case 104: 
			 table = "setting_property";
            break;
            
		case 810: 
			 table = "play_record";
	        break;
	        
		case 812: 
			 table = "local_play_record";
	        break;
	        
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
		ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so their object is not changed; a null argument becomes
            // an empty set of values.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        long rowId = 0;
		// SQLiteDatabase.insert returns -1 on failure, which the check below turns into an
		// SQLException.
		rowId = db.insert(table, null, values);
        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
		// Returns the collection uri as given, not a uri for the new row.
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int affectedLines = 0;
		SQLiteDatabase db = null;
		try
		{
			db = dbHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			return affectedLines;
		}
		String table = null;
		switch (URI_MATCHER.match(uri)) {
		case 104:
			table = "setting_property";
            break;
            
		case 810: 
			table = "play_record";
	        break;
	        
		case 812: 
			table = "local_play_record";
	        break;
	        
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }   
		// A null selection deletes every row of the table.
		affectedLines = db.delete(table, selection, selectionArgs);
        // Observers are notified only when a row was actually removed.
        if (affectedLines > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
		return affectedLines;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int affectedLines= 0;
		SQLiteDatabase db = null;
		try
		{
			db = dbHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			return affectedLines;
		}
		String table = null;
        switch (URI_MATCHER.match(uri)) {
        case 104:  
        	table = "setting_property";
            break;
		case 810: 
			table = "play_record";
	        break;
	        
		case 812: 
			table = "local_play_record";
	        break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A null selection updates every row; SQLiteDatabase.update throws if values is null or
        // empty.
        affectedLines = db.update(table, values, selection, selectionArgs);
		if (affectedLines > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return affectedLines;
	}

}
