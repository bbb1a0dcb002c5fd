/*
 * Tracks a comment thread per status in a table keyed by status id, recording the sender, the id
 * of the last comment read, a comment count and an opened flag. addThread creates a row only when
 * the status has none, and markOpened and updateThread change only rows that already exist, so a
 * thread must be added before those updates have any effect. getOpenedThreads and isOpened read
 * the opened flag back. Each method calls closeDatabase before returning.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtetia.groupup.db.DatabaseManager;

public class ThreadsContract {

    public static final String TABLE_NAME = "status_thread_table";

    // Table Columns names
    public static final String KEY_ID = "id";
    public static final String KEY_BROADCAST_ID = "status_id";
    public static final String KEY_SENDER_ID = "sender_id";
    public static final String KEY_LAST_READ_ID = "last_comment_read_id";
    public static final String KEY_COUNT = "count";
    public static final String KEY_OPENED  = "opened";

    /**
     * status_id is UNIQUE, so a status has at most one thread row; last_comment_read_id starts at
     * 0 when an insert omits it, while count and opened have no default and stay NULL if left out.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_BROADCAST_ID + " INTEGER UNIQUE, "
            + KEY_SENDER_ID + " TEXT, "
            + KEY_LAST_READ_ID + " INTEGER DEFAULT 0, "
            + KEY_COUNT + " INTEGER, "
            + KEY_OPENED + " INTEGER);";

    // Adding new thread
    public static void addThread(long broadcastId, String senderId, long lastId, boolean complete) {
        // Get writable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long millis = System.currentTimeMillis();
        db.beginTransactionNonExclusive();
        try {

            // Because of CONFLICT_IGNORE below, calling this for a status that already has a row
            // changes nothing: its last read id, count and opened flag are kept.
            ContentValues values = new ContentValues();
            values.put(KEY_BROADCAST_ID, broadcastId);
            values.put(KEY_SENDER_ID, senderId);
            values.put(KEY_LAST_READ_ID, lastId);
            // The boolean is stored as 1 or 0; count is not set here, so a new thread's count is
            // NULL until updateThread writes it.
            values.put(KEY_OPENED, complete ? 1 : 0);

            // insert row, keeping an existing one
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    // getting all opened
    public static Cursor getOpenedThreads() {

        // Only rows with opened = 1 are returned, in ascending status id order; rows whose opened
        // is 0 or NULL are left out, and the cursor comes back moved to its first row.
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_OPENED + " = " + 1  + " ORDER BY " + KEY_BROADCAST_ID + " ASC";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null){
            cursor.moveToFirst();
        }
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }

    public static boolean isOpened(long broadcastId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The status id is a long, so concatenating it into the where clause yields a plain
        // number; only the id column is fetched because the answer depends on the row count alone.
        Cursor cursor = db.query(TABLE_NAME, new String[] {KEY_ID}, KEY_OPENED + " = " + 1 + " AND " + KEY_BROADCAST_ID + " = " + broadcastId, null,null, null, null);
        boolean opened = false;

        if (cursor != null){

            // Zero rows means either no thread for the status or one not marked opened; both give
            // false, as does a null cursor.
            if (cursor.getCount() == 0){

               opened =  false;
            }
            else {
                opened =  true;
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return opened;
    }

    public static void markOpened (long broadcastId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long millis = System.currentTimeMillis();
        db.beginTransactionNonExclusive();
            try {
                ContentValues values = new ContentValues();
                // The update touches only an existing row for the status; if addThread has not
                // stored one, nothing is written and isOpened stays false.
                values.put(KEY_OPENED, 1);
                // updating row
                db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " = ?",
                        new String[] { String.valueOf(broadcastId)});
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        DatabaseManager.getInstance().closeDatabase();
    }

    // updating last read comment and count of a thread
    public static void updateThread(long broadcastId, int count, long previousLastId) {
        // Get writable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long millis = System.currentTimeMillis();
        db.beginTransactionNonExclusive();
           try {
                // Overwrites last_comment_read_id with previousLastId and count with the given
                // value on the one row for this status id; as with markOpened, a status without a
                // row is left unchanged.
                ContentValues values = new ContentValues();
                values.put(KEY_LAST_READ_ID, previousLastId);
                values.put(KEY_COUNT, count);
                // updating row
                db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " = ?",
                        new String[] { String.valueOf(broadcastId)});
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        DatabaseManager.getInstance().closeDatabase();
    }
}
