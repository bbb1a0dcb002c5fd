/*
 * Stores the people a status went to, with their response and profile fields, in
 * status_recipients_table, and writes poll answers into status_poll_recipients. Rows are unique
 * per (status_id, user_id), so the CONFLICT_REPLACE inserts update a person's row for a status
 * instead of duplicating it. addStatusInviteRecipientInbox replaces each given status's whole
 * recipient list, while addStatusRecipient only adds or updates rows. The is_contact flag splits
 * the reads: getResponseByBroadcastId returns rows with 0 and getTaggedContactsByBroadcastId rows
 * with 1. Methods that return a cursor leave it on its first row for the caller to read and close.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.interfaces.StatusResponse;
import com.evtetia.groupup.models.StatusBroadcastRecipient;
import com.evtetia.groupup.models.StatusPollRecipient;
import com.evtetia.groupup.models.User;

import java.util.ArrayList;
import java.util.HashSet;

public class InviteRecipientContract {
    public static final String TABLE_NAME = "status_recipients_table";
    public static final String KEY_ID = "id";

    public static final String KEY_NAME = "name";
    public static final String KEY_LAST = "last_name";


    public static final String KEY_UID = "user_id";

    public static final String KEY_STATUS = "status";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_BROADCAST_ID = "status_id";

    public static final String KEY_EMAIL_PHONE = "email";

    public static final String KEY_UPDATED = "time_updated";

    public static final String KEY_DISTANCE = "distance";

    public static final String KEY_IS_CONTACT = "is_contact";


    /**
     * The UNIQUE (status_id, user_id) pair is the conflict key for every insert into this table.
     * Writing the same person for the same status again replaces the row rather than adding one.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + "(" + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_BROADCAST_ID + " INTEGER, "
            + KEY_UID + " INTEGER, "
            + KEY_STATUS + " INTEGER, "
            + KEY_NAME + " TEXT, "
            + KEY_LAST + " TEXT, "
            + KEY_BIRTHDAY + " TEXT, "
            + KEY_UPDATED + " INTEGER,"
            + KEY_DISTANCE + " DOUBLE, "
            + KEY_IS_CONTACT + " INTEGER, "
            + "UNIQUE (" + KEY_BROADCAST_ID + ", " + KEY_UID + ")"
            + ");";


    /**
     * adding invite recipients
     */
    public static void addStatusRecipient(String ownerId, ArrayList<StatusResponse> objects) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.beginTransactionNonExclusive();
        try {
            StatusBroadcastRecipient response;
            StatusPollRecipient pollResponse;
            for (int i = 0; i <= objects.size() - 1; i++) {

                StatusResponse object = objects.get(i);
                // type 1 is a broadcast response, anything else a poll response
                if (object.getType() == StatusResponse.TYPE_BROADCAST_RECIPIENT) {
                    response = (StatusBroadcastRecipient) object;

                    User user = response.getUser();

                    ContentValues values = new ContentValues();
                    values.put(InviteRecipientContract.KEY_NAME, user.getFirstName());
                    values.put(InviteRecipientContract.KEY_LAST, user.getLastName());
                    values.put(InviteRecipientContract.KEY_BIRTHDAY, user.getBirthDay());
                    values.put(InviteRecipientContract.KEY_BROADCAST_ID, response.getStatusId());
                    values.put(InviteRecipientContract.KEY_UID, user.getUserId());
                    values.put(InviteRecipientContract.KEY_STATUS, response.getStatusResponse());
                    // time_updated holds the user's image timestamp.
                    values.put(InviteRecipientContract.KEY_UPDATED, user.getImageTimestamp());
                    values.put(InviteRecipientContract.KEY_DISTANCE, user.getDistance());
                    // is_contact decides which of the two read methods returns this row.
                    values.put(InviteRecipientContract.KEY_IS_CONTACT, response.getIsContacts());

                    // Replaces any existing row with the same (status_id, user_id), so a changed
                    // response overwrites the old one.
                    db.insertWithOnConflict(InviteRecipientContract.TABLE_NAME,
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);

                } else {
                    pollResponse = (StatusPollRecipient) object;
                    User user = pollResponse.getUser();

                    ContentValues values = new ContentValues();

                    values.put(InviteRecipientContract.KEY_NAME, user.getFirstName());
                    values.put(InviteRecipientContract.KEY_LAST, user.getLastName());
                    values.put(InviteRecipientContract.KEY_BIRTHDAY, user.getBirthDay());
                    // owner_id is written only for poll rows; status_recipients_table defines no
                    // such column.
                    values.put("owner_id", ownerId);

                    values.put(InviteRecipientContract.KEY_BROADCAST_ID, pollResponse.getStatusId());
                    values.put(InviteRecipientContract.KEY_UID, user.getUserId());

                    values.put("heart_value", pollResponse.getPollResponse());

                    values.put(InviteRecipientContract.KEY_UPDATED, user.getImageTimestamp());
                    values.put(InviteRecipientContract.KEY_DISTANCE, user.getDistance());
                    values.put(InviteRecipientContract.KEY_IS_CONTACT, pollResponse.getIsContacts());

                    db.insertWithOnConflict("status_poll_recipients",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // Commits only when every item was written. An exception, such as a failed cast of an
            // item to StatusPollRecipient, rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        DatabaseManager.getInstance().closeDatabase(); // Closing database connection
    }


    /**
     * adding invite recipients which is in user inbox
     */
    public static void addStatusInviteRecipientInbox(ArrayList<StatusBroadcastRecipient> objects) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        System.currentTimeMillis();

        db.beginTransactionNonExclusive();
        try {
            // One delete per status, however many recipients it has.
            HashSet<Long> statusIds = new HashSet<>();
            // All deletes finish before any insert. Deleting inside the insert loop would wipe
            // rows just inserted for the same status. For example, status 7 with users A and B is
            // deleted once, then A and B are inserted.
            for (StatusBroadcastRecipient object : objects) {
                if (statusIds.add(object.getStatusId())) {
                    db.delete(InviteRecipientContract.TABLE_NAME,
                            InviteRecipientContract.KEY_BROADCAST_ID + " = ?",
                            new String[]{String.valueOf(object.getStatusId())});
                }
            }
            for (StatusBroadcastRecipient object : objects) {

                ContentValues values = new ContentValues();
                User user = object.getUser();

                values.put(InviteRecipientContract.KEY_NAME, user.getFirstName());
                values.put(InviteRecipientContract.KEY_LAST, user.getLastName());
                values.put(InviteRecipientContract.KEY_BIRTHDAY, user.getBirthDay());

                values.put(InviteRecipientContract.KEY_BROADCAST_ID, object.getStatusId());

                values.put(InviteRecipientContract.KEY_UID, user.getUserId());

                values.put(InviteRecipientContract.KEY_STATUS, object.getStatusResponse());

                values.put(InviteRecipientContract.KEY_UPDATED, user.getImageTimestamp());

                values.put(InviteRecipientContract.KEY_DISTANCE, user.getDistance());

                values.put(InviteRecipientContract.KEY_IS_CONTACT, object.getIsContacts());

                // A conflict here arises only if objects holds the same user twice for one status;
                // the later entry wins.
                db.insertWithOnConflict(InviteRecipientContract.TABLE_NAME,
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);

            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        DatabaseManager.getInstance().closeDatabase(); // Closing database connection
    }


    /**
     * getting responses by broadcastId
     */
    public static Cursor getResponseByBroadcastId(long broadcastId, @Nullable String where) {
        String selectQuery = "SELECT  * FROM " + InviteRecipientContract.TABLE_NAME
                + " WHERE " + InviteRecipientContract.KEY_IS_CONTACT + " = 0"
                + " AND " + InviteRecipientContract.KEY_BROADCAST_ID + " = " + broadcastId
                + (where == null ? "" : " AND " + where);

        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);

        if (cursor != null)
            cursor.moveToFirst();

        DatabaseManager.getInstance().closeDatabase(); // Closing database connection

        return cursor;
    }

    public static Cursor getResponseByBroadcastId(long broadcastId){
        return getResponseByBroadcastId(broadcastId, null);
    }

    /**
     * Same as getResponseByBroadcastId but for rows with is_contact = 1; where is appended the
     * same way.
     */
    public static Cursor getTaggedContactsByBroadcastId(long broadcastId, @Nullable String where) {
        String selectQuery = "SELECT  * FROM " + InviteRecipientContract.TABLE_NAME
                + " WHERE " + InviteRecipientContract.KEY_IS_CONTACT + " = 1"
                + " AND " + InviteRecipientContract.KEY_BROADCAST_ID + " = " + broadcastId
                + (where == null ? "" : " AND " + where);

        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);

        if (cursor != null)
            cursor.moveToFirst();

        DatabaseManager.getInstance().closeDatabase(); // Closing database connection

        return cursor;
    }

    public static Cursor getTaggedContactsByBroadcastId(long broadcastId){
        return getTaggedContactsByBroadcastId(broadcastId, null);
    }

    /**
     * getting stats respondant
     **/
    public static Cursor getStatusRespondant(String respondantId) {
        String selectQuery = "SELECT  * FROM " + InviteRecipientContract.TABLE_NAME
                + " WHERE " + InviteRecipientContract.KEY_UID + " = ? LIMIT 1";

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(selectQuery, new String[]{String.valueOf(respondantId)});

        if (cursor != null)
            cursor.moveToFirst();

        DatabaseManager.getInstance().closeDatabase(); // Closing database connection

        return cursor;
    }


    /**
     * checking count of guests
     */
    public static boolean checkGuestsCount(int statusId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        int count = 0;
        Cursor cursor = db.query(InviteRecipientContract.TABLE_NAME, null,
                InviteRecipientContract.KEY_BROADCAST_ID + " = ? ",
                new String[]{String.valueOf(statusId)},
                null, null, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase(); // Closing database connection

        return count != 0;

    }

    /**
     * Cursor holding only the user_id column for each recipient of the status, positioned on the
     * first row; the caller closes it.
     */
    public static Cursor fetchInviteRecipientIds(long statusId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query(InviteRecipientContract.TABLE_NAME, new String[]{KEY_UID},
                KEY_BROADCAST_ID + " = ?", new String[]{String.valueOf(statusId)},
                null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        DatabaseManager.getInstance().closeDatabase(); // Closing database connection

        return cursor;
    }

    /**
     * True when this user has a row for the status. Because the pair is unique, the count is 0 or
     * 1.
     */
    public static boolean isGuests(long statusId, String userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean isThere = false;
        Cursor cursor = db.query(InviteRecipientContract.TABLE_NAME, new String[]{KEY_UID}, KEY_BROADCAST_ID + " = ? AND " + KEY_UID + " = ?",
                new String[]{String.valueOf(statusId), String.valueOf(userId)}, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            isThere = cursor.getCount() != 0;
            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase(); // Closing database connection

        return isThere;
    }

}
