/*
 * Keeps one SQLiteOpenHelper and one cached SQLiteDatabase for the whole process.
 * initializeInstance must run before getInstance, which throws IllegalStateException otherwise.
 * openDatabase asks the helper for a connection only when none is cached or the cached one has
 * been closed, and it returns the same object to every caller. Each open raises the counter and
 * each close lowers it, but never below zero.
 */
package com.evtetia.groupup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the one shared SQLiteDatabase to the contracts and counts open/close calls.
 * <p>
 * Several contracts (LoginContract.getUserDetails, SettingsContract.getSettings,
 * BroadcastContract.getBroadcastById, ...) call closeDatabase() and return a Cursor that is read
 * afterwards, so closeDatabase() only lowers the count: the shared connection stays open for the
 * life of the process, and the helper closes it with the process.
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    /**
     * Static, so it is set by the first initializeInstance call, at the same time as the instance.
     */
    private static SQLiteOpenHelper mDatabaseHelper;

    /**
     * Counts openDatabase calls not yet released. For example, two opens followed by three closes
     * leave it at 0, not -1.
     */
    private final AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDatabase;

    /**
     * Only the first call has an effect; later calls (NotificationActionBroadcastReceiver runs it
     * on every broadcast) keep the helper already in use.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter.incrementAndGet();
        // A connection closed elsewhere is replaced by asking the helper again, so a closed one is
        // never handed out.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * The Context the DatabaseHandler was built with, or null for another helper. UserUtil uses
     * it to build the device id when it fills itself from users_table.
     */
    public Context getContext() {
        if (mDatabaseHelper instanceof DatabaseHandler) {
            return ((DatabaseHandler) mDatabaseHelper).context;
        }
        return null;
    }

    /**
     * Releases one openDatabase() call. The connection is not closed, because cursors returned by
     * the contracts after this call still read from it.
     */
    public synchronized void closeDatabase() {
        // The check and the decrement both run under this object's lock, so two callers cannot
        // both pass the check at 1 and drive the count to -1.
        if (mOpenCounter.get() > 0) {
            mOpenCounter.decrementAndGet();
        }
    }
}
