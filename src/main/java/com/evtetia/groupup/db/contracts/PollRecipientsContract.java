/*
 * Caches who responded to each status poll, one row per status and user, together with the
 * responder's name, birthday, distance, image timestamp and whether they are a contact.
 * addStatusPollRecipientInbox replaces the full set of responses for every status in its batch,
 * while addStatusPollRecipient upserts a single response and leaves the rest. The read methods
 * return cursors already moved to the first row: one row for a user, the responses with
 * heart_value 1 for a status, or all responses to a status with an optional extra condition, the
 * last two sorted by first name. Each method calls closeDatabase before returning.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.models.StatusPollRecipient;
import com.evtetia.groupup.models.User;

import java.util.ArrayList;
import java.util.HashSet;

public class PollRecipientsContract {

    // Poll recipients table name
    public static final String TABLE_NAME = "status_poll_recipients";

    // Table Columns names
    public static final String KEY_ID = "id";
    public static final String KEY_OWNER = "owner_id";
    public static final String KEY_BROADCAST_ID = "status_id";
    public static final String KEY_UID = "user_id";
    public static final String KEY_HEART_VALUE = "heart_value";
    public static final String KEY_NAME = "name";
    public static final String KEY_LAST = "last_name";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_UPDATED = "time_updated";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_IS_CONTACT = "is_contact";

    public static final String KEY_STATUS = "status";
    public static final String KEY_EMAIL_PHONE = "email";


    /**
     * The composite UNIQUE on status_id and user_id limits each user to one response per status,
     * and it is the key CONFLICT_REPLACE acts on in both insert methods.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_OWNER + " TEXT, "
            + KEY_BROADCAST_ID + " INTEGER, "
            + KEY_UID + " INTEGER, "
            + KEY_HEART_VALUE + " INTEGER, "
            + KEY_NAME + " TEXT, "
            + KEY_LAST + " TEXT, "
            + KEY_BIRTHDAY + " TEXT, "
            + KEY_UPDATED + " INTEGER,"
            + KEY_DISTANCE + " DOUBLE, "
            + KEY_IS_CONTACT + " INTEGER, "
            + "UNIQUE (" + KEY_BROADCAST_ID + ", " + KEY_UID + "));";

    // Adding status poll recipients responses
    public static void addStatusPollRecipientInbox(String myId, ArrayList<StatusPollRecipient> poller) {
        // Get writable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long millis = System.currentTimeMillis();
        // One transaction covers the deletes and the inserts, so if any step throws, the old rows
        // for those statuses are kept and none of the new ones appear.
        db.beginTransactionNonExclusive();

        try {
            // reset the rows of the statuses being stored, once per status
            HashSet<Long> statusIds = new HashSet<>();
            for (StatusPollRecipient statusPollResponses : poller) {
                // HashSet.add returns true only the first time a status id is seen, so a batch
                // with status ids 5, 5 and 7 issues two deletes.
                if (statusIds.add(statusPollResponses.getStatusId())) {
                    // Deleting before inserting drops responders who no longer appear in the new
                    // batch for that status; statuses absent from the batch keep their rows.
                    db.delete(TABLE_NAME, KEY_BROADCAST_ID + " = ?",
                            new String[]{String.valueOf(statusPollResponses.getStatusId())});
                }
            }

            // If the batch lists the same user twice for one status, CONFLICT_REPLACE below keeps
            // only the later entry.
            for (StatusPollRecipient statusPollResponses : poller) {
                User user = statusPollResponses.getUser();

                ContentValues values = new ContentValues();
                values.put(KEY_NAME, user.getFirstName());
                values.put(KEY_LAST, user.getLastName());
                values.put(KEY_BIRTHDAY, user.getBirthDay());
                values.put(KEY_OWNER, myId);
                values.put(KEY_BROADCAST_ID, statusPollResponses.getStatusId());
                values.put(KEY_UID, user.getUserId());
                // heart_value holds the poll response; fetchLikes treats a value of 1 as a like.
                values.put(KEY_HEART_VALUE, statusPollResponses.getPollResponse());
                values.put(KEY_UPDATED, user.getImageTimestamp());
                values.put(KEY_DISTANCE, user.getDistance());
                values.put(KEY_IS_CONTACT, statusPollResponses.getIsContacts());

                // insert row
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    // Adding status poll recipient
    public static void addStatusPollRecipient(String myId, StatusPollRecipient statusPoller) {
        // Get writable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long millis = System.currentTimeMillis();
        db.beginTransactionNonExclusive();

         try {
            // Unlike the batch method, nothing is deleted first: an existing response from this
            // user to this status is replaced and all other rows stay.
            User user = statusPoller.getUser();
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, user.getFirstName());
            values.put(KEY_LAST, user.getLastName());
            values.put(KEY_BIRTHDAY, user.getBirthDay());
            values.put(KEY_OWNER, myId);
            values.put(KEY_BROADCAST_ID, statusPoller.getStatusId());
            values.put(KEY_UID, user.getUserId());
            values.put(KEY_HEART_VALUE, statusPoller.getPollResponse());
            values.put(KEY_UPDATED, user.getImageTimestamp());
            values.put(KEY_DISTANCE, user.getDistance());
            values.put(KEY_IS_CONTACT, statusPoller.getIsContacts());

             // insert row
             db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    //Get cursor for status Poller
    public static Cursor getStatusPoller (String byUserId) {
        // Filters only on user_id, not on status, and LIMIT 1 keeps one row, so when the user
        // answered several polls the cursor holds just one of them, with no order set to pick
        // which.
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_UID + " = ? LIMIT 1";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(byUserId) });

        if (cursor != null){

            cursor.moveToFirst();

        }
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }

    public static Cursor fetchLikes(long broadcastId) {
        // Get readable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String orderBy = KEY_NAME + " ASC";
        // The literal 1 is written straight into the SQL, while the status id is bound through the
        // single placeholder.
        String selection = KEY_BROADCAST_ID + " = ? AND " + KEY_HEART_VALUE + " = " + 1;
        Cursor cursor = db.query(TABLE_NAME, null, selection, new String[] { String.valueOf(broadcastId) }, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }

    /**
     * Get cursor of responses to a status, ordered by name
     * @param broadcastId The status you need responders of
     * @param filter optional extra where clause, joined to the status selection with AND
     * @return Cursor of status poller
     */
    public static Cursor getPollersByStatus(long broadcastId, @Nullable String filter) {
        String orderBy = KEY_NAME + " ASC";
        String selection = null;
        // A null filter gives just the status condition; otherwise the filter is appended raw
        // after AND, so it must be a valid SQL expression over this table's columns, and any
        // placeholder it contains gets no value here since only the status id is bound. For
        // example, a filter of "heart_value = 1" selects the same rows as fetchLikes.
        if (filter == null) {
            selection = KEY_BROADCAST_ID + " = ? ";
        }
        else {
            selection = KEY_BROADCAST_ID + " = ? AND " + filter;
        }
        // Hit the Sqlite
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, selection, new String[] { String.valueOf(broadcastId) }, null, null, orderBy);
        // The cursor is returned on its first row and is empty when the status has no stored
        // responses.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }

    /** Convenience method for getPollersByStatus(long broadcastId, @Nullable String filter) without a filter */
    public static Cursor getPollersByStatus(long broadcastId) {
        return getPollersByStatus(broadcastId, null);
    }
}
