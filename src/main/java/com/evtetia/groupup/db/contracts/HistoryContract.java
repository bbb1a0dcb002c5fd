/*
 * Keeps a local copy of the user's broadcast history in one SQLite table, and reads and edits it.
 * addHistory writes pages of HistoryBroadcast items in one transaction and empties the table first
 * on page 0. The unique status_id column makes a status that is sent again replace its old row.
 * Reads return cursors already moved to their first row, and the other writers change a few
 * columns of the row found by status_id. Media URLs are kept as one comma-joined string and
 * invitees as Gson JSON joined by "<end>", so readers must split them the same way.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.evtetia.groupup.beans.ImageCarouselItem;
import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.models.HistoryBroadcast;
import com.evtetia.groupup.models.User;

import java.util.ArrayList;
import java.util.List;

public class HistoryContract {
    public static final String TABLE_NAME = "history_table";
    public static final String KEY_ID = "id";

    /**
     * The column is named "timestamp" but holds the sender's avatar timestamp; the event time
     * lives in start_time (KEY_START), which is what getHistory orders by.
     */
    public static final String KEY_SENDER_IMAGE_TIMESTAMP = "timestamp";

    public static final String KEY_SENDER_ID = "sender_id";

    public static final String KEY_NAME = "name";
    public static final String KEY_LAST = "last_name";


    public static final String KEY_IS_CURRENT = "is_current";

    public static final String KEY_MESSAGE = "message";

    public static final String KEY_PLACE_LAT = "place_lat";
    public static final String KEY_PLACE_LONG = "place_lng";
    public static final String KEY_PLACE_NAME = "place_name";
    public static final String KEY_PLACE_PHOTO_REF_ID = "place_photo_ref_id";

    public static final String KEY_IMAGE_URL = "image_url";

    public static final String KEY_START = "start_time";

    public static final String KEY_MEDIA_URLS = "media_urls";

    public static final String KEY_HEART_VALUE = "heart_value";

    public static final String KEY_INVITEES = "invitees";

    /**
     * Maps to status_id, which is UNIQUE in the table; that constraint is what lets addHistory's
     * CONFLICT_REPLACE overwrite a stored status instead of adding a second row for it.
     */
    public static final String KEY_BROADCAST_ID = "status_id";

    public static final String KEY_PUBLIC = "is_public";


    /**
     * Flags such as is_current, heart_value and is_public are stored as INTEGER 1 or 0. media_urls
     * is NOT NULL with an empty-string default, so addMediaUrl and deleteMediaUrl can read it as a
     * string and test isEmpty.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + "(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_SENDER_ID + " TEXT, "
            + KEY_NAME + " TEXT, "
            + KEY_LAST + " TEXT, "
            + KEY_IS_CURRENT + " INTEGER, "
            + KEY_SENDER_IMAGE_TIMESTAMP + " INTEGER DEFAULT 0, "
            + KEY_BROADCAST_ID + " INTEGER UNIQUE, "
            + KEY_MESSAGE + " TEXT, "
            + KEY_PLACE_LAT + " DOUBLE, "
            + KEY_PLACE_LONG + " DOUBLE, "
            + KEY_PLACE_NAME + " TEXT, "
            + KEY_PLACE_PHOTO_REF_ID + " TEXT, "
            + KEY_IMAGE_URL + " TEXT, "
            + KEY_START + " INTEGER, "
            + KEY_HEART_VALUE + " INTEGER, "
            + KEY_INVITEES + " TEXT, "
            + KEY_MEDIA_URLS + " TEXT NOT NULL DEFAULT '', "
            + KEY_PUBLIC + " INTEGER DEFAULT 0"
            + ");";

    /**
     * getting history
     **/
    public static Cursor getHistory() {
        // Newest start_time first. The returned cursor is already on its first row if there is
        // one, and the caller must close it.
        String selectQuery = "SELECT  * FROM " + HistoryContract.TABLE_NAME
                + " ORDER BY " + HistoryContract.KEY_START + " DESC";
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);

        if (cursor != null)
            cursor.moveToFirst();

        DatabaseManager.getInstance().closeDatabase();

        return cursor;
    }


    /**
     * Returns a cursor on the row whose status_id equals broadcastId, already moved to that row.
     * When no row matches, the cursor is empty, so callers check getCount before reading columns.
     */
    public static Cursor getBroadcastById(long broadcastId) {
        String selectQuery = "SELECT  * FROM " + HistoryContract.TABLE_NAME + " WHERE "
                + HistoryContract.KEY_BROADCAST_ID + " = " + broadcastId + " LIMIT 1";

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(selectQuery, null);

        if (cursor != null)
            cursor.moveToFirst();

        DatabaseManager.getInstance().closeDatabase();

        return cursor;
    }

    /**
     * Partial update of one broadcast: a null argument, or a time of 0, leaves that column
     * unchanged. At least one field must be given, because SQLiteDatabase.update throws on an
     * empty ContentValues. Latitude and longitude are always written together from place.
     */
    public static void updateBroadcast(long broadcastId,
                                       @Nullable String message,
                                       int time,
                                       @Nullable String placeName,
                                       @Nullable LatLng place) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();

        if (message != null)
            values.put(HistoryContract.KEY_MESSAGE, message);

        if (time != 0)
            values.put(HistoryContract.KEY_START, time);

        if (placeName != null)
            values.put(HistoryContract.KEY_PLACE_NAME, placeName);

        if (place != null) {
            values.put(HistoryContract.KEY_PLACE_LAT, place.latitude);
            values.put(HistoryContract.KEY_PLACE_LONG, place.longitude);
        }

        // Matched by status_id, not by the row id.
        db.update(HistoryContract.TABLE_NAME, values,
                HistoryContract.KEY_BROADCAST_ID + "=?",
                new String[]{String.valueOf(broadcastId)});

        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * adding history
     **/
    public static void addHistory(int page, List<HistoryBroadcast> userArray) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.beginTransactionNonExclusive();
        try {

            if (page == 0) {
                db.delete(HistoryContract.TABLE_NAME, null, null);
            }
            // One builder is reused for the media string and then the invitee string of every
            // item. It is cleared after each use so nothing carries over between columns or items.
            StringBuilder builder = new StringBuilder();
            HistoryBroadcast status;
            Gson gson = new Gson();
            for (int i = 0; i <= userArray.size() - 1; i++) {

                try {
                    status = userArray.get(i);

                    ContentValues values = new ContentValues();
                    values.put(HistoryContract.KEY_SENDER_ID, status.getSenderId());
                    values.put(HistoryContract.KEY_NAME, status.getSenderFirstName());
                    values.put(HistoryContract.KEY_LAST, status.getSenderLastName());
                    values.put(HistoryContract.KEY_SENDER_IMAGE_TIMESTAMP, status.getSenderAvatarTimestamp());

                    values.put(HistoryContract.KEY_BROADCAST_ID, status.getStatusId());

                    values.put(HistoryContract.KEY_MESSAGE, status.getActivity());

                    values.put(HistoryContract.KEY_PLACE_LAT, status.getPlaceLat());
                    values.put(HistoryContract.KEY_PLACE_LONG, status.getPlaceLng());
                    values.put(HistoryContract.KEY_PLACE_NAME, status.getPlaceName());
                    values.put(HistoryContract.KEY_PLACE_PHOTO_REF_ID, status.getPlacePhotoRefId());

                    values.put(HistoryContract.KEY_IMAGE_URL, status.getImageUrl());

                    values.put(HistoryContract.KEY_START, status.getEventTimestamp());

                    values.put(HistoryContract.KEY_HEART_VALUE, status.isLiked() ? 1 : 0);

                    values.put(HistoryContract.KEY_IS_CURRENT, status.isCurrent() ? 1 : 0);

                    values.put(HistoryContract.KEY_PUBLIC, status.isPublic() ? 1 : 0);

                    ArrayList<ImageCarouselItem> images = status.getCarouselItems();

                    // Joins carousel URLs with commas: items with URLs a and b give "a,b". A null
                    // or empty list gives "", which fits the NOT NULL column.
                    if (images != null) {
                        for (ImageCarouselItem carouselItem : images) {
                            if (builder.length() == 0) {
                                builder.append(carouselItem.getUrl());
                                continue;
                            }
                            builder.append(",").append(carouselItem.getUrl());
                        }
                    }


                    values.put(HistoryContract.KEY_MEDIA_URLS, builder.toString());

                    builder.setLength(0);

                    // Each invitee becomes Gson JSON, and the pieces are joined by "<end>": two
                    // users give {...}<end>{...}. An empty list stores "".
                    List<User> invitees = status.getInvitees();

                    for (User invitee : invitees) {
                        String json = gson.toJson(invitee);

                        if (builder.length() == 0) {
                            builder.append(json);
                            continue;
                        }
                        builder.append("<end>").append(json);
                    }

                    values.put(HistoryContract.KEY_INVITEES, builder.toString());

                    builder.setLength(0);

                    // CONFLICT_REPLACE removes any row already holding this status_id and inserts
                    // this one, so every column is rewritten from the current item.
                    db.insertWithOnConflict(HistoryContract.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                } catch (IndexOutOfBoundsException e) {
                    // An IndexOutOfBoundsException while building one item is printed and that
                    // item is skipped. The loop goes on and the transaction still commits.
                    e.printStackTrace();
                }
            }

            // Reached only after the loop finishes; without it, endTransaction would roll back
            // every write of the page.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        DatabaseManager.getInstance().closeDatabase(); // Closing database connection

    }

    /**
     * Appends url to the status's comma-joined media_urls: "" becomes "u" and "a" becomes "a,u". A
     * url already in the list is appended again. Returns the number of rows updated, which is 0
     * when no row has that status_id.
     */
    public static long addMediaUrl(long statusId, @NonNull String url) {
        String selectQuery = "SELECT  * FROM " + HistoryContract.TABLE_NAME + " WHERE "
                + HistoryContract.KEY_BROADCAST_ID + " = " + statusId + " LIMIT 1";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        long statusUpdated = 0;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            String mediaUrlsByComma = cursor.getString(cursor.getColumnIndex(HistoryContract.KEY_MEDIA_URLS));
            if (mediaUrlsByComma.isEmpty()) {
                mediaUrlsByComma = url;
            } else {
                mediaUrlsByComma += "," + url;
            }

            ContentValues values = new ContentValues();
            values.put(HistoryContract.KEY_MEDIA_URLS, mediaUrlsByComma);

            String where = HistoryContract.KEY_BROADCAST_ID + " = ?";
            statusUpdated = db.update(HistoryContract.TABLE_NAME, values, where,
                    new String[]{String.valueOf(statusId)});

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase(); // Closing database connection
        return statusUpdated;
    }

    /**
     * Rebuilds media_urls without url. It splits on commas, drops empty pieces and every piece
     * equal to url, and joins the rest, so "a,b,a" with url "a" gives "b". The row is rewritten
     * even if url was absent. Returns the updated row count, 0 when the status is not stored.
     */
    public static long deleteMediaUrl(long statusId, @NonNull String url) {
        String selectQuery = "SELECT  * FROM " + HistoryContract.TABLE_NAME + " WHERE "
                + HistoryContract.KEY_BROADCAST_ID + " = " + statusId + " LIMIT 1";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        long statusUpdated = 0;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            StringBuilder builder = new StringBuilder();

            String com = cursor.getString(cursor.getColumnIndex(HistoryContract.KEY_MEDIA_URLS));

            String[] split = com.split(",");

            for (String s : split) {
                if (s.isEmpty() || s.equals(url))
                    continue;

                if (builder.length() == 0) {

                    builder.append(s);
                    continue;
                }
                builder.append(",").append(s);
            }

            ContentValues values = new ContentValues();
            values.put(HistoryContract.KEY_MEDIA_URLS, builder.toString());

            String where = HistoryContract.KEY_BROADCAST_ID + " = ?";
            statusUpdated = db.update(HistoryContract.TABLE_NAME, values, where,
                    new String[]{String.valueOf(statusId)});

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase(); // Closing database connection
        return statusUpdated;
    }

    /**
     * Sets heart_value to 1 in two tables. In status_poll_recipients it changes only this sender's
     * row for the status, which is the table InviteRecipientContract.addStatusRecipient fills with
     * poll answers. In the history table it changes the status's own row.
     */
    public static void markLike(long broadcastId, String senderId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_HEART_VALUE, 1);
        db.update("status_poll_recipients", values,
                KEY_BROADCAST_ID + " = ? AND user_id = ?",
                new String[]{String.valueOf(broadcastId), senderId});
        db.update(HistoryContract.TABLE_NAME, values,
                KEY_BROADCAST_ID + " = ?",
                new String[]{String.valueOf(broadcastId)});
        DatabaseManager.getInstance().closeDatabase();
    }
}
