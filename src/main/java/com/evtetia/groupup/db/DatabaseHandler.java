/*
 * Builds and maintains the app's local SQLite schema through SQLiteOpenHelper. onCreate runs a
 * CREATE TABLE IF NOT EXISTS for each table, two of them taken from contract classes. onUpgrade
 * drops a fixed list of tables by name that leaves out users_table, then calls onCreate again.
 * Upgrades therefore discard most cached data but keep users_table rows, whose schema changes only
 * through the ALTER statements in onUpgrade. resetTables and resetContacts empty tables without
 * changing the schema, borrowing the connection from DatabaseManager and handing it back
 * afterwards.
 */
package com.evtetia.groupup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.evtetia.groupup.db.contracts.CommentsContract;
import com.evtetia.groupup.db.contracts.ContactsContract;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "groupup_user";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs the next time
     * the database is opened, which empties every table that onUpgrade drops.
     */
    private static final int DATABASE_VERSION = 173;
    /**
     * Kept so that onUpgrade can reach the default shared preferences.
     */
    Context context;

    public DatabaseHandler(Context context) {
        // Passing null for the cursor factory makes SQLite use its default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // profile_image_ts is part of the fresh schema; older databases gain it through the ALTER
        // in onUpgrade instead, because this statement is skipped when the table already exists.
        // email is UNIQUE, so a plain insert of a second row with the same email is rejected.
        String CREATE_USERINFO_TABLE = "CREATE TABLE IF NOT EXISTS users_table(id INTEGER PRIMARY KEY, name TEXT, last_name TEXT, country_code TEXT, phone_number TEXT, formatted_phone TEXT, birthday TEXT, gender TEXT, postal_code TEXT, fb_id TEXT, fb_access_token TEXT, email TEXT UNIQUE ,user_id TEXT, celebrity INTEGER, fc_token TEXT, profile_image_ts INTEGER DEFAULT 0);";
        db.execSQL(CREATE_USERINFO_TABLE);

        String CREATE_FACEBOOK_TABLE = "CREATE TABLE IF NOT EXISTS facebook_table(id INTEGER PRIMARY KEY, name TEXT, last_name TEXT, middle_name TEXT, fbusername TEXT, gender TEXT, fbemail TEXT, birthday TEXT, relationship_status TEXT);";
        db.execSQL(CREATE_FACEBOOK_TABLE);

        // These two statements come from contract classes; their table names must match the
        // literal contacts_table and comments_table used in onUpgrade and the reset methods for
        // those tables to be dropped and cleared.
        db.execSQL(ContactsContract.CREATE_STATEMENT);

        db.execSQL(CommentsContract.CREATE_STATEMENT);

        // status_id is UNIQUE, so each status is stored once; media_urls has a default, so inserts
        // that omit it still pass its NOT NULL constraint.
        String CREATE_INBOUNDSTATUS_TABLE = "CREATE TABLE IF NOT EXISTS status_table(id INTEGER PRIMARY KEY, sender_id TEXT, birthday TEXT, distance DOUBLE, name TEXT, last_name TEXT, timestamp INTEGER DEFAULT 0, status_id INTEGER UNIQUE, message TEXT, time_created INTEGER, time_updated INTEGER, status INTEGER, latitude DOUBLE, longitude DOUBLE, place_lat DOUBLE, place_lng DOUBLE, place_name TEXT, place_address TEXT, place_photo_ref_id TEXT, image_url TEXT, image_id INTEGER, start_time INTEGER, end_time INTEGER, short_url TEXT, push_notification INTEGER, auto_save_photos INTEGER, broadcast_source INTEGER, muted INTEGER, read INTEGER DEFAULT 0, heart_value INTEGER, media_urls TEXT NOT NULL DEFAULT '', is_public INTEGER DEFAULT 0);";
        db.execSQL(CREATE_INBOUNDSTATUS_TABLE);

        // UNIQUE (status_id, user_id) allows one row per recipient per status, and a second insert
        // for the same pair conflicts.
        String CREATE_STATUS_RECIPIENTS_TABLE = "CREATE TABLE IF NOT EXISTS status_recipients_table(id INTEGER PRIMARY KEY, status_id INTEGER, user_id INTEGER, status INTEGER, name TEXT, last_name TEXT, birthday TEXT, time_updated INTEGER,distance DOUBLE, is_contact INTEGER, UNIQUE (status_id, user_id));";
        db.execSQL(CREATE_STATUS_RECIPIENTS_TABLE);

        // Every setting column defaults to 1, so a row inserted with only an id starts with each
        // flag set to 1.
        String CREATE_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS settings_table(id INTEGER PRIMARY KEY, push_notification INTEGER DEFAULT 1, auto_save_photos INTEGER DEFAULT 1, available_setting INTEGER DEFAULT 1, friends_post_setting INTEGER DEFAULT 1, public_broadcasts_setting INTEGER DEFAULT 1, location_authorized INTEGER DEFAULT 1, address_book_authorized INTEGER DEFAULT 1, status_alert_confirmation INTEGER DEFAULT 1, remote_notifications_authorized INTEGER DEFAULT 1);";
        db.execSQL(CREATE_SETTINGS_TABLE);

        // user_id is UNIQUE, so the list holds at most one entry per user.
        String CREATE_NOTIFY_LIST_TABLE = "CREATE TABLE IF NOT EXISTS notify_list_table(id INTEGER PRIMARY KEY, user_id TEXT UNIQUE, name TEXT, last_name TEXT, notifiee_id TEXT, source INTEGER, joined INTEGER, timestamp INTEGER, distance DOUBLE DEFAULT 0.0);";
        db.execSQL(CREATE_NOTIFY_LIST_TABLE);

        // Same one-row-per-user-per-status rule as the recipients table, with owner_id and
        // heart_value added.
        String CREATE_STATUS_POLL_RECIPIENTS_TABLE = "CREATE TABLE IF NOT EXISTS status_poll_recipients(id INTEGER PRIMARY KEY, owner_id TEXT, status_id INTEGER, user_id INTEGER, heart_value INTEGER, name TEXT, last_name TEXT, birthday TEXT, time_updated INTEGER,distance DOUBLE, is_contact INTEGER, UNIQUE (status_id, user_id));";
        db.execSQL(CREATE_STATUS_POLL_RECIPIENTS_TABLE);

        // One thread row per status; last_comment_read_id starts at 0 until a read position is
        // stored.
        String CREATE_STATUS_THREAD = "CREATE TABLE IF NOT EXISTS status_thread_table(id INTEGER PRIMARY KEY, status_id INTEGER UNIQUE, sender_id TEXT, last_comment_read_id INTEGER DEFAULT 0, count INTEGER, opened INTEGER);";
        db.execSQL(CREATE_STATUS_THREAD);

        String CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS history_table(id INTEGER PRIMARY KEY, sender_id TEXT, name TEXT, last_name TEXT, is_current INTEGER, timestamp INTEGER DEFAULT 0, status_id INTEGER UNIQUE, message TEXT, place_lat DOUBLE, place_lng DOUBLE, place_name TEXT, place_photo_ref_id TEXT, image_url TEXT, start_time INTEGER, heart_value INTEGER, invitees TEXT, media_urls TEXT NOT NULL DEFAULT '', is_public INTEGER DEFAULT 0);";
        db.execSQL(CREATE_HISTORY_TABLE);

        // Same columns as status_table apart from is_public.
        String CREATE_DISCOVER_TABLE = "CREATE TABLE IF NOT EXISTS discover_table(id INTEGER PRIMARY KEY, sender_id TEXT, birthday TEXT, distance DOUBLE, name TEXT, last_name TEXT, timestamp INTEGER DEFAULT 0, status_id INTEGER UNIQUE, message TEXT, time_created INTEGER, time_updated INTEGER, status INTEGER, latitude DOUBLE, longitude DOUBLE, place_lat DOUBLE, place_lng DOUBLE, place_name TEXT, place_address TEXT, place_photo_ref_id TEXT, image_url TEXT, image_id INTEGER, start_time INTEGER, end_time INTEGER, short_url TEXT, push_notification INTEGER, auto_save_photos INTEGER, broadcast_source INTEGER, muted INTEGER, read INTEGER DEFAULT 0, heart_value INTEGER, media_urls TEXT NOT NULL DEFAULT '');";
        db.execSQL(CREATE_DISCOVER_TABLE);

        // notification_id is UNIQUE, and the poll, read, hidden and blast columns default to 0
        // when omitted.
        String CREATE_NOTIFICATION_INBOX_TABLE = "CREATE TABLE IF NOT EXISTS notifications_inbox_table(id INTEGER PRIMARY KEY, notification_id INTEGER UNIQUE, user_id TEXT, status_id INTEGER, message TEXT, gu_action TEXT, timestamp INTEGER, is_poll INTEGER DEFAULT 0, read_status INTEGER DEFAULT 0, hidden_status INTEGER DEFAULT 0, blast_id INTEGER DEFAULT 0);";
        db.execSQL(CREATE_NOTIFICATION_INBOX_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs on every version change, before any schema work, so the stored last-notification
        // timestamp is cleared together with the tables dropped below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("pref_last_notification_timestamp").apply();

        // users_table is not dropped, so new columns must be added in place: upgrading from
        // version 131 runs this ALTER, while upgrading from 140 skips it, and onCreate cannot add
        // the column because its CREATE is IF NOT EXISTS.
        if(oldVersion<132){
            String upgradeQuery = "ALTER TABLE users_table ADD COLUMN profile_image_ts INTEGER DEFAULT 0";
            db.execSQL(upgradeQuery);
        }


        // Drop older tables if existed
        db.execSQL("DROP TABLE IF EXISTS status_table");
        // Each table dropped here is recreated empty by the onCreate call below, while users_table
        // keeps its rows.
        db.execSQL("DROP TABLE IF EXISTS contacts_table");
        db.execSQL("DROP TABLE IF EXISTS facebook_table");
        db.execSQL("DROP TABLE IF EXISTS comments_table");
        db.execSQL("DROP TABLE IF EXISTS notify_list_table");
        db.execSQL("DROP TABLE IF EXISTS status_poll_recipients");
        db.execSQL("DROP TABLE IF EXISTS status_recipients_table");

        db.execSQL("DROP TABLE IF EXISTS settings_table");
        db.execSQL("DROP TABLE IF EXISTS status_thread_table");
        db.execSQL("DROP TABLE IF EXISTS history_table");
        db.execSQL("DROP TABLE IF EXISTS discover_table");
        db.execSQL("DROP TABLE IF EXISTS notifications_inbox_table");

        // Create tables again
        onCreate(db);
    }
    /**
     * Deletes every row of each table, users_table included, inside one transaction, so either all
     * tables are emptied or, if a delete throws, none are.
     */
    public void resetTables(){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Non-exclusive mode takes the write lock but, with write-ahead logging, still lets other
        // connections read during the deletes.
        db.beginTransactionNonExclusive();

        try {
            db.delete("status_table", null, null);
            db.delete("contacts_table", null, null);
            db.delete("facebook_table", null, null);
            db.delete("users_table", null, null);
            db.delete("comments_table", null, null);
            db.delete("notify_list_table", null, null);
            db.delete("status_poll_recipients", null, null);
            db.delete("status_recipients_table", null, null);

            db.delete("settings_table", null, null);
            db.delete("status_thread_table", null, null);
            db.delete("history_table", null, null);
            db.delete("discover_table", null, null);
            db.delete("notifications_inbox_table", null, null);
            // Without this call endTransaction rolls back and undoes every delete above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Balances the openDatabase call at the start of the method.
        DatabaseManager.getInstance().closeDatabase();
    }
    /**
     * Empties contacts_table only, using the same open, transaction and close pattern as
     * resetTables.
     */
    public void resetContacts(){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();

        try {
            // A where clause of 1 is true for every row, so all contacts are deleted.
            db.delete("contacts_table", "1", null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }
}
