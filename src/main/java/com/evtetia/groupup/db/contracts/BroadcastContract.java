/*
 * Keeps a local SQLite table of posts, each with its sender, message, place, timing, settings,
 * read and like flags and a media gallery, and gives static methods that write, change, query and
 * delete those rows. Every method opens the shared database through DatabaseManager and calls
 * closeDatabase before it returns. Rows are found by the unique status_id column, not by the id
 * primary key. The bulk writers first call checkReadStatus so each stored read flag is copied onto
 * the incoming Status objects before rows are replaced, and they register a thread per post
 * through ThreadsContract. Some methods also change status_recipients_table and
 * status_poll_recipients, named here as plain strings.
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
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static members: column names, the table definition, and database helpers that callers
 * use without an instance.
 */
public class BroadcastContract {
    public static final String TABLE_NAME = "status_table";

    /**
     * Declared INTEGER PRIMARY KEY and never put by the insert methods, so SQLite assigns it; a
     * CONFLICT_REPLACE insert deletes the old row and gets a fresh id.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_SENDER_ID = "sender_id";

    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_NAME = "name";
    public static final String KEY_LAST = "last_name";
    public static final String KEY_SENDER_IMAGE_TIMESTAMP = "timestamp";

    /**
     * Declared UNIQUE in CREATE_STATEMENT, which is what makes the CONFLICT_REPLACE inserts
     * replace an existing post; every update, delete and lookup here matches on this column.
     */
    public static final String KEY_BROADCAST_ID = "status_id";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_CREATED = "time_created";
    public static final String KEY_UPDATED = "time_updated";
    public static final String KEY_STATUS = "status";
    public static final String KEY_LAT = "latitude";
    public static final String KEY_LONG = "longitude";

    public static final String KEY_PLACE_LAT = "place_lat";
    public static final String KEY_PLACE_LONG = "place_lng";
    public static final String KEY_PLACE_NAME = "place_name";
    public static final String KEY_PLACE_ADDRESS = "place_address";
    public static final String KEY_PLACE_PHOTO_REF_ID = "place_photo_ref_id";

    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_IMAGE_ID = "image_id";

    public static final String KEY_START = "start_time";
    public static final String KEY_END = "end_time";

    public static final String KEY_SHORT_URL = "short_url";

    public static final String KEY_PUSH_NOTIFICATION_SETTING = "push_notification";
    public static final String KEY_AUTO_SAVE_PHOTOS_SETTING = "auto_save_photos"; //auto save photos or not

    public static final String KEY_BROADCAST_SOURCE = "broadcast_source";

    public static final String KEY_MUTED = "muted";

    /**
     * Defaults to 0, so a row starts unread unless a value is given; markStatusRead sets it to 1
     * and checkReadStatus copies it back onto incoming posts.
     */
    public static final String KEY_READ = "read";

    public static final String KEY_HEART_VALUE = "heart_value";
    /**
     * Holds the gallery as one comma-separated string of URLs; NOT NULL DEFAULT '' means readers
     * always get a string, and an empty string means no media.
     */
    public static final String KEY_MEDIA_URLS = "media_urls";
    public static final String KEY_EMAIL_PHONE = "email";
    /**
     * Stored as 1 or 0, converted from the boolean Status.isPublic in both insert methods.
     */
    public static final String KEY_PUBLIC = "is_public";

    /**
     * IF NOT EXISTS makes this a no-op on a database that already has the table, so adding a
     * column here does not change an existing table.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS status_table("
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_SENDER_ID + " TEXT, "
            + KEY_BIRTHDAY + " TEXT, "
            + KEY_DISTANCE + " DOUBLE, "
            + KEY_NAME + " TEXT, "
            + KEY_LAST + " TEXT, "
            + KEY_SENDER_IMAGE_TIMESTAMP + " INTEGER DEFAULT 0, "
            + KEY_BROADCAST_ID + " INTEGER UNIQUE, "
            + KEY_MESSAGE + " TEXT, "
            + KEY_CREATED + " INTEGER, "
            + KEY_UPDATED + " INTEGER, "
            + KEY_STATUS + " INTEGER, "
            + KEY_LAT + " DOUBLE, "
            + KEY_LONG + " DOUBLE, "
            + KEY_PLACE_LAT + " DOUBLE, "
            + KEY_PLACE_LONG + " DOUBLE, "
            + KEY_PLACE_NAME + " TEXT, "
            + KEY_PLACE_ADDRESS + " TEXT, "
            + KEY_PLACE_PHOTO_REF_ID + " TEXT, "
            + KEY_IMAGE_URL + " TEXT, "
            + KEY_IMAGE_ID + " INTEGER, "
            + KEY_START + " INTEGER, "
            + KEY_END + " INTEGER, "
            + KEY_SHORT_URL + " TEXT, "
            + KEY_PUSH_NOTIFICATION_SETTING + " INTEGER, "
            + KEY_AUTO_SAVE_PHOTOS_SETTING + " INTEGER, "
            + KEY_BROADCAST_SOURCE + " INTEGER, "
            + KEY_MUTED + " INTEGER, "
            + KEY_READ + " INTEGER DEFAULT 0, "
            + KEY_HEART_VALUE + " INTEGER, "
            + KEY_MEDIA_URLS + " TEXT NOT NULL DEFAULT '', "
            + KEY_PUBLIC + " INTEGER DEFAULT 0);";

    /*
         Add list of posts to the local database
     */
    public static void addStatus(ArrayList<Status> statusList) {

        // We check the "read" status before we possibly destroy information about a broadcast
        checkReadStatus(statusList);

        // Runs after checkReadStatus, which opens and closes the database on its own, so the read
        // flags are gathered before this transaction starts.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long primaryId = System.currentTimeMillis();

        // Create insert transaction
        db.beginTransactionNonExclusive();
        // All inserts share one transaction: if an exception other than the
        // IndexOutOfBoundsException caught below escapes, setTransactionSuccessful is skipped and
        // endTransaction rolls every insert back.
        try {
            // Each post is inserted, replacing any existing row with the same id
            for (int i = 0; i <= statusList.size() - 1; i++) {
                Status status = statusList.get(i);
                User user = status.getSender();
                ContentValues values = new ContentValues();

                // Only IndexOutOfBoundsException is caught; the post is then skipped with a
                // printed stack trace and the loop goes on.
                try {
                    String id = user.getUserId();
                    //user related details
                    values.put(KEY_SENDER_ID, id);
                    values.put(KEY_NAME, user.getFirstName());
                    values.put(KEY_LAST, user.getLastName());
                    values.put(KEY_SENDER_IMAGE_TIMESTAMP, user.getImageTimestamp());

                    //message details
                    values.put(KEY_BROADCAST_ID, status.getStatusId());
                    values.put(KEY_MESSAGE, status.getMessage());
                    values.put(KEY_CREATED, status.getTimeCreated());
                    values.put(KEY_UPDATED, status.getTimeUpdated());
                    values.put(KEY_STATUS, status.getBroadcastStatus());
                    values.put(KEY_LAT, status.getStatusLat());
                    values.put(KEY_LONG, status.getStatusLong());

                    //place details
                    values.put(KEY_PLACE_LAT, status.getPlaceLat());
                    values.put(KEY_PLACE_LONG, status.getPlaceLong());
                    values.put(KEY_PLACE_NAME, status.getPlaceName());
                    values.put(KEY_PLACE_ADDRESS, status.getPlaceAddress());
                    values.put(KEY_PLACE_PHOTO_REF_ID, status.getPlacePhotoRefId());

                    //status details
                    values.put(KEY_START, status.getStart());
                    values.put(KEY_END, status.getEnd());
                    values.put(KEY_SHORT_URL, status.getShortUrl());

                    //user settings
                    values.put(KEY_AUTO_SAVE_PHOTOS_SETTING, status.getSavePhotos());
                    values.put(KEY_PUSH_NOTIFICATION_SETTING, status.getPushNotifications());
                    values.put(KEY_IMAGE_URL, status.getImageUrl());
                    values.put(KEY_IMAGE_ID, status.getCoverImageId());
                    values.put(KEY_DISTANCE, status.getPlaceDistance());
                    values.put(KEY_BROADCAST_SOURCE, status.getBroadcastSource());
                    values.put(KEY_MUTED, status.isMuted());
                    // Holds the read value that checkReadStatus may have copied from the stored
                    // row, so replacing a post keeps its read flag.
                    values.put(KEY_READ, status.getRead());
                    values.put(KEY_HEART_VALUE, status.getHeartValue());
                    values.put(KEY_MEDIA_URLS, status.getMediaUrls());
                    values.put(KEY_PUBLIC, status.isPublic() ? 1 : 0);

                    // On a duplicate status_id, SQLite deletes the old row and inserts this one,
                    // so columns not put here, such as birthday, go back to null or their default.
                    db.insertWithOnConflict(
                            TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // Threads are updated for every post, even if the insert above failed
                ThreadsContract.addThread(status.getStatusId(), user.getUserId(), 0, false);
            }
            // Marks the transaction for commit; endTransaction in the finally block then commits
            // it, or rolls it back if this line was not reached.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Pairs with the openDatabase call above; every method in this class keeps that
        // open-then-close pairing.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets the cover image URL and id on the post whose status_id matches; if no row matches, the
     * update changes nothing and raises no error.
     */
    public static void addPhotoToStatus(long statusId, int imageId, String imageUrl) {
        //add photo
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {

            ContentValues values = new ContentValues();
            values.put(KEY_IMAGE_URL, imageUrl);
            values.put(KEY_IMAGE_ID, imageId);

            try {
                // The id is passed as a bound argument rather than pasted into the SQL text, and
                // the row count that update returns is ignored.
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
     * Replaces the whole table with the given list, unlike addStatus, which only adds or replaces
     * matching posts.
     */
    public static void addStatusInbox(ArrayList<Status> statusList) {

        // We need to make sure any "was-read" status is checked before we delete the broadcast
        checkReadStatus(statusList);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Because the delete below shares this transaction with the inserts, a failure before
        // setTransactionSuccessful rolls back the delete too, so the old posts stay.
        db.beginTransactionNonExclusive();
        try {

            //first, remove all broadcasts from local db
            db.delete(TABLE_NAME, null, null);

            for (int i = 0; i <= statusList.size() - 1; i++) {
                Status status = statusList.get(i);
                User user = status.getSender();
                ContentValues values = new ContentValues();

                try {
                    String name = user.getFirstName();
                    String lastName = user.getLastName();
                    String id = user.getUserId();

                    values.put(KEY_SENDER_ID, id);
                    values.put(KEY_NAME, name);
                    values.put(KEY_LAST, lastName);
                    values.put(KEY_SENDER_IMAGE_TIMESTAMP, user.getImageTimestamp());

                    values.put(KEY_BIRTHDAY, user.getBirthDay());
                    // KEY_DISTANCE is put again further down from the place distance, and
                    // ContentValues keeps only the last value put for a key, so that later value
                    // is what gets stored.
                    values.put(KEY_DISTANCE, user.getDistance());
                    //message details
                    values.put(KEY_BROADCAST_ID, status.getStatusId());
                    values.put(KEY_MESSAGE, status.getMessage());
                    values.put(KEY_CREATED, status.getTimeCreated());
                    values.put(KEY_UPDATED, status.getTimeUpdated());
                    values.put(KEY_STATUS, status.getBroadcastStatus());
                    values.put(KEY_LAT, status.getStatusLat());
                    values.put(KEY_LONG, status.getStatusLong());

                    //place details
                    values.put(KEY_PLACE_LAT, status.getPlaceLat());
                    values.put(KEY_PLACE_LONG, status.getPlaceLong());
                    values.put(KEY_PLACE_NAME, status.getPlaceName());
                    values.put(KEY_PLACE_ADDRESS, status.getPlaceAddress());
                    values.put(KEY_PLACE_PHOTO_REF_ID, status.getPlacePhotoRefId());

                    //status details
                    values.put(KEY_START, status.getStart());
                    values.put(KEY_END, status.getEnd());
                    values.put(KEY_SHORT_URL, status.getShortUrl());

                    //user settings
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
                    values.put(KEY_PUBLIC, status.isPublic() ? 1 : 0);

                    // With the table emptied first, a conflict can only come from two entries in
                    // statusList that share a status_id; the later entry wins.
                    db.insertWithOnConflict(
                            TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // Threads are updated for every post, even if the insert above failed
                ThreadsContract.addThread(status.getStatusId(), user.getUserId(), 0, false);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    // Check the read status of current broadcasts in the local database
    // and carry it over to the given statuses.
    public static void checkReadStatus(ArrayList<Status> statusList) {
        // Read-only lookup: for each post, reads its stored read flag by status_id and copies it
        // into the Status object. If no stored row exists, the object keeps its own value.
        // Example: stored row 42 has read 1 and the incoming post 42 has read 0, so it becomes 1
        // before the insert.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.beginTransactionNonExclusive();
        try {
            Cursor statusInRecipientsCursor;
            for (int i = 0; i <= statusList.size() - 1; i++) {
                Status status = statusList.get(i);
                statusInRecipientsCursor = db.query(BroadcastContract.TABLE_NAME,
                        new String[]{BroadcastContract.KEY_READ},
                        BroadcastContract.KEY_BROADCAST_ID + " = ?",
                        new String[]{String.valueOf(status.getStatusId())}, null, null, null);

                // moveToFirst is false when no row has this status_id, and the object is then left
                // as it was.
                if (statusInRecipientsCursor.moveToFirst()) {
                    status.setRead(statusInRecipientsCursor.getInt(statusInRecipientsCursor.getColumnIndex(BroadcastContract.KEY_READ)));
                }
                // Each cursor is closed inside the loop, so a long list does not leave one open
                // cursor per post.
                statusInRecipientsCursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets the muted column of the matching post to yes_no; the id is already a String, so
     * String.valueOf leaves it as it is.
     */
    public static void updateMute(String status_id, int yes_no) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_MUTED, yes_no);
            try {
                db.update(TABLE_NAME, values, BroadcastContract.KEY_BROADCAST_ID + " =?",
                        new String[]{String.valueOf(status_id)});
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
     * Removes the post and every row keyed to its status_id in the recipients and poll recipients
     * tables, each by its own delete call.
     */
    public static void deleteStatus(long currentStatusId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.delete(BroadcastContract.TABLE_NAME, BroadcastContract.KEY_BROADCAST_ID + "= ?", new String[]{String.valueOf(currentStatusId)});
        db.delete("status_recipients_table", "status_id= ?", new String[]{String.valueOf(currentStatusId)});
        db.delete("status_poll_recipients", "status_id= ?", new String[]{String.valueOf(currentStatusId)});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The long id is concatenated into the SQL, so it can only add digits and a sign. The cursor
     * comes back already moved to its first row, if there is one, and the caller must close it.
     */
    public static Cursor getBroadcastById(long status_id) {
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_BROADCAST_ID + " = " + status_id;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null)
            c.moveToFirst();
        DatabaseManager.getInstance().closeDatabase();
        return c;
    }

    /**
     * Returns every post, with the most recently updated first; changeUpdatedTimestamp and
     * setCover move a post to the top of this order.
     */
    public static Cursor getBroadcastsList(String user_id) {
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY " + KEY_UPDATED + " DESC";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null)
            c.moveToFirst();
        DatabaseManager.getInstance().closeDatabase();
        return c;
    }

    /**
     * Returns posts sent by the given user whatever their status, plus posts from anyone whose
     * status is not -1, with the latest start time first. Example: another sender's post with
     * status -1 is left out, but the same post from this user is included.
     */
    public static Cursor getCurrentSocialHistory(String user_id) {
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " +
                KEY_SENDER_ID + " = ? " +
                "OR " + KEY_STATUS + " != -1 " +
                "ORDER BY " + KEY_START + " DESC";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(user_id)});
        if (c != null)
            c.moveToFirst();
        DatabaseManager.getInstance().closeDatabase();
        return c;
    }

    /**
     * Returns every post, with the most recently created first.
     */
    public static Cursor getPlanningBroadcasts(String user_id) {
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY " + KEY_CREATED + " DESC";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null)
            c.moveToFirst();
        DatabaseManager.getInstance().closeDatabase();
        return c;
    }

    /**
     * Writes the new status to the post row and to the current user's row in
     * status_recipients_table, which is found through UserUtil's mId. The same ContentValues
     * serves both tables, so both need a status column.
     */
    public static void editBroadcastStatus(int broadcast_id, int status) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put(BroadcastContract.KEY_STATUS, status);
        db.update(
                BroadcastContract.TABLE_NAME,
                values,
                BroadcastContract.KEY_BROADCAST_ID + "=?",
                new String[]{String.valueOf(broadcast_id)});
        db.update("status_recipients_table",
                values,
                "status_id =? AND user_id=?",
                new String[]{String.valueOf(broadcast_id), UserUtil.getInstance().mId});

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Partial update: a null argument leaves its column unchanged, and so does a start time of 0.
     * Only time_updated always changes. Example: message null, start 0 and all place arguments
     * null change time_updated alone.
     */
    public static void updateBroadcast(long statusId,
                                       @Nullable String message,
                                       long startTimestamp,
                                       @Nullable String placeName,
                                       @Nullable String placeAddress,
                                       @Nullable LatLng placeLocation,
                                       @Nullable String placePhotoRefId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        if (message != null) {
            values.put(BroadcastContract.KEY_MESSAGE, message);
        }
        if (startTimestamp != 0) {
            values.put(BroadcastContract.KEY_START, startTimestamp);
        }
        // Stored in seconds, because currentTimeMillis is divided by 1000, matching
        // changeUpdatedTimestamp and setCover.
        values.put(BroadcastContract.KEY_UPDATED, System.currentTimeMillis() / 1000);
        if (placeName != null) {
            values.put(KEY_PLACE_NAME, placeName);
        }
        // Latitude and longitude are written together from one LatLng, so the two columns never
        // come from different places.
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
        db.update(BroadcastContract.TABLE_NAME, values, BroadcastContract.KEY_BROADCAST_ID + "=?",
                new String[]{String.valueOf(statusId)});

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Only sets time_updated to the current time in seconds, which moves the post to the front of
     * getBroadcastsList.
     */
    public static void changeUpdatedTimestamp(long statusId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();

        values.put(BroadcastContract.KEY_UPDATED, System.currentTimeMillis() / 1000);
        db.update(BroadcastContract.TABLE_NAME, values, BroadcastContract.KEY_BROADCAST_ID + "=?",
                new String[]{String.valueOf(statusId)});

        DatabaseManager.getInstance().closeDatabase();
    }

    //mark the post as read
    public static void markStatusRead(long mStatusId) {
        // Sets read to 1 for the post; later syncs through addStatus or addStatusInbox keep that
        // value because of checkReadStatus.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.beginTransactionNonExclusive();
        try {
            int markAsRead = 1;
            ContentValues contentValues = new ContentValues();
            contentValues.put(BroadcastContract.KEY_READ, markAsRead);
            db.update(BroadcastContract.TABLE_NAME, contentValues, BroadcastContract.KEY_BROADCAST_ID + " = ?", new String[]{String.valueOf(mStatusId)});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    //mark if you like content of the post
    public static void markLike(long mStatusId, String mUserId){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put(BroadcastContract.KEY_HEART_VALUE, 1);
        db.update("status_poll_recipients", values, "status_id = ? AND user_id = ?",
                new String[] {String.valueOf(mStatusId), mUserId});
        db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " = ?", new String[] {String.valueOf(mStatusId)});
        DatabaseManager.getInstance().closeDatabase();
    }

    //checks if you're the host
    public static boolean isHost(long mStatusId, String mUserId){
        boolean isHost = true;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor status = db.query(BroadcastContract.TABLE_NAME, new String[]{BroadcastContract.KEY_SENDER_ID}, BroadcastContract.KEY_BROADCAST_ID + " = ? AND " + BroadcastContract.KEY_SENDER_ID + " = ?", new String[] {String.valueOf(mStatusId), String.valueOf(mUserId)}, null, null, null);
        if (status != null) {
            status.moveToFirst();

            // getCount does not depend on the cursor position, so the zero-row check works whether
            // or not moveToFirst succeeded.
            if (status.getCount() == 0) {
                isHost = false;
            }

            status.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        return isHost;
    }

    /*
    change image_id and image_url of the broadcast
     */
    public static long setCover(long mStatusId, long mImageId, @NonNull String mImageUrl, boolean removePreviousImageFromGallery){
        long result;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();

        if (removePreviousImageFromGallery) {

            // Reads the current row through getBroadcastById, which opens and closes the database
            // on its own while this method still holds it open.
            Cursor cursor = BroadcastContract.getBroadcastById(mStatusId);

            if (cursor.moveToFirst()) {
                int imageUrlColumnIndex = cursor.getColumnIndex(BroadcastContract.KEY_IMAGE_URL);

                String oldImageUrl = cursor.getString(imageUrlColumnIndex);
                String gallery = cursor.getString(cursor.getColumnIndex(BroadcastContract.KEY_MEDIA_URLS));
                // split drops trailing empty strings, and an empty gallery gives one empty entry,
                // which the join below turns back into an empty string.
                List<String> parsed = new ArrayList<>(Arrays.asList(gallery.split(",")));

                // Scans from the end and stops at the first match, so only the last copy of the
                // old cover URL is removed. Example: gallery a,b,a with old cover a becomes a,b.
                for (int g = parsed.size() - 1; g >= 0; g--) {
                    String url = parsed.get(g);

                    if (url.equals(oldImageUrl)) {
                        parsed.remove(g);
                        break;
                    }
                }

                StringBuilder updatedGallery = new StringBuilder();
                for (int i = 0; i < parsed.size(); i++) {
                    // The comma goes before each entry except the first, so the result has no
                    // leading or trailing comma.
                    if (updatedGallery.length() == 0) {
                        updatedGallery.append(parsed.get(i));
                    } else {
                        updatedGallery.append(",").append(parsed.get(i));
                    }
                }
                // Only put when the row was found, so a missing post leaves media_urls out of the
                // update below.
                values.put(BroadcastContract.KEY_MEDIA_URLS, updatedGallery.toString());
            }
            cursor.close();
        }

        values.put(KEY_IMAGE_ID, mImageId);
        values.put(KEY_IMAGE_URL, mImageUrl);
        values.put(KEY_UPDATED, System.currentTimeMillis() / 1000);

        result = db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " = ?", new String[] {String.valueOf(mStatusId)});
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Appends a URL to the gallery and returns the number of rows updated, 0 when no post has this
     * id. Example: an empty gallery plus x gives x, and a plus x gives a,x. It does not check for
     * duplicates.
     */
    public static long addMediaUrl(long mStatusId, @NonNull String mUrl){
        long result = 0;
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_BROADCAST_ID + " = " + mStatusId + " LIMIT 1";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            String urls = cursor.getString(cursor.getColumnIndex(KEY_MEDIA_URLS));
            // The NOT NULL DEFAULT '' on this column is why isEmpty can be called here without a
            // null check.
            if (urls.isEmpty()) {
                urls = mUrl;
            }
            else {
                urls = urls + "," + mUrl;
            }

            ContentValues values = new ContentValues();
            values.put(KEY_MEDIA_URLS, urls);
            result = db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " = ?", new String[] {String.valueOf(mStatusId)});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Removes every copy of the URL and drops empty entries, then writes the rejoined list back.
     * Example: a,,b,a without a becomes b. It returns the number of rows updated, and the update
     * runs even when nothing was removed.
     */
    public static long deleteMediaUrl(long mStatusId, @NonNull String mUrl){
        long result = 0;
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_BROADCAST_ID + " = " + mStatusId + " LIMIT 1";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            StringBuilder result_string = new StringBuilder();

            String urls = cursor.getString(cursor.getColumnIndex(KEY_MEDIA_URLS));
            String[] parsed = urls.split(",");

            for (String url : parsed){
                // Skipping empty entries means stray commas, such as a,,b, are cleaned out at the
                // same time.
                if (!url.isEmpty() && !url.equals(mUrl)) {
                    if (result_string.length() == 0) {
                        result_string.append(url);
                    } else {
                        result_string.append(",").append(url);
                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put(KEY_MEDIA_URLS, result_string.toString());
            result = db.update(TABLE_NAME, values, KEY_BROADCAST_ID + " = ?", new String[] {String.valueOf(mStatusId)});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }
}
