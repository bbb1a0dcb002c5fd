/*
 * Persists comments in a local SQLite table and reads them back as cursors keyed by the status id
 * they belong to. The write methods open the database through the DatabaseManager singleton and
 * run their inserts inside one non-exclusive transaction. They then log the elapsed time and close
 * the database. The read methods build raw SELECT statements and return a cursor already moved to
 * its first row. The UNIQUE comment id column lets the replace flag decide whether a re-sent
 * comment overwrites the stored row or is dropped.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.models.User;

import java.util.List;

import timber.log.Timber;

public class CommentsContract {
    public static final String TABLE_NAME = "comments_table";
    public static String KEY_BROADCAST_ID = "status_id";
    public static String KEY_COMMENT_ID = "comment_id";
    public static String KEY_SENDER_ID = "sender_id";
    public static String KEY_COMMENT = "comment";
    public static final String KEY_MENTIONS = "mentions_json";
    public static final String KEY_TYPE = "type";
    public static final String KEY_UPDATED = "time_updated";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_ID = "id";

    /**
     * id is the rowid alias, and comment_id is UNIQUE, which is what makes CONFLICT_REPLACE and
     * CONFLICT_IGNORE in the add methods act per comment. None of the inserts in this class fill
     * time_updated, so it stays NULL on rows they write.
     */
    public static final String CREATE_STATEMENT =  "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + "(" +
            KEY_ID  +" INTEGER PRIMARY KEY, " + KEY_BROADCAST_ID + " INTEGER, " + KEY_COMMENT_ID + " INTEGER UNIQUE , " + KEY_SENDER_ID + " INTEGER, " + KEY_FIRST_NAME  + " TEXT, " +
            KEY_LAST_NAME + " TEXT, "  + KEY_UPDATED + " INTEGER, " + KEY_COMMENT + " TEXT, " + KEY_MENTIONS + " TEXT, " + KEY_TYPE + " TEXT, " + KEY_TIMESTAMP + " INTEGER);";

    /**
     * Writes one comment, copying the sender's id and first and last name from getSender() into
     * the row so reads need no join. With replace true, a stored row with the same comment id is
     * deleted and this one inserted; with false, the insert is skipped and the stored row kept.
     */
    public static void addComment(Comment comment,boolean replace){
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        long start = System.currentTimeMillis();
        // beginTransactionNonExclusive starts an IMMEDIATE transaction; setTransactionSuccessful
        // must run before endTransaction or the insert is rolled back.
        db.beginTransactionNonExclusive();
        try {
            User user = comment.getSender();
            ContentValues values = new ContentValues();
            values.put(KEY_COMMENT_ID, comment.getCommentId());
            values.put(KEY_BROADCAST_ID, comment.getStatusId());
            values.put(KEY_SENDER_ID, user.getUserId());
            values.put(KEY_FIRST_NAME, user.getFirstName());
            values.put(KEY_LAST_NAME, user.getLastName());
            values.put(KEY_COMMENT, comment.getComment());
            values.put(KEY_MENTIONS, comment.getMentions());
            values.put(KEY_TYPE, comment.getType());
            values.put(KEY_TIMESTAMP, comment.getTimestamp());
            if(replace)
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            else
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            db.setTransactionSuccessful();
        } finally {
            // Runs whether or not the insert threw, so timing is logged and the transaction ended
            // even on failure; an exception still propagates past closeDatabase.
            String msg = "Took: " + (System.currentTimeMillis() - start);
            Timber.d("Add Message: %s", msg);
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Batch form of addComment: all rows go in one transaction, so a failure on any comment rolls
     * back the whole list, and an empty list commits nothing.
     */
    public static void addComments(List<Comment> comments,int type,boolean replace){
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        long start = System.currentTimeMillis();
        db.beginTransactionNonExclusive();
        try {
            for (int i = 0; i <= comments.size() - 1; i++) {
                Comment comment = comments.get(i);
                User user = comment.getSender();
                ContentValues values = new ContentValues();
                values.put(KEY_COMMENT_ID, comment.getCommentId());
                values.put(KEY_BROADCAST_ID, comment.getStatusId());
                values.put(KEY_SENDER_ID, user.getUserId());
                values.put(KEY_FIRST_NAME, user.getFirstName());
                values.put(KEY_LAST_NAME, user.getLastName());
                values.put(KEY_COMMENT, comment.getComment());
                values.put(KEY_MENTIONS, comment.getMentions());
                values.put(KEY_TYPE, comment.getType());
                values.put(KEY_TIMESTAMP, comment.getTimestamp());
                if(replace)
                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                else
                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            String msg = "Took: " + (System.currentTimeMillis() - start);
            Timber.d("Add Message: %s", msg);
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Replaces a broadcast's stored comments: deletes every row whose status_id equals broadcasId,
     * then inserts the list, all in one transaction so a failure restores the old rows. Rows are
     * inserted under each comment's own getStatusId(), so a comment carrying a different status id
     * lands under that id.
     */
    public static void addComments(long broadcasId,List<Comment> comments,int type,boolean replace){
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        long start = System.currentTimeMillis();
        db.beginTransactionNonExclusive();
        try {
            // Runs before the inserts, so comments no longer in the list vanish locally. It also
            // means the replace flag only matters for comment ids stored under other broadcasts or
            // repeated inside the list.
            db.delete(TABLE_NAME,KEY_BROADCAST_ID+ " = ?", new String[] {String.valueOf(broadcasId)});
            for (int i = 0; i <= comments.size() - 1; i++) {
                Comment comment = comments.get(i);
                User user = comment.getSender();
                ContentValues values = new ContentValues();
                values.put(KEY_COMMENT_ID, comment.getCommentId());
                values.put(KEY_BROADCAST_ID, comment.getStatusId());
                values.put(KEY_SENDER_ID, user.getUserId());
                values.put(KEY_FIRST_NAME, user.getFirstName());
                values.put(KEY_LAST_NAME, user.getLastName());
                values.put(KEY_COMMENT, comment.getComment());
                values.put(KEY_MENTIONS, comment.getMentions());
                values.put(KEY_TYPE, comment.getType());
                values.put(KEY_TIMESTAMP, comment.getTimestamp());
                if(replace)
                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                else
                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            String msg = "Took: " + (System.currentTimeMillis() - start);
            Timber.d("Add Message: %s", msg);
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes by comment id outside any transaction; an unknown id deletes nothing.
     */
    public static void deleteComment(long commentId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(TABLE_NAME, KEY_COMMENT_ID + " = ?",
                new String[] { String.valueOf(commentId) });
        DatabaseManager.getInstance().closeDatabase();
    }

    public static Cursor getComments(long broadcastId){
        return getComments(broadcastId,null);
    }

    /**
     * With limit null the whole thread comes back oldest first; with a limit the newest N come
     * back newest first, e.g. limit 20 on 50 comments yields comments 50 down to 31. broadcastId
     * is concatenated into the SQL as a number.
     */
    public static Cursor getComments(long broadcastId,@Nullable Integer limit){
        String selectQuery;
        if(limit == null)
         selectQuery = "SELECT  * FROM " + TABLE_NAME
                + " WHERE " + KEY_BROADCAST_ID + " = " + broadcastId
                + " ORDER BY " + KEY_TIMESTAMP + " ASC";
        else
            selectQuery = "SELECT  * FROM " + TABLE_NAME
                    + " WHERE " + KEY_BROADCAST_ID + " = " + broadcastId
                    + " ORDER BY " + KEY_TIMESTAMP + " DESC " + " LIMIT " + limit;
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery,null);
        // The cursor is left on row one, so a caller looping with moveToNext from here skips that
        // row; an empty result has getCount 0.
        if(cursor != null){
            cursor.moveToFirst();
        }
        // The database is closed before the cursor is handed back, and nothing here closes the
        // cursor, so the caller must.
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }

    /**
     * Keeps only rows whose type matches 'image/%', such as image/jpeg or image/png; SQLite LIKE
     * ignores ASCII case. Results are newest first.
     */
    public static Cursor getMediaComments(long broadcastId) {
        String selectQuery = "SELECT  * FROM " + TABLE_NAME
                + " WHERE " + KEY_BROADCAST_ID + " = " + broadcastId
                +   " AND " + " type LIKE 'image/%'" +" ORDER BY " + KEY_TIMESTAMP + " DESC";
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery,null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }
}
