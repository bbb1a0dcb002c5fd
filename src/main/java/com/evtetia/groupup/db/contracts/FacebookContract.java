/*
 * Defines a SQLite table for a user's Facebook profile fields, plus a helper that inserts one
 * profile row per call through DatabaseManager.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.evtetia.groupup.db.DatabaseManager;

public class FacebookContract {

    public static final String TABLE_NAME = "facebook_table";

    public static final String KEY_ID = "id";  // int

    public static final String KEY_NAME = "name";  // string

    public static final String KEY_LAST = "last_name";  // string

    public static final String KEY_FBMIDDLENAME = "middle_name"; // string

    public static final String KEY_FBUSERNAME = "fbusername"; // string

    public static final String KEY_UID = "user_id"; // string

    public static final String KEY_EMAIL_PHONE = "email"; // string

    public static final String KEY_GENDER = "gender"; // string

    public static final String KEY_FB_EMAIL = "fbemail"; // string

    public static final String KEY_BIRTHDAY = "birthday"; // string

    public static final String KEY_FB_RELATIONSHIP = "relationship_status"; // string


    /**
     * id is an INTEGER PRIMARY KEY, so SQLite assigns it as the rowid on insert. No other column
     * is unique, so a repeated profile is stored as another row.
     */
    public static final String CREATE_STATEMENT =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    KEY_ID + " INTEGER PRIMARY KEY, " +
                    KEY_NAME + " TEXT, " +
                    KEY_LAST + " TEXT, " +
                    KEY_FBMIDDLENAME + " TEXT, " +
                    KEY_FBUSERNAME + " TEXT, " +
                    KEY_GENDER + " TEXT, " +
                    KEY_FB_EMAIL + " TEXT, " +
                    KEY_BIRTHDAY + " TEXT, " +
                    KEY_FB_RELATIONSHIP + " TEXT);";

    /**
     * Inserts one row built from the given fields, any of which may be null. Calling it twice with
     * the same data yields two rows with different ids.
     */
    public static void addFacebookUser(
            String name,
            String last,
            String middle,
            String username,
            String gender,
            String email,
            String birthday,
            String relationship) {

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_LAST, last);
        values.put(KEY_FBMIDDLENAME, middle);
        values.put(KEY_FBUSERNAME, username);
        values.put(KEY_GENDER, gender);
        values.put(KEY_FB_EMAIL, email);
        values.put(KEY_BIRTHDAY, birthday);
        values.put(KEY_FB_RELATIONSHIP, relationship);
        // Android's insert returns -1 on failure instead of throwing, so a failed insert does not
        // reach the caller.
        db.insert(TABLE_NAME, null, values);

        DatabaseManager.getInstance().closeDatabase();
    }
}
