/*
 * Keeps a local SQLite list of users to be notified, one row per user id, with a bulk insert, two
 * lookups, full reads and deletes. Most methods get the shared database from
 * DatabaseManager.getInstance() with openDatabase and call closeDatabase before returning; the
 * cursor-returning reads leave it open when rows come back. Writes run inside a non-exclusive
 * transaction that commits only if setTransactionSuccessful is reached, so an exception rolls the
 * whole write back.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.models.Notifee;

import java.util.ArrayList;

public class NotifeeContract {
    public static final String TABLE_NAME = "notify_list_table";

    // Table Columns names
    public static final String KEY_ID = "id";
    public static final String KEY_UID = "user_id";
    public static final String KEY_NOTIFIEE_ID = "notifiee_id";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_NAME = "name";
    public static final String KEY_LAST = "last_name";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_JOINED = "joined";
    public static final String KEY_DISTANCE = "distance";

    public static final String KEY_STATUS = "status";
    public static final String KEY_EMAIL_PHONE = "email";


    /**
     * user_id is UNIQUE, which is what lets addNotifyList replace the existing row for a user
     * instead of adding a second one; distance falls back to 0.0 when an insert leaves it out.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_UID + " TEXT UNIQUE, "
            + KEY_NAME + " TEXT, "
            + KEY_LAST + " TEXT, "
            + KEY_NOTIFIEE_ID + " TEXT, "
            + KEY_SOURCE + " INTEGER, "
            + KEY_JOINED + " INTEGER, "
            + KEY_TIMESTAMP + " INTEGER, "
            + KEY_DISTANCE + " DOUBLE DEFAULT 0.0);";

    // Adding notifees to the notify list
    public static void addNotifyList(ArrayList<Notifee> notifeeList) {
        // Get writable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Wrapping the loop in one transaction makes the batch all-or-nothing: if any insert
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back every row
        // written so far. An empty list just commits an empty transaction.
        db.beginTransactionNonExclusive();
        try {
            for (Notifee notifee : notifeeList) {
                ContentValues values = new ContentValues();
                values.put(KEY_UID, notifee.getUserId());
                values.put(KEY_NOTIFIEE_ID, notifee.getNotifieeId());
                values.put(KEY_SOURCE, notifee.getSource());
                values.put(KEY_NAME, notifee.getFirstName());
                values.put(KEY_LAST, notifee.getLastName());
                values.put(KEY_JOINED, notifee.getCreatedStamp());
                values.put(KEY_DISTANCE, notifee.getDistance());
                values.put(KEY_TIMESTAMP, notifee.getImageTimestamp());

                // With CONFLICT_REPLACE a row whose user_id already exists is deleted and
                // reinserted with these values and a new id, so re-adding a user refreshes its
                // name, source, distance and timestamps; if the list holds the same user twice,
                // the later entry wins.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    // checking whether a user is in the notify list
    public static boolean isInNotifyList(String userId) {
        boolean userFound = false;
        // Only existence matters, so just the id column is selected; the match is on the unique
        // user_id, so at most one row can come back.
        String selectQuery = "SELECT " + KEY_ID + " FROM " + TABLE_NAME + " WHERE " + KEY_UID + " = ?";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(userId) });
        // moveToFirst returns false on an empty result, so an id not in the list yields false.
        if (cursor != null && cursor.moveToFirst()) {
            userFound = true;
            cursor.close();
        }
        else {
            DatabaseManager.getInstance().closeDatabase();
        }
        return userFound;
    }

    // filling in source and joined time of a notifee from the notify list
    public static void getNotifySource(Notifee notifee) {
        String selectQuery = "SELECT " + KEY_JOINED + ", " + KEY_SOURCE + " FROM " + TABLE_NAME + " WHERE " + KEY_UID + " = ?";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(notifee.getUserId()) });

        // When no row matches, the notifee is left untouched and keeps whatever source and joined
        // stamp it already had.
        if (cursor != null && cursor.moveToFirst()) {
            // getColumnIndex looks each column up by name, so the reads do not depend on the order
            // of columns in the select list.
            int source = cursor.getInt(cursor.getColumnIndex(KEY_SOURCE));
            long joined = cursor.getLong(cursor.getColumnIndex(KEY_JOINED));
            notifee.setSource(source);
            notifee.setCreatedStamp(joined);
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    // getting all notify list
    public static Cursor getNotifyList() {
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The cursor is handed back already moved to its first row, so a caller reads the first
        // record before calling moveToNext.
        Cursor cursor = db.rawQuery(selectQuery, null);
        // database stays open while the returned cursor has rows
        if (cursor == null || !cursor.moveToFirst()) {
            DatabaseManager.getInstance().closeDatabase();
        }
        return cursor;
    }

    /**
     * Same as getNotifyList() but limited to the given columns; a null array selects every column,
     * as SQLiteDatabase.query does.
     */
    public static Cursor getNotifyList(String[] columns) {
        // Get readable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query(TABLE_NAME, columns, null, null, null,null, null);
        // database stays open while the returned cursor has rows
        if (cursor == null || !cursor.moveToFirst()) {
            DatabaseManager.getInstance().closeDatabase();
        }
        return cursor;
    }

    // reset notifyList
    public static void resetNotifyList() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {
            // A null where clause deletes every row, emptying the list while keeping the table.
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    public static void removeFromNotifyList(String userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Matches on the unique user_id, so at most one row is removed; an id not in the list
            // deletes nothing and still commits.
            db.delete(TABLE_NAME, KEY_UID + " = ?", new String[] { userId});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }
}
