/*
 * Holds one process-wide copy of the signed-in user's id, token, profile and device id, which
 * getAuthMap turns into request parameters. getInstance creates the instance lazily. For as long
 * as mId is null, each call tries again to fill it from the first users_table row through
 * loadFromDatabase, which hands that row's columns to init. init overwrites every field, so
 * whoever calls it last decides the user. The fields are public and written without locking; only
 * getInstance is synchronized.
 */
package com.evtetia.groupup.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.db.contracts.LoginContract;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * In-memory copy of the signed-in user's credentials and profile, read by the requests
 * everywhere. LoginTask fills it through init(); on a cold start with a user already in
 * users_table, getInstance() fills it from that row.
 */
public class UserUtil {

    /**
     * Created only by getInstance.
     */
    private static UserUtil instance;

    /** Server user id (numeric, as text). Null while nobody is signed in. */
    public String mId;
    /** The account e-mail. */
    public String mUsername;
    /** Login token, sent as the FC_Token header. */
    public String mToken;
    public String firstName;
    public String lastName;
    public boolean celebrity;
    /** Facebook id; "" when the account has none. */
    public String fbId = "";
    /** The user's own phone number as the server gave it at login. */
    public String phoneNumber;
    /** "and|" followed by the ANDROID_ID. */
    public String deviceId;
    /** Profile image timestamp; -1 makes the own avatar bypass the image cache. */
    public long imageTimestamp;
    /** Last known location of the user. */
    public double lat;
    public double lng;

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private UserUtil() {
    }

    /**
     * Returns the shared instance. While it holds no user id, it tries to load the user from
     * users_table first, so a logged-in user is available after a process restart.
     */
    public static synchronized UserUtil getInstance() {
        if (instance == null) {
            instance = new UserUtil();
        }
        // Checked on every call, not just at creation: an empty table or a database not yet set up
        // leaves mId null, so the load is tried again on the next call.
        if (instance.mId == null) {
            instance.loadFromDatabase();
        }
        return instance;
    }

    /**
     * Replaces all fields at once; the arguments are stored as given, nulls included, except fbId.
     */
    public void init(String id, String username, String token, String first, String last,
                     boolean celebrity, String fbId, String phone, String deviceId, long imageTimestamp) {
        this.mId = id;
        this.mUsername = username;
        this.mToken = token;
        this.firstName = first;
        this.lastName = last;
        this.celebrity = celebrity;
        // A null fbId is stored as "", so after init this field never holds null.
        this.fbId = fbId != null ? fbId : "";
        this.phoneNumber = phone;
        this.deviceId = deviceId;
        this.imageTimestamp = imageTimestamp;
    }

    /**
     * The auth query parameters sent with GET/DELETE requests: id, username and deviceid.
     * A new map is returned on every call.
     */
    public Map<String, String> getAuthMap() {
        // Values are null while no user is loaded; HashMap accepts null values, so the map still
        // has all three keys.
        Map<String, String> authMap = new HashMap<>();
        authMap.put("id", mId);
        authMap.put("username", mUsername);
        authMap.put("deviceid", deviceId);
        return authMap;
    }

    /**
     * Copies the first users_table row into the fields. Leaves everything as it is when the
     * table is empty or the database has not been set up yet.
     */
    private void loadFromDatabase() {
        Cursor cursor;
        try {
            cursor = LoginContract.getUserDetails();
        } catch (IllegalStateException e) {
            Timber.w("UserUtil: database not initialised, no user loaded");
            return;
        }
        if (cursor == null) {
            return;
        }
        try {
            // Only the first row is read; any further rows are ignored.
            if (cursor.moveToFirst()) {
                String fb = cursor.getString(cursor.getColumnIndex(LoginContract.KEY_FBID));
                String id = cursor.getString(cursor.getColumnIndex(LoginContract.KEY_UID));
                // Without a context from DatabaseManager the device id stays null instead of
                // failing the whole load.
                String device = null;
                Context context = DatabaseManager.getInstance().getContext();
                if (context != null) {
                    device = "and|" + Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
                // The celebrity column counts as true only when it holds exactly 1; any other
                // number gives false.
                init(id,
                        cursor.getString(cursor.getColumnIndex(LoginContract.KEY_EMAIL_PHONE)),
                        cursor.getString(cursor.getColumnIndex(LoginContract.KEY_FC)),
                        cursor.getString(cursor.getColumnIndex(LoginContract.KEY_NAME)),
                        cursor.getString(cursor.getColumnIndex(LoginContract.KEY_LAST)),
                        cursor.getInt(cursor.getColumnIndex(LoginContract.KEY_CELEBRITY)) == 1,
                        fb,
                        cursor.getString(cursor.getColumnIndex(LoginContract.KEY_PHONE)),
                        device,
                        cursor.getLong(cursor.getColumnIndex(LoginContract.KEY_PROFILE_IMAGE_TS)));
                Timber.d("UserUtil: loaded user %s from users_table", id);
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a column throws.
            cursor.close();
        }
    }
}
