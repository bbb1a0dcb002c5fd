/*
 * Stores the signed-in user's profile in users_table and treats any row there as being logged in.
 * addUser inserts the row at sign-up or login. The edit methods update columns with no WHERE
 * clause, so they change every row and rely on the table holding only that user. isUserLoggedIn is
 * simply a row count above zero. logoutUser starts DeleteRegIdTask, resets the tables through
 * DatabaseHandler and clears stored preferences.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.evtetia.groupup.db.DatabaseHandler;
import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.tasks.DeleteRegIdTask;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.utils.UserUtil;

import timber.log.Timber;

/**
 * LoginContract class contains user info
 */
public class LoginContract {
    public static final String TABLE_NAME = "users_table";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_LAST = "last_name";
    public static final String KEY_EMAIL_PHONE = "email";
    public static final String KEY_PHONE = "phone_number";
    public static final String KEY_FORMATTED_PHONE = "formatted_phone";
    public static final String KEY_UID = "user_id";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_FBID = "fb_id";
    public static final String KEY_FB_ACCESS_TOKEN = "fb_access_token";
    public static final String KEY_CELEBRITY = "celebrity";
    public static final String KEY_FC = "fc_token";
    public static final String KEY_POSTAL_CODE = "postal_code";
    public static final String KEY_COUNTRY_CODE = "country_code";

    public static final String KEY_PROFILE_IMAGE_TS = "profile_image_ts";

    /**
     * email is UNIQUE, so an addUser with an email already stored is rejected.
     * SQLiteDatabase.insert reports that by returning -1 rather than throwing, and the old row
     * stays.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + "(" + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_NAME + " TEXT, "
            + KEY_LAST + " TEXT, "
            + KEY_COUNTRY_CODE + " TEXT, "
            + KEY_PHONE + " TEXT, "
            + KEY_FORMATTED_PHONE + " TEXT, "
            + KEY_BIRTHDAY + " TEXT, "
            + KEY_GENDER + " TEXT, "
            + KEY_POSTAL_CODE + " TEXT, "
            + KEY_FBID + " TEXT, "
            + KEY_FB_ACCESS_TOKEN + " TEXT, "
            + KEY_EMAIL_PHONE + " TEXT UNIQUE ,"
            + KEY_UID + " TEXT, "
            + KEY_CELEBRITY + " INTEGER, "
            + KEY_FC + " TEXT, "
            + KEY_PROFILE_IMAGE_TS + " INTEGER DEFAULT 0"
            + ");";

    /**
     * adding user details into table on signup or login
     */
    public static void addUser(String first,
                               String last,
                               String email,
                               String UID,
                               String countryCode,
                               String phone,
                               String formattedPhone,
                               String birthday,
                               String gender,
                               String zip,
                               String mFBId,
                               String fbAccessToken,
                               String mSelectedImagePath,
                               String fc,
                               int isCelebrity,
                               long profileImageTimestamp) {
        // Getting reference to writable DB
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // A single insert inside a transaction. If the insert is rejected, for example for a
        // duplicate email, the transaction still commits, with no change.
        db.beginTransactionNonExclusive();
        try {
            // Each argument goes into its own column, and null strings are stored as NULL.
            ContentValues values = new ContentValues();
            values.put(LoginContract.KEY_NAME, first);
            values.put(LoginContract.KEY_LAST, last);
            values.put(LoginContract.KEY_EMAIL_PHONE, email);
            values.put(LoginContract.KEY_UID, UID);
            values.put(LoginContract.KEY_FC, fc);
            values.put(LoginContract.KEY_CELEBRITY, isCelebrity);
            values.put(LoginContract.KEY_COUNTRY_CODE, countryCode);
            values.put(LoginContract.KEY_PHONE, phone);
            values.put(LoginContract.KEY_FORMATTED_PHONE, formattedPhone);
            values.put(LoginContract.KEY_BIRTHDAY, birthday);
            values.put(LoginContract.KEY_GENDER, gender);
            values.put(LoginContract.KEY_POSTAL_CODE, zip);
            values.put(LoginContract.KEY_FBID, mFBId);
            values.put(LoginContract.KEY_FB_ACCESS_TOKEN, fbAccessToken);
            values.put(LoginContract.KEY_PROFILE_IMAGE_TS, profileImageTimestamp);
            // Inserting Row
            db.insert(LoginContract.TABLE_NAME, null, values);
            db.setTransactionSuccessful();


        } finally {
            db.endTransaction();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * editing user details into table
     */
    public static void editUser(String firstName,
                                String lastName,
                                String birthday,
                                String gender) {
        // Getting reference to writable DB
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();


        // Only first name, last name, birthday and gender change; the other columns keep their
        // values.
        ContentValues values = new ContentValues();
        values.put(LoginContract.KEY_NAME, firstName);
        values.put(LoginContract.KEY_LAST, lastName);
        values.put(LoginContract.KEY_BIRTHDAY, birthday);
        values.put(LoginContract.KEY_GENDER, gender);

        // A null WHERE updates every row, which here is the one logged-in user.
        db.update(LoginContract.TABLE_NAME, values, null, null);

        // The names cached in the UserUtil singleton are set as well, so they match the stored
        // row.
        UserUtil helper = UserUtil.getInstance();
        helper.firstName = firstName;
        helper.lastName = lastName;

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * editing user details into table
     */
    public static void editUserPhone(String formattedPhone,
                                     String phone,
                                     String countryCode) {
        // Getting reference to writable DB
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();


        ContentValues values = new ContentValues();
        values.put(LoginContract.KEY_FORMATTED_PHONE, formattedPhone);
        values.put(LoginContract.KEY_PHONE, phone);
        values.put(LoginContract.KEY_COUNTRY_CODE, countryCode);

        // Same null WHERE as editUser: every user row gets the new phone fields.
        db.update(LoginContract.TABLE_NAME, values, null, null);

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets profile_image_ts on the user row. An SQLiteException from opening or updating is logged
     * with Timber and not rethrown.
     */
    public static void editUserTimestamp(long timestamp) {
        try {
            // Getting reference to writable DB
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();


            ContentValues values = new ContentValues();
            values.put(LoginContract.KEY_PROFILE_IMAGE_TS, timestamp);

            db.update(LoginContract.TABLE_NAME, values, null, null);

            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLiteException e) {
            Timber.e(e, e.getMessage());
        }
    }

    /**
     * Stores the Facebook id and access token on the user row; an SQLiteException is logged and
     * swallowed, as in editUserTimestamp.
     */
    public static void editUserFacebook(String fbId, String accessToken) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            ContentValues values = new ContentValues();
            values.put(LoginContract.KEY_FBID, fbId);
            values.put(LoginContract.KEY_FB_ACCESS_TOKEN, accessToken);

            db.update(LoginContract.TABLE_NAME, values, null, null);

            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLiteException e) {
            Timber.e(e, e.getMessage());
        }
    }

    /**
     * getting user details from table
     */
    public static Cursor getUserDetails() {
        // The whole user row. The cursor is on its first row, or empty when nobody is logged in;
        // the caller closes it.
        String selectQuery = "SELECT  * FROM " + LoginContract.TABLE_NAME;
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);

        if (cursor != null)
            cursor.moveToFirst();

        DatabaseManager.getInstance().closeDatabase();

        return cursor;
    }

    /**
     * Getting the number of rows in the user table
     */
    public static int getRowCount() {
        // Counts rows by selecting them all and reading getCount.
        String countQuery = "SELECT  * FROM " + LoginContract.TABLE_NAME;
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return rowCount;
    }

    /**
     * Function to check user login
     *
     * @return boolean
     */
    public static boolean isUserLoggedIn() {
        // Logged in means at least one user row exists.
        int rowCount = getRowCount();
        if (rowCount > 0) {
            // user logged in
            return true;
        } else {
            // user is not logged in
            return false;
        }
    }

    /**
     * Function to logout user
     */

    public static boolean logoutUser(Context context) {

        // Started first and given the application context, which outlives an Activity passed in as
        // context.
        DeleteRegIdTask.execute(context.getApplicationContext());

        // A new DatabaseHandler is built on context just to reset the tables.
        DatabaseHandler db = new DatabaseHandler(context);

        db.resetTables();

        // In the preferences file named after GroupUpMain's simple class name, the registration id
        // is blanked and first_dashboard_visit is set back to true.
        SharedPreferences preferences =
                context.getSharedPreferences(GroupUpMain.class.getSimpleName(), Context.MODE_PRIVATE);

        preferences.edit()
                .putString("registration_id", "")
                .putBoolean("first_dashboard_visit", true)
                .apply();

        // The default shared preferences are wiped entirely; apply saves this edit and the one
        // above in the background.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .clear()
                .apply();

        // Always returns true; nothing in this method reports failure.
        return true;
    }
}
