/*
 * Keeps the user's app settings and permission flags as a single row of integer columns.
 * addSettings clears the table and writes all nine values in one transaction, so after it commits
 * the table holds just the row it wrote, and getSettings returns that row in a cursor positioned
 * on it. Both methods open the shared database through DatabaseManager and call closeDatabase
 * before returning.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtetia.groupup.db.DatabaseManager;

public class SettingsContract {

    public static final String TABLE_NAME = "settings_table";

    public static final String KEY_ID = "id";
    public static final String KEY_PUSH_NOTIFICATION_SETTING = "push_notification";
    public static final String KEY_AUTO_SAVE_PHOTOS_SETTING = "auto_save_photos";
    public static final String KEY_AVAILABLE_NOTIFICATIONS_SETTING = "available_setting";
    public static final String KEY_FRIENDS_POST_NOTIFICATION = "friends_post_setting";
    public static final String KEY_PUBLIC_BROADCASTS_SETTING = "public_broadcasts_setting";
    public static final String KEY_LOCATION_AUTHORIZED = "location_authorized";
    public static final String KEY_ADDRESS_BOOK_AUTHORIZED = "address_book_authorized";
    public static final String KEY_STATUS_ALERT_CONFIRMATION = "status_alert_confirmation";
    public static final String KEY_REMOTE_NOTIFICATIONS_AUTHORIZED = "remote_notifications_authorized";

    /**
     * Every flag column defaults to 1, which only takes effect for a column an insert leaves out;
     * addSettings supplies all nine values.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME  + "("
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_PUSH_NOTIFICATION_SETTING
            + " INTEGER DEFAULT 1, "
            + KEY_AUTO_SAVE_PHOTOS_SETTING
            + " INTEGER DEFAULT 1, "
            + KEY_AVAILABLE_NOTIFICATIONS_SETTING
            + " INTEGER DEFAULT 1, "
            + KEY_FRIENDS_POST_NOTIFICATION
            + " INTEGER DEFAULT 1, "
            + KEY_PUBLIC_BROADCASTS_SETTING
            + " INTEGER DEFAULT 1, "
            + KEY_LOCATION_AUTHORIZED
            + " INTEGER DEFAULT 1, "
            + KEY_ADDRESS_BOOK_AUTHORIZED
            + " INTEGER DEFAULT 1, "
            + KEY_STATUS_ALERT_CONFIRMATION
            + " INTEGER DEFAULT 1, "
            + KEY_REMOTE_NOTIFICATIONS_AUTHORIZED
            + " INTEGER DEFAULT 1);";

    // Adding notification settings
    public static void addSettings(int push_notification_setting, int auto_photo_setting, int public_broadcast_setting,
                                   int available_notification, int friends_post_notification, int location_authorization,
                                   int address_book_authorization, int status_alert_confirmation,
                                   int remote_notifications_authorization) {
        // Get writable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Delete and insert share one transaction, so a failure rolls back to the previous
        // settings instead of leaving the table empty.
        db.beginTransactionNonExclusive();
        try {
            // Reset table
            db.delete(TABLE_NAME, null, null);

            // The table was just emptied, so the insert gets a fresh id and CONFLICT_REPLACE finds
            // no row to replace.
            ContentValues values = new ContentValues();
            // Values are matched to columns by name, not by position: the third parameter is the
            // public broadcasts setting and the fourth the available setting, an order that
            // differs from the columns in CREATE_STATEMENT, so callers must follow the method
            // signature.
            values.put(KEY_PUSH_NOTIFICATION_SETTING, push_notification_setting);
            values.put(KEY_AUTO_SAVE_PHOTOS_SETTING, auto_photo_setting);
            values.put(KEY_PUBLIC_BROADCASTS_SETTING, public_broadcast_setting);
            values.put(KEY_AVAILABLE_NOTIFICATIONS_SETTING, available_notification);
            values.put(KEY_FRIENDS_POST_NOTIFICATION, friends_post_notification);
            values.put(KEY_LOCATION_AUTHORIZED, location_authorization);
            values.put(KEY_ADDRESS_BOOK_AUTHORIZED, address_book_authorization);
            values.put(KEY_STATUS_ALERT_CONFIRMATION, status_alert_confirmation);
            values.put(KEY_REMOTE_NOTIFICATIONS_AUTHORIZED, remote_notifications_authorization);

            // Insert row
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    // getting notification settings
    public static Cursor getSettings() {
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;

        // No where clause, so every row is returned, which after addSettings is the one settings
        // row; with an empty table moveToFirst returns false and the cursor has no row to read.
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);

        if (cursor != null){

            cursor.moveToFirst();

        }
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }
}
