/*
 * Keeps an SQLite database of several app tables and gives read, insert and delete access to the
 * STATISTICS table of recorded URLs. SQLiteOpenHelper calls onCreate on first open and onUpgrade
 * when the stored version is below DBVERSION. onUpgrade sets restoreFromTemp, renames the
 * favorites, SITE and vip tables to _temp_ names, drops most other tables and calls onCreate,
 * which rebuilds the schema and then copies those three tables back. The query, insert and delete
 * methods each get the database from the helper and catch SQLiteException, returning what was read
 * so far, -1 or 0.
 */
package com.cyvolio.cloud.provider.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;

import java.util.ArrayList;

public class StatisticsDbHelper extends SQLiteOpenHelper
{
    private ClassLogger logger = new ClassLogger(StatisticsDbHelper.class);

	/**
	 * One STATISTICS row as read by queryRecords: recordId comes from _id and is the value
	 * deleteRecord takes, url from the url column.
	 */
	public static class StatisticsRecord
	{
		public int recordId;
		public String url;
	}
	
	public final int maxRecordCount = 500;
	
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases. That keeps the
	 * favorites, SITE and vip rows, recreates STATISTICS, PLAY_NOTE, task, searchengine,
	 * web_suggest and forbidden_url empty, and leaves searchenginedata and free_days as they were.
	 */
	private final static int DBVERSION = 14;
	/**
	 * Set only by onUpgrade, to tell onCreate that _temp_ copies exist and must be merged back; on
	 * a fresh install it stays false and onCreate skips the copy.
	 */
	private boolean restoreFromTemp = false;
    //构造函数
    public StatisticsDbHelper(Context context) 
    {  
    	super(context, "xllixian.db", null, DBVERSION);
    }
	//创建数据表s
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        // All CREATE statements share one transaction, so if any of them throws, endTransaction
        // without setTransactionSuccessful rolls back the whole batch.
        try 
        {
        	//开启事务
        	db.beginTransaction();
            db.execSQL("CREATE TABLE SITE (_id INTEGER PRIMARY KEY,p_index INTEGER,type INTEGER,name TEXT,local_icon TEXT,web_icon TEXT,url TEXT,isweb INTEGER,isdel INTEGER);");
            db.execSQL("CREATE TABLE STATISTICS (_id INTEGER PRIMARY KEY,url TEXT);");
            //点播已播放的视频记录表
            db.execSQL("CREATE TABLE PLAY_NOTE (gcid TEXT PRIMARY KEY);");
            //离线管理表
            db.execSQL("CREATE TABLE task (_ID INTEGER PRIMARY KEY,mTaskId INTEGER,mLxTaskId TEXT,mTaskState INTEGER,mFileName TEXT,downloadedSize TEXT,fileSize TEXT,mUrl TEXT,cid TEXT,gcid TEXT,progress INTEGER,cookie TEXT,file_type INTEGER,sub_file_num INTEGER);");
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY,name TEXT,url TEXT);");
            db.execSQL("CREATE TABLE searchengine (_ID INTEGER PRIMARY KEY,title TEXT,url TEXT,web_path TEXT,local_path TEXT,encode TEXT,isdefault INTEGER);");
            db.execSQL("CREATE TABLE web_suggest (_id INTEGER PRIMARY KEY,name TEXT,url TEXT,classfication TEXT,small_icon TEXT,big_icon TEXT,has_add INTEGER);");
            db.execSQL("CREATE TABLE forbidden_url (_id INTEGER PRIMARY KEY,url TEXT,has_add INTEGER);");
            db.execSQL("CREATE TABLE vip (_id INTEGER PRIMARY KEY,userid TEXT,result INTEGER);");
            // IF NOT EXISTS matters here because onUpgrade never drops searchenginedata or
            // free_days. On an upgrade both already exist, and a plain CREATE would fail and roll
            // back every table above.
            db.execSQL("CREATE TABLE IF NOT EXISTS searchenginedata (_id INTEGER PRIMARY KEY,name TEXT,sort TEXT,searchurl TEXT,isdefault TEXT,imageurl TEXT,localurl TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS free_days (_id INTEGER PRIMARY KEY,userid TEXT,free_days INTEGER);");
            db.setTransactionSuccessful();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        finally 
        {
        	db.endTransaction();
        }
        try 
        {
            // Runs only after the new tables exist. Each INSERT ... SELECT names its columns
            // explicitly, and each temp table is dropped once its rows are copied.
            if (restoreFromTemp) 
            {
            	db.beginTransaction();
                db.execSQL("INSERT INTO favorites SELECT _id,name,url FROM _temp_favorites");
                db.execSQL("DROP TABLE  _temp_favorites");
                db.execSQL("INSERT INTO SITE SELECT _id,p_index,type,name,local_icon,web_icon,url,isweb,isdel FROM _temp_SITE");
                db.execSQL("DROP TABLE  _temp_SITE");
                db.execSQL("INSERT INTO vip SELECT _id,userid,result FROM _temp_vip");
                db.execSQL("DROP TABLE  _temp_vip");
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        finally 
        {
            // endTransaction is called only when the restore branch opened a transaction, keeping
            // begin and end paired.
            if (restoreFromTemp) 
            {
            	db.endTransaction();
            }
        }
    }

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newversion) 
	{
	    // Set before onCreate is reached so that its restore step runs.
	    restoreFromTemp = true;
	    LogUtil.logError("onUpgrade", "onUpgrade1");
        try 
        {
        	db.beginTransaction();
            db.execSQL(" DROP TABLE IF EXISTS STATISTICS");
            db.execSQL(" DROP TABLE IF EXISTS PLAY_NOTE");
            db.execSQL(" DROP TABLE IF EXISTS task");
            // Renaming before dropping keeps these three tables out of reach of the DROP IF EXISTS
            // lines below, which then find nothing under the old names.
            db.execSQL("ALTER TABLE favorites RENAME TO  _temp_favorites");
            db.execSQL("ALTER TABLE SITE RENAME TO  _temp_SITE");
            db.execSQL("ALTER TABLE vip RENAME TO  _temp_vip");
            db.execSQL(" DROP TABLE IF EXISTS SITE");
            db.execSQL(" DROP TABLE IF EXISTS favorites");
			db.execSQL(" DROP TABLE IF EXISTS searchengine");
            db.execSQL(" DROP TABLE IF EXISTS web_suggest");
            db.execSQL(" DROP TABLE IF EXISTS forbidden_url");
            db.execSQL(" DROP TABLE IF EXISTS vip");
            // onCreate opens its own transactions, which nest inside this one, so the drops, the
            // rebuild and the restore commit together or not at all.
            onCreate(db);
            db.setTransactionSuccessful();
        }
        catch (Exception e) 
        {
        
        }
        finally 
        {
        	db.endTransaction();
        }
	}
	
	/**
	 * <b>function:</b> 查询统计信息记录
	 * @param count
	 * @return
	 */
	public ArrayList<StatisticsRecord> queryRecords(int count)
	{
		ArrayList<StatisticsRecord> list = new ArrayList<StatisticsRecord>();
		Cursor cursor = null;
		try 
		{
			int idIndex;
			int urlIndex;
			cursor = this
					.getReadableDatabase()
					.query("STATISTICS", null, null, null, null, null, "_id ASC ", "0," + String.valueOf(count));
			if (null != cursor) 
			{
				if (cursor.moveToFirst()) 
				{
					// Column indexes are looked up once, only after a row is known to exist, and
					// reused for every row.
					idIndex = cursor.getColumnIndex("_id");
					urlIndex = cursor.getColumnIndex("url");
					
		            do{
		                StatisticsRecord info = new StatisticsRecord();
		                info.recordId = cursor.getInt(idIndex);
		                info.url = cursor.getString(urlIndex);
		                
			            list.add(info);
		            }while(cursor.moveToNext());
				}	            
	            
	            cursor.close();
	        }
		} 
		catch (SQLiteException e) 
		{
			// On an SQLite error the cursor is closed and the rows read before the error are
			// returned instead of an exception.
			if (null != cursor) 
			{
				cursor.close();
			}
		} 
		catch (Throwable t) 
		{	
			if (null != cursor) 
			{
				cursor.close();
			}
			// Any other throwable closes the cursor and is rethrown unchanged.
			throw t;
		}
		
		return list;
	}
	
	/**
	 * <b>function:</b> 插入统计信息记录
	 * @param contentValues
	 * @return
	 */
	public long insertRecord(ContentValues contentValues)
	{
		long ret = -1;
		SQLiteDatabase db = null;
		try
		{
			db = this.getWritableDatabase();
			// insert returns the new row id, or -1 when the row cannot be stored. The keys in
			// contentValues are STATISTICS column names, and SQLite assigns _id when it is
			// omitted.
			ret = db.insert("STATISTICS", null, contentValues);
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The database is closed after every insert; the next getWritableDatabase or
			// getReadableDatabase call opens it again.
			closeDatabase(db);
		}

		return ret;
	}
	
	/**
	 * <b>function:</b> 删除统计信息记录
	 * @param recordId
	 */
	public int deleteRecord(final int recordId)
	{
		int ret = 0;
		SQLiteDatabase db = null;
		try 
		{
			db = this.getWritableDatabase();
			// The int id is joined into the where clause, so 42 becomes "_id=42". The call returns
			// the number of rows removed: 0 when none matched or when the delete threw.
			ret = db.delete("STATISTICS", "_id=" + recordId, null);
		}
		catch (SQLiteException se)
		{

		} 
		return ret;
	}
	
	/**
	 * <b>function:</b> 关闭数据库
	 * @param db
	 */
	public void closeDatabase(SQLiteDatabase db) 
	{
		// Null is accepted so callers can pass a db that was never opened; errors on close are
		// printed, not thrown.
		if (null != db)
		{
			try
			{
				db.close();
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
	}
}
