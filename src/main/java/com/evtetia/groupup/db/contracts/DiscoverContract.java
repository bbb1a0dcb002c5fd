/*
 * Caches statuses in a local SQLite table, together with each sender's name and the place details,
 * and offers static helpers to bulk-load, query and patch those rows. Each helper opens the
 * database through DatabaseManager and calls closeDatabase before it returns. Rows are matched by
 * the unique status_id column. The bulk loaders first copy each stored read flag onto the incoming
 * Status objects, then write every row with REPLACE conflict handling inside one non-exclusive
 * transaction, so the read state survives and a failure rolls back the whole batch. Query helpers
 * return a Cursor already moved to its first row. Some writes also reach status_recipients_table,
 * status_poll_recipients and ThreadsContract by the same status id.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.models.Status;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.utils.UserUtil;

import java.util.ArrayList;

public class DiscoverContract {

    public static final String TABLE_NAME = "discover_table";

    public static final String KEY_ID = "id";  // int

    public static final String KEY_SENDER_ID = "sender_id";  // string

    public static final String KEY_BIRTHDAY = "birthday"; // string

    public static final String KEY_DISTANCE = "distance"; // double

    public static final String KEY_NAME = "name";  // string

    public static final String KEY_LAST = "last_name";  // string

    public static final String KEY_SENDER_IMAGE_TIMESTAMP = "timestamp";  // int

    /**
     * Declared UNIQUE in CREATE_STATEMENT. Every lookup, update and delete in this class matches
     * on it, and the REPLACE inserts use it to swap out an existing copy of a status.
     */
    public static final String KEY_BROADCAST_ID = "status_id";  // int

    public static final String KEY_MESSAGE = "message"; // string

    public static final String KEY_CREATED = "time_created";  // int

    public static final String KEY_UPDATED = "time_updated";  // int

    public static final String KEY_STATUS = "status";  // int

    public static final String KEY_LAT = "latitude";  // double

    public static final String KEY_LONG = "longitude";  // double

    public static final String KEY_PLACE_LAT = "place_lat";  // double

    public static final String KEY_PLACE_LONG = "place_lng";  // double

    public static final String KEY_PLACE_NAME = "place_name";  // string

    public static final String KEY_PLACE_ADDRESS = "place_address";  // string

    public static final String KEY_PLACE_PHOTO_REF_ID = "place_photo_ref_id";  // string

    public static final String KEY_START = "start_time";  // int

    public static final String KEY_END = "end_time";  // int

    public static final String KEY_EMAIL_PHONE = "email";

    public static final String KEY_SHORT_URL = "short_url";  // string

    public static final String KEY_PUSH_NOTIFICATION_SETTING = "push_notification";  // int

    public static final String KEY_AUTO_SAVE_PHOTOS_SETTING = "auto_save_photos";  // int

    public static final String KEY_IMAGE_URL = "image_url"; // string

    public static final String KEY_IMAGE_ID = "image_id"; // int

    public static final String KEY_BROADCAST_SOURCE = "broadcast_source"; // int

    public static final String KEY_MUTED = "muted"; // int

    /**
     * Defaults to 0. A stored 1 survives the bulk inserts only because checkReadStatus copies it
     * onto the incoming Status before the row is replaced.
     */
    public static final String KEY_READ = "read"; // int

    public static final String KEY_HEART_VALUE = "heart_value";  // int

    /**
     * addMediaUrl joins entries with a bare comma and deleteMediaUrl splits on it.
     */
    public static final String KEY_MEDIA_URLS = "media_urls"; // comma separated media urls

    /**
     * media_urls is NOT NULL with a default of ''. Under SQLite's REPLACE conflict rule, a NULL
     * written to such a column is stored as the default instead, so the REPLACE inserts below
     * leave it as '' rather than NULL.
     */
    public static final String CREATE_STATEMENT =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    KEY_ID + " INTEGER PRIMARY KEY, " +
                    KEY_SENDER_ID + " TEXT, " +
                    KEY_BIRTHDAY + " TEXT, " +
                    KEY_DISTANCE + " DOUBLE, " +
                    KEY_NAME + " TEXT, " +
                    KEY_LAST + " TEXT, " +
                    KEY_SENDER_IMAGE_TIMESTAMP + " INTEGER DEFAULT 0, " +
                    KEY_BROADCAST_ID + " INTEGER UNIQUE, " +
                    KEY_MESSAGE + " TEXT, " +
                    KEY_CREATED + " INTEGER, " +
                    KEY_UPDATED + " INTEGER, " +
                    KEY_STATUS + " INTEGER, " +
                    KEY_LAT + " DOUBLE, " +
                    KEY_LONG + " DOUBLE, " +
                    KEY_PLACE_LAT + " DOUBLE, " +
                    KEY_PLACE_LONG + " DOUBLE, " +
                    KEY_PLACE_NAME + " TEXT, " +
                    KEY_PLACE_ADDRESS + " TEXT, " +
                    KEY_PLACE_PHOTO_REF_ID + " TEXT, " +
                    KEY_IMAGE_URL + " TEXT, " +
                    KEY_IMAGE_ID + " INTEGER, " +
                    KEY_START + " INTEGER, " +
                    KEY_END + " INTEGER, " +
                    KEY_SHORT_URL + " TEXT, " +
                    KEY_PUSH_NOTIFICATION_SETTING + " INTEGER, " +
                    KEY_AUTO_SAVE_PHOTOS_SETTING + " INTEGER, " +
                    KEY_BROADCAST_SOURCE + " INTEGER, " +
                    KEY_MUTED + " INTEGER, " +
                    KEY_READ + " INTEGER DEFAULT 0, " +
                    KEY_HEART_VALUE + " INTEGER, " +
                    KEY_MEDIA_URLS + " TEXT NOT NULL DEFAULT ''" + ");";

    /**
     * Upserts every status in the list and registers a thread for each one, all in one
     * transaction. CONFLICT_REPLACE deletes an existing row with the same status_id before
     * inserting, so any column not put here, such as birthday, becomes NULL or its default in the
     * new row.
     */
    public static void addStatus(final ArrayList<Status> statusList) {

        // set status' read state
        checkReadStatus(statusList);

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        long timeBefore = System.currentTimeMillis();

        // Nothing is committed unless setTransactionSuccessful runs. An exception escaping the
        // loop rolls back every row of the batch.
        db.beginTransactionNonExclusive();

        try {
            // loop through each status object in the statuses data set
            int i;
            // For an empty list, size() - 1 is -1, so the loop is skipped and an empty transaction
            // commits.
            for (i = 0; i <= statusList.size() - 1; i++) {
                Status status = statusList.get(i);
                User sender = status.getSender();

                ContentValues values = new ContentValues();

                // Only IndexOutOfBoundsException is caught here. A null sender throws
                // NullPointerException out of the loop, which rolls back the whole batch.
                try {
                    values.put(KEY_SENDER_ID, sender.getUserId());
                    values.put(KEY_NAME, sender.getFirstName());
                    values.put(KEY_LAST, sender.getLastName());
                    values.put(KEY_SENDER_IMAGE_TIMESTAMP, sender.getImageTimestamp());

                    values.put(KEY_BROADCAST_ID, status.getStatusId());
                    values.put(KEY_MESSAGE, status.getMessage());
                    values.put(KEY_CREATED, status.getTimeCreated());
                    values.put(KEY_UPDATED, status.getTimeUpdated());
                    values.put(KEY_STATUS, status.getBroadcastStatus());
                    values.put(KEY_LAT, status.getStatusLat());
                    values.put(KEY_LONG, status.getStatusLong());
                    values.put(KEY_PLACE_LAT, status.getPlaceLat());
                    values.put(KEY_PLACE_LONG, status.getPlaceLong());
                    values.put(KEY_PLACE_NAME, status.getPlaceName());
                    values.put(KEY_PLACE_ADDRESS, status.getPlaceAddress());
                    values.put(KEY_PLACE_PHOTO_REF_ID, status.getPlacePhotoRefId());
                    values.put(KEY_START, status.getStart());
                    values.put(KEY_END, status.getEnd());
                    values.put(KEY_SHORT_URL, status.getShortUrl());
                    values.put(KEY_AUTO_SAVE_PHOTOS_SETTING, status.getSavePhotos());
                    values.put(KEY_PUSH_NOTIFICATION_SETTING, status.getPushNotifications());
                    values.put(KEY_IMAGE_URL, status.getImageUrl());
                    values.put(KEY_IMAGE_ID, status.getCoverImageId());
                    // The distance column takes the status's place distance, not the sender's
                    // distance.
                    values.put(KEY_DISTANCE, status.getPlaceDistance());
                    values.put(KEY_BROADCAST_SOURCE, status.getBroadcastSource());
                    values.put(KEY_MUTED, status.isMuted());
                    values.put(KEY_READ, status.getRead());
                    values.put(KEY_HEART_VALUE, status.getHeartValue());
                    values.put(KEY_MEDIA_URLS, status.getMediaUrls());

                    // A row with a new status_id is appended. A row whose status_id already exists
                    // is deleted, and this one is inserted in its place.
                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // This call sits outside the inner try, so the thread is added even when building
                // the row threw IndexOutOfBoundsException.
                ThreadsContract.addThread(status.getStatusId(), sender.getUserId(), 0, false);
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        // Runs only after the transaction has ended, pairing with the openDatabase call above.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets the cover image URL and id on the row with this status id. If no row matches, nothing
     * changes and the empty update still commits.
     */
    public static void addPhotoToStatus(long statusId, int imageId, String imageUrl) {

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.beginTransactionNonExclusive();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_IMAGE_URL, imageUrl);
            values.put(KEY_IMAGE_ID, imageId);
            try {
                db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " =?", new String[]{String.valueOf(statusId)});
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Replaces the table's contents with the given list. The clear and the inserts share one
     * transaction, so a failure part way through leaves the old rows in place. Unlike addStatus,
     * this also stores the sender's birthday.
     */
    public static void addStatusInbox(final ArrayList<Status> statusList) {

        // set status' read state
        checkReadStatus(statusList);

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();


        db.beginTransactionNonExclusive();

        try {
            // start with clean slate
            db.delete(TABLE_NAME, null, null);

            // loop through each status object in the statuses data set
            int i;
            for (i = 0; i <= statusList.size() - 1; i++) {
                Status status = statusList.get(i);
                User sender = status.getSender();

                ContentValues values = new ContentValues();

                try {
                    values.put(KEY_SENDER_ID, sender.getUserId());
                    values.put(KEY_NAME, sender.getFirstName());
                    values.put(KEY_LAST, sender.getLastName());
                    values.put(KEY_SENDER_IMAGE_TIMESTAMP, sender.getImageTimestamp());
                    values.put(KEY_BIRTHDAY, sender.getBirthDay());
                    values.put(KEY_DISTANCE, sender.getDistance());

                    values.put(KEY_BROADCAST_ID, status.getStatusId());
                    values.put(KEY_MESSAGE, status.getMessage());
                    values.put(KEY_CREATED, status.getTimeCreated());
                    values.put(KEY_UPDATED, status.getTimeUpdated());
                    values.put(KEY_STATUS, status.getBroadcastStatus());
                    values.put(KEY_LAT, status.getStatusLat());
                    values.put(KEY_LONG, status.getStatusLong());
                    values.put(KEY_PLACE_LAT, status.getPlaceLat());
                    values.put(KEY_PLACE_LONG, status.getPlaceLong());
                    values.put(KEY_PLACE_NAME, status.getPlaceName());
                    values.put(KEY_PLACE_ADDRESS, status.getPlaceAddress());
                    values.put(KEY_PLACE_PHOTO_REF_ID, status.getPlacePhotoRefId());
                    values.put(KEY_START, status.getStart());
                    values.put(KEY_END, status.getEnd());
                    values.put(KEY_SHORT_URL, status.getShortUrl());
                    values.put(KEY_AUTO_SAVE_PHOTOS_SETTING, status.getSavePhotos());
                    values.put(KEY_PUSH_NOTIFICATION_SETTING, status.getPushNotifications());
                    values.put(KEY_IMAGE_URL, status.getImageUrl());
                    values.put(KEY_IMAGE_ID, status.getCoverImageId());
                    values.put(KEY_DISTANCE, status.getPlaceDistance());
                    values.put(KEY_BROADCAST_SOURCE, status.getBroadcastSource());
                    values.put(KEY_MUTED, status.isMuted());
                    values.put(KEY_READ, status.getRead());
                    values.put(KEY_HEART_VALUE, status.getHeartValue());
                    values.put(KEY_MEDIA_URLS, status.getMediaUrls());

                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // As in addStatus, the thread is added even when the row insert threw
                // IndexOutOfBoundsException.
                ThreadsContract.addThread(status.getStatusId(), sender.getUserId(), 0, false);
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * For each status, looks up the stored row with the same status_id. If one exists, the
     * object's read value is overwritten with the stored one; a status with no stored row keeps
     * its own value. Example: a stored row with read 1 and an incoming status with read 0 leaves
     * the status at 1. It runs one query per status and makes no writes.
     */
    public static void checkReadStatus(ArrayList<Status> statuses) {

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.beginTransactionNonExclusive();

        String[] projection = {
                KEY_READ
        };

        try {
            Cursor c;

            // loop through each status object and check if it has been read
            int i;
            for (i = 0; i <= statuses.size() - 1; i++) {

                Status status = statuses.get(i);

                String selection = KEY_BROADCAST_ID + " = ?";

                String[] selectionArgs = {String.valueOf(status.getStatusId())};

                // status_id is unique, so this cursor holds at most one row.
                c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);

                if (c.moveToFirst()) {
                    status.setRead(c.getInt(c.getColumnIndex(KEY_READ)));
                }
                // Closed on each pass, so no cursor is left open per status.
                c.close();
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets the muted flag on the row whose status_id equals id. The id is bound as a query
     * argument.
     */
    public static void updateMute(String id, int muteValue) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.beginTransactionNonExclusive();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_MUTED, muteValue);
            try {
                db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " =?", new String[]{String.valueOf(id)});
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes the status from this table and removes its rows from the recipients and poll
     * recipients tables, matching by status_id. The three deletes are not in a transaction, so
     * each commits on its own.
     */
    public static void deleteStatus(long currentStatusId) {

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // delete status, its recipients and its poll recipients
        db.delete(TABLE_NAME, KEY_BROADCAST_ID + "= ?", new String[]{String.valueOf(currentStatusId)});
        db.delete("status_recipients_table", "status_id= ?", new String[]{String.valueOf(currentStatusId)});
        db.delete("status_poll_recipients", "status_id= ?", new String[]{String.valueOf(currentStatusId)});

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The id is a long, so the concatenated WHERE holds only digits and an optional sign. The
     * returned cursor sits on the matching row, or has no rows when the status is not cached. The
     * caller must check it and close it.
     */
    public static Cursor getBroadcastById(long broadcastId) {

        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " +
                KEY_BROADCAST_ID + " = " +
                broadcastId;

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        DatabaseManager.getInstance().closeDatabase();
        return c;
    }

    /**
     * Returns every cached status, earliest start_time first, as a cursor the caller must close.
     */
    public static Cursor getBroadcastsList() {

        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY " + KEY_START + " ASC";

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        DatabaseManager.getInstance().closeDatabase();
        return c;
    }

    /**
     * Returns statuses sent by userId plus any status whose status value is not -1, latest start
     * first. Under SQL rules a NULL status fails the != -1 test, so such a row appears only when
     * userId sent it.
     */
    public static Cursor getCurrentSocialHistory(String userId) {

        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " +
                KEY_SENDER_ID + " = ?" +
                " OR " + KEY_STATUS + " != -1" +
                " ORDER BY " + KEY_START + " DESC";

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});

        if (c != null)
            c.moveToFirst();

        DatabaseManager.getInstance().closeDatabase();
        return c;
    }

    /**
     * Returns every cached status, newest time_created first, as a cursor the caller must close.
     */
    public static Cursor getPlanningBroadcasts(String currentId) {

        final String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY " + KEY_CREATED + " DESC";

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        DatabaseManager.getInstance().closeDatabase();
        return c;
    }

    /**
     * Writes the same status value to this table's row and to the current user's row in
     * status_recipients_table. The user id comes from UserUtil's mId. The two updates are not
     * wrapped in a transaction.
     */
    public static void editBroadcastStatus(int id, int status) {

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, status);

        db.update(TABLE_NAME, values, KEY_BROADCAST_ID + "=?", new String[]{String.valueOf(id)});

        db.update("status_recipients_table", values,
                "status_id =? AND user_id=?",
                new String[]{String.valueOf(id), UserUtil.getInstance().mId});

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Patches only the fields supplied: a null argument or a timestamp of 0 leaves that column
     * unchanged, and placeLocation sets both place coordinates. Example: message "Dinner",
     * timestamp 0 and everything else null updates only the message column. Android's update
     * throws IllegalArgumentException for an empty ContentValues, so at least one field must be
     * given.
     */
    public static void updateBroadcast(long broadcastId, @Nullable String message, int timestamp, @Nullable String placeName, @Nullable String placeAddress, @Nullable LatLng placeLocation, @Nullable String placePhotoRefId) {

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();

        if (message != null) {
            values.put(KEY_MESSAGE, message);
        }

        // 0 means no new start time, so a start_time of exactly 0 cannot be written here.
        if (timestamp != 0) {
            values.put(KEY_START, timestamp);
        }

        if (placeName != null) {
            values.put(KEY_PLACE_NAME, placeName);
        }

        if (placeLocation != null) {
            values.put(KEY_PLACE_LAT, placeLocation.latitude);
            values.put(KEY_PLACE_LONG, placeLocation.longitude);
        }

        if (placeAddress != null) {
            values.put(KEY_PLACE_ADDRESS, placeAddress);
        }

        if (placePhotoRefId != null) {
            values.put(KEY_PLACE_PHOTO_REF_ID, placePhotoRefId);
        }

        db.update(TABLE_NAME, values, KEY_BROADCAST_ID + "=?", new String[]{String.valueOf(broadcastId)});

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets read to 1 for the status. checkReadStatus then carries that value across the next bulk
     * insert of the same status.
     */
    public static void markStatusRead(long statusId) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.beginTransactionNonExclusive();

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_READ, 1);

            String whereClause = KEY_BROADCAST_ID + " = ?";
            String[] whereArgs = {String.valueOf(statusId)};

            db.update(TABLE_NAME, contentValues, whereClause, whereArgs);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets heart_value to 1 on this user's row in status_poll_recipients and on the status row in
     * this table. Only the first update is limited to userId.
     */
    public static void markLike(long statusId, String userId) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_HEART_VALUE, 1);

        db.update("status_poll_recipients", values,
                "status_id = ? AND user_id = ?",
                new String[]{String.valueOf(statusId), userId});

        db.update(DiscoverContract.TABLE_NAME, values,
                DiscoverContract.KEY_BROADCAST_ID + " = ?",
                new String[]{String.valueOf(statusId)});

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns true when a stored row has both this status id and this sender id, meaning userId
     * sent the status. Returns false when no row matches or the query returns null.
     */
    public static boolean isHost(long statusId, String userId) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        boolean isHost;

        String selection = KEY_BROADCAST_ID + " = ? AND " + KEY_SENDER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(statusId), String.valueOf(userId)};
        String[] projection = {KEY_SENDER_ID};

        Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        if (c != null) {
            c.moveToFirst();

            if (c.getCount() != 0) {
                isHost = true;
            } else {
                isHost = false;
            }
            c.close();
        } else {
            isHost = false;
        }
        DatabaseManager.getInstance().closeDatabase();
        return isHost;
    }

    /**
     * Sets the cover image id and URL on the status row. Because status_id is unique, it returns 1
     * when the status is cached and 0 when it is not.
     */
    public static long setCover(long statusId, long imageId, @NonNull String url) {

        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " +
                KEY_BROADCAST_ID + " = " +
                statusId +
                " LIMIT 1";

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE_ID, imageId);
        values.put(KEY_IMAGE_URL, url);
        long statusUpdated = db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " = ?", new String[]{String.valueOf(statusId)});
        DatabaseManager.getInstance().closeDatabase();

        return statusUpdated;
    }

    /**
     * Appends mediaUrl to the status's comma-separated list and returns the number of rows
     * updated. Example: stored "a.jpg" plus "b.jpg" gives "a.jpg,b.jpg"; stored "" plus "b.jpg"
     * gives "b.jpg". Duplicates are not checked, so adding "a.jpg" again gives "a.jpg,a.jpg".
     */
    public static long addMediaUrl(long statusId, @NonNull String mediaUrl) {
        Cursor c;
        long statusUpdated = 0;
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " +
                KEY_BROADCAST_ID + " = " +
                statusId +
                " LIMIT 1";

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        c = db.rawQuery(selectQuery, null);

        // If no row is cached for the status, no update runs and the method returns 0.
        if (c.moveToFirst()) {
            String media_urls = c.getString(c.getColumnIndex(KEY_MEDIA_URLS));
            // An empty list takes the URL on its own, so the stored string never starts with a
            // comma.
            if (media_urls.isEmpty()) {
                media_urls = mediaUrl;
            } else {
                media_urls = media_urls + "," + mediaUrl;
            }

            ContentValues values = new ContentValues();
            values.put(KEY_MEDIA_URLS, media_urls);
            statusUpdated = db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " = ?", new String[]{String.valueOf(statusId)});
        }
        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return statusUpdated;
    }

    /**
     * Rebuilds the list without any entry equal to mediaUrl, dropping empty pieces too, and
     * returns the number of rows updated (0 when the status is not cached). The update runs even
     * when nothing matched. Example: "a,b,a,,c" minus "a" gives "b,c". "" splits into one empty
     * piece and stays "".
     */
    public static long deleteMediaUrl(long statusId, @NonNull String mediaUrl) {
        Cursor c;
        long statusUpdated = 0;
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " +
                KEY_BROADCAST_ID + " = " +
                statusId +
                " LIMIT 1";

        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            String media_urls_db = c.getString(c.getColumnIndex(KEY_MEDIA_URLS));
            StringBuilder media_urls = new StringBuilder();
            String[] media_urls_array = media_urls_db.split(",");

            for (String s : media_urls_array) {
                if (!s.isEmpty() && !s.equals(mediaUrl)) {
                    // The first kept entry starts the builder, so no leading comma is written.
                    if (media_urls.length() == 0)
                        media_urls = new StringBuilder(s);
                    else
                        media_urls.append(",").append(s);
                }
            }

            ContentValues values = new ContentValues();
            values.put(KEY_MEDIA_URLS, media_urls.toString());
            statusUpdated = db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " = ?", new String[]{String.valueOf(statusId)});
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return statusUpdated;
    }

    /**
     * Removes every row but keeps the table and its schema.
     */
    public static void deleteTable() {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(TABLE_NAME, null, null);
        DatabaseManager.getInstance().closeDatabase();
    }
}
