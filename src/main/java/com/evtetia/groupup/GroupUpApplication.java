/*
 * Runs once per process, before any activity, service or receiver is created. It sets up the
 * database singleton, Timber logging and the Facebook SDK, then the app's Facebook permissions.
 */
package com.evtetia.groupup;

import android.app.Application;

import com.evtetia.groupup.db.DatabaseHandler;
import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.utils.FBUtil;
import com.facebook.FacebookSdk;

import timber.log.Timber;

/**
 * Sets up what the rest of the app expects before any screen, service or receiver runs: the shared
 * database, logging and the Facebook SDK.
 */
public class GroupUpApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Contracts are used from services and receivers too, with no activity around.
        DatabaseManager.initializeInstance(new DatabaseHandler(this));

        // Until a tree is planted, Timber calls log nothing; the DebugTree sends every call to
        // Logcat.
        Timber.plant(new Timber.DebugTree());

        FacebookSdk.sdkInitialize(getApplicationContext());
        FBUtil.initiatePermissions(getApplicationContext());
    }
}
