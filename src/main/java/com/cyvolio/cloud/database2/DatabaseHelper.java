/*
 * Opens SQLite databases at a given file path, or an in-memory database when the path is null. The
 * constructor opens or creates the file, and if the stored version differs and is 0 it calls the
 * subclass's onCreate inside a transaction, then closes the handle. getWritableDatabase and
 * getReadableDatabase each open a new handle and pass it to onOpen; the caller owns that handle
 * and must close it.
 */
package com.cyvolio.cloud.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;

/**
 * 类：应用于给出路径的数据库
 */
public abstract class DatabaseHelper {
	private static final String TAG=DatabaseHelper.class.getSimpleName();
	private final Context context;
    public final String path;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final int version;
    /**
     * Set while getWritableDatabase opens a handle, so a nested call from onOpen on the same
     * thread throws instead of recursing.
     */
    private boolean writeInProgress;

    public DatabaseHelper(Context context, String path, SQLiteDatabase.CursorFactory factory, int version){
    	writeInProgress = false;
    	new ClassLogger(DatabaseHelper.class);
        this.context = context;
        this.path = path;
        cursorFactory = factory;
        this.version = version;
        SQLiteDatabase db = null;
        if (this.path == null) {
			db =  SQLiteDatabase.create(null);
		}else {
			try {
				LogUtil.logDebug("DB","path:"+this.path);
				db = SQLiteDatabase.openOrCreateDatabase(this.path, this.cursorFactory);
				// Returning here skips the version check, so onCreate never runs for this
				// instance.
				if (db == null) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.logDebug("DB","catch exception");
				return;
			}
		}
        int oldVersion = db.getVersion();
        if(oldVersion != version){
            db.beginTransaction();
            
            try
            {
                // Only a fresh file, at version 0, gets onCreate; any other mismatch commits an
                // empty transaction and leaves the schema and version unchanged.
                if(oldVersion == 0)
                    onCreate(db);
                db.setTransactionSuccessful();
            }finally
            {
                db.endTransaction();
            }
        }
        db.close();
    }

    public synchronized SQLiteDatabase getWritableDatabase(){
        if(writeInProgress)
            throw new IllegalStateException("getWritableDatabase called recursively");
        SQLiteDatabase db = null;
        try
        {
            writeInProgress = true;
            db = SQLiteDatabase.openOrCreateDatabase(path, cursorFactory);
            onOpen(db);
        }
        catch(Throwable throwable)
        {
            writeInProgress = false;
            if(db != null)
                db.close();
            throw throwable;
        }
        writeInProgress = false;
        return db;
    }

    public int getDbVersion() {
		SQLiteDatabase db = null;
		String _path = this.path;
		// Stays 0 if opening or reading fails, which is the same value a newly created file
		// reports.
		int oldVersion = 0;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(_path,
					this.cursorFactory);
			oldVersion = db.getVersion();
			db.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return oldVersion;
	}
    
	public void setDbVersion(int newVersion) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path,
				this.cursorFactory);
		db.setVersion(newVersion);
		db.close();
	}
    
    public synchronized SQLiteDatabase getReadableDatabase(){
        // Opened read-only and without creating, so the file must already exist; onOpen runs on
        // this handle as well.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, cursorFactory, SQLiteDatabase.OPEN_READONLY);
        onOpen(db);
        return db;
    }

    public void onOpen(SQLiteDatabase db){}
    public abstract void onCreate(SQLiteDatabase db);
}
