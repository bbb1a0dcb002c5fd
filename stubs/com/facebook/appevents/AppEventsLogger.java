/*
 * Stand-in for the Facebook SDK's AppEventsLogger (app events go to Facebook's servers, which
 * can't be reached): activation is only logged.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context, String applicationId) {
        Log.d(TAG, "App activated for application id " + applicationId);
    }
}
