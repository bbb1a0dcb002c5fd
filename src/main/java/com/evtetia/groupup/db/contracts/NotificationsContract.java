/*
 * Stores incoming notifications in a local inbox table keyed by the server notification id, and
 * lets callers fetch recent visible ones and flag them read or hidden. Both insert methods map a
 * Notification into ContentValues the same way, adding the poll flag or blast id only for the two
 * actions that carry them, and insert with CONFLICT_IGNORE so a notification already stored keeps
 * its read and hidden flags. fetchNotifications returns only rows from the last fourteen days that
 * are not hidden, newest first, while the three mark methods change those flags in place. Every
 * method opens the shared database through DatabaseManager and calls closeDatabase before
 * returning.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.models.Notification;
import com.evtetia.groupup.models.NotificationCreateStatus;
import com.evtetia.groupup.models.NotificationViewStatus;

import java.util.List;

public class NotificationsContract {
    public static final String TABLE_NAME = "notifications_inbox_table";

    // Table Columns names
    public static final String KEY_ID = "id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_STATUS_ID = "status_id";
    public static final String KEY_NOTIFICATION_ID = "notification_id";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_GU_ACTION = "gu_action"; // gu action description
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_IS_POLL  = "is_poll";
    public static final String KEY_READ_STATUS = "read_status";
    public static final String KEY_HIDDEN_STATUS = "hidden_status";
    public static final String KEY_BLAST_ID = "blast_id";

    /**
     * notification_id is UNIQUE, so the CONFLICT_IGNORE inserts skip duplicates; is_poll,
     * read_status, hidden_status and blast_id default to 0, so a plain notification is stored
     * unread, visible, not a poll and with no blast id.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_NOTIFICATION_ID + " INTEGER UNIQUE, "
            + KEY_USER_ID + " TEXT, "
            + KEY_STATUS_ID + " INTEGER, "
            + KEY_MESSAGE + " TEXT, "
            + KEY_GU_ACTION + " TEXT, "
            + KEY_TIMESTAMP + " INTEGER, "
            + KEY_IS_POLL + " INTEGER DEFAULT 0, "
            + KEY_READ_STATUS + " INTEGER DEFAULT 0, "
            + KEY_HIDDEN_STATUS + " INTEGER DEFAULT 0, "
            + KEY_BLAST_ID + " INTEGER DEFAULT 0);";

    /**
     * Add notifications to notifications_inbox_table
     * @param notifications notifications to add to db
     * */
    public static void addNotifications(List<Notification> notifications) {
        // Get writable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // One transaction covers the whole list: an exception on any item, for example a failed
        // cast below, skips setTransactionSuccessful and rolls back every insert of the batch.
        db.beginTransactionNonExclusive();
        try {
            //loop writing notifications to db
            for (int k = 0; k <= notifications.size() - 1; k++) {
                Notification notification = notifications.get(k);
                // The action string selects the subtype handling below; it must not be null,
                // because equals is called on it.
                String type = notification.getAction();
                ContentValues values = new ContentValues();
                values.put(KEY_NOTIFICATION_ID, notification.getNotificationId());
                values.put(KEY_USER_ID, notification.getUserId());
                values.put(KEY_STATUS_ID, notification.getStatusId());
                values.put(KEY_MESSAGE, notification.getMessage());
                values.put(KEY_GU_ACTION, type);
                values.put(KEY_TIMESTAMP, notification.getTimestamp());
                // viewStatus specifics
                if (type.equals("view_status")){
                    // An action of "view_status" requires the object to be a
                    // NotificationViewStatus, or the cast throws ClassCastException; the boolean
                    // is stored as 1 or 0 since SQLite has no boolean type.
                    NotificationViewStatus viewStatus =  (NotificationViewStatus) notification;
                    boolean isPoll = viewStatus.isPoll();
                    values.put(KEY_IS_POLL, isPoll ? 1 : 0 );
                }
                // blast specifics
                if (type.equals("create_broadcast")){
                    // Likewise "create_broadcast" requires a NotificationCreateStatus; every other
                    // action leaves blast_id at its default of 0.
                    NotificationCreateStatus createStatus = (NotificationCreateStatus) notification;
                    long blastId = createStatus.getBlastId();
                    values.put(KEY_BLAST_ID, blastId);
                }

                // insert row, keeping an existing one
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Add notification to notifications_inbox_table
     * @param notification notification to add to db
     * */
    public static void addNotification(Notification notification) {
        // Get writable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {
                // Same mapping as addNotifications for one notification, still inside a
                // transaction so the insert commits or rolls back as a single step.
                String type = notification.getAction();
                ContentValues values = new ContentValues();
                values.put(KEY_NOTIFICATION_ID, notification.getNotificationId());
                values.put(KEY_USER_ID, notification.getUserId());
                values.put(KEY_STATUS_ID, notification.getStatusId());
                values.put(KEY_MESSAGE, notification.getMessage());
                values.put(KEY_GU_ACTION, type);
                values.put(KEY_TIMESTAMP, notification.getTimestamp());
                // viewStatus specifics
                if (type.equals("view_status")){
                    NotificationViewStatus viewStatus =  (NotificationViewStatus) notification;
                    boolean isPoll = viewStatus.isPoll();
                    values.put(KEY_IS_POLL, isPoll ? 1 : 0 );
                }
                // blast specifics
                if (type.equals("create_broadcast")){
                    NotificationCreateStatus createStatus = (NotificationCreateStatus) notification;
                    long blastId = createStatus.getBlastId();
                    values.put(KEY_BLAST_ID, blastId);
                }

                // insert row, keeping an existing one
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * get cursor of notifications from db if it is not older than 14 days
     * @return cursor of notifications
     */
    public static Cursor fetchNotifications() {
        // Get readable database
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // 1209600000 ms is 14 × 24 × 60 × 60 × 1000, and dividing by 1000 turns the cutoff into
        // seconds, so stored timestamps are compared in seconds. For example, a current time of
        // 1,300,000,000,000 ms gives a cutoff of 1,298,790,400, and rows with a smaller timestamp
        // are left out.
        long fourteenDaysAgo = (System.currentTimeMillis() - 1209600000L) / 1000L;

        String orderBy = KEY_TIMESTAMP + " DESC";
        // The cutoff is a computed long, so concatenating it into the where clause yields a plain
        // number; hidden rows are excluded, and DESC puts the newest notification first.
        Cursor cursor = db.query(TABLE_NAME, null, KEY_TIMESTAMP + " >= " + fourteenDaysAgo + " AND " + KEY_HIDDEN_STATUS + " = 0", null, null, null, orderBy);
        // The cursor is returned already on its first row; on an empty result moveToFirst returns
        // false and there is no row to read.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }

    /**
     * update notification read status
     * @param notificationId notification to mark as read
     */
    public static void markNotificationRead(long notificationId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();

            try {
                // Only the read flag is written; every other column of the matching row stays as
                // it was. An id with no row updates nothing and the transaction still commits.
                ContentValues values = new ContentValues();
                values.put(KEY_READ_STATUS, 1);

                // updating row
                long row = db.update(TABLE_NAME, values, KEY_NOTIFICATION_ID + " = ?",
                        new String[] { String.valueOf(notificationId)});
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * update notification hidden status
     * @param notificationId notification to hide
     */
    public static void markNotificationHidden(long notificationId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();

        try {
            // Hiding sets hidden_status to 1, which is what makes fetchNotifications skip the row;
            // the row itself stays in the table, and because inserts use CONFLICT_IGNORE a later
            // copy of the same notification cannot unhide it.
            ContentValues values = new ContentValues();
            values.put(KEY_HIDDEN_STATUS, 1);

            // updating row
            long row = db.update(TABLE_NAME, values, KEY_NOTIFICATION_ID + " = ?",
                    new String[] { String.valueOf(notificationId)});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * mark all notifications as read
     */
    public static void markAllNotificationsRead() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();

        try {
            // The update below has a null where clause, so it applies to every row, including
            // hidden and older ones, not only those fetchNotifications returns.
            ContentValues values = new ContentValues();
            values.put(KEY_READ_STATUS, 1);

            // updating rows
            db.update(TABLE_NAME, values, null, null);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }
}
