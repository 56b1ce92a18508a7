/*
 * Exercises the play-record table of XLShareProvider through the normal_play_record URI. It
 * inserts a record, updates it by _id and queries it back. It also checks that the database still
 * opens after its stored version is lowered, and that an unknown path or a record missing a
 * required column is refused. The upgrade test builds a second provider instance over the same
 * xlshare.db file.
 */
package com.cyvolio.cloud.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play records that the manifest's provider keeps, reached as any client does: through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class XLShareProviderTest {

    /**
     * Content URI of the play-record table; insert returns this same URI, not one with a row id
     * appended.
     */
    private static final Uri RECORDS = Uri.parse("content://com.cyvolio.cloud.provider/normal_play_record");

    @Test
    public void playRecordIsKeptAndUpdated() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues record = new ContentValues();
        // _id is a text key, and the update and query below select the row by it.
        record.put("_id", "1001_1");
        record.put("vedio_name", "星河彼岸");
        record.put("vedio_length", 5400);
        record.put("play_time", 120);
        assertEquals(RECORDS, resolver.insert(RECORDS, record));

        ContentValues later = new ContentValues();
        later.put("play_time", 600);
        // update returns the number of changed rows, and exactly one row has this _id.
        assertEquals(1, resolver.update(RECORDS, later, "_id = ?", new String[] {"1001_1"}));

        // Only the two projected columns come back, so index 0 is vedio_name and index 1 is
        // play_time.
        Cursor c = resolver.query(RECORDS, new String[] {"vedio_name", "play_time"}, "_id = ?", new String[] {"1001_1"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("星河彼岸", c.getString(0));
        assertEquals(600, c.getInt(1));
        c.close();
    }

    /** A database that the provider created itself (so without setting_property) still opens after a version upgrade. */
    @Test
    public void ownDatabaseOpensAfterUpgrade() {
        ContentValues record = new ContentValues();
        record.put("_id", "1001_1");
        record.put("vedio_name", "星河彼岸");
        // Inserting through the resolver first makes the provider create xlshare.db, so there is a
        // file to reopen.
        RuntimeEnvironment.getApplication().getContentResolver().insert(RECORDS, record);
        // As if it had been created by the previous version of the app.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("xlshare.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Lowering the stored version by one makes the file one version older than the provider
        // that just created it.
        db.setVersion(db.getVersion() - 1);
        db.close();

        // A fresh provider instance opens the file anew, and that open is when it meets the
        // lowered version.
        XLShareProvider upgraded = Robolectric.setupContentProvider(XLShareProvider.class);
        Cursor c = upgraded.query(RECORDS, null, null, null, null);
        assertNotNull("the upgraded database did not open", c);
        assertEquals(0, c.getCount()); // an upgrade starts the play records afresh
        c.close();
    }

    @Test
    public void unknownTableAndIncompleteRecordAreRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try {
            // The provider does not match normal_history, so the query throws
            // IllegalArgumentException.
            resolver.query(Uri.parse("content://com.cyvolio.cloud.provider/normal_history"), null, null, null, null);
            fail("unknown URI answered");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(RECORDS, new ContentValues()); // vedio_name is NOT NULL
            fail("a record without a name was kept");
        } catch (android.database.SQLException expected) {
        }
    }
}
